/*
 * Shows a dialog that takes an email or a mobile number, checks its form and posts it to the
 * forgot-password call. show builds the dialog and wires the Submit button. A valid entry goes to
 * forgotPassword, which shows the shared loading dialog and sends the request asynchronously. The
 * reply decides whether the input dialog closes, and messages reach the user as field errors or
 * toasts.
 */
package com.fenvidex.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenvidex.R;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks for the registered email or mobile number and sends it to forgot_password as
 * "mobile_no", the key sign-in uses for both. The dialog stays open until the server accepts it.
 */
public class ForgotDialog {

    private final Activity activity;
    private final LoadingDialog loadingDialog;

    public ForgotDialog(Activity activity) {
        this.activity = activity;
        // One loading dialog per ForgotDialog, so every submit from this dialog reuses the same
        // progress window.
        loadingDialog = new LoadingDialog(activity);
    }

    public void show(Activity activity) {
        final EditText text_username = new EditText(activity);
        text_username.setHint("Email or mobile number");
        text_username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        FrameLayout layout = new FrameLayout(activity);
        // Converts 20dp of side padding to pixels; at density 2.0 this gives 40 px on each side.
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(text_username);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Forgot password")
                .setMessage("Enter your registered email or mobile number")
                .setView(layout)
                .setPositiveButton("Submit", null)
                .setNegativeButton("Cancel", null)
                .show();
        // Set after show() so that a failed check keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = text_username.getText().toString();
                // Checks run in order and stop at the first failure: empty entry, then an
                // all-digit entry that is not exactly 10 digits ("98000" fails), then a non-digit
                // entry that is not an email.
                if (username.isEmpty()) {
                    text_username.setError("required");
                } else if (username.matches("^[0-9]*$") && username.length() != 10) {
                    text_username.setError("Enter valid mobile");
                } else if (!username.matches("^[0-9]*$") && !GeneralUtils.validateEmail(username)) {
                    text_username.setError("Enter valid Email");
                } else if (!GeneralUtils.isInternetConnected(activity)) {
                    Toast.makeText(activity.getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mobile_no", username);
                    forgotPassword(map, dialog);
                }
            }
        });
    }

    private void forgotPassword(HashMap<String, String> map, final AlertDialog dialog) {
        // The progress dialog is hidden in both callbacks, so it is closed however the request
        // ends.
        loadingDialog.show(activity.getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).forgotPassword(map).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();
                // A null body, as Retrofit gives for a non-2xx reply, shows no message and leaves
                // the dialog open.
                if (commonResponse != null) {
                    Toast.makeText(activity.getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    // A rejected request still shows the server's message but keeps the dialog for
                    // another try.
                    if (commonResponse.isSuccess()) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                loadingDialog.hide();
                // Transport failures show a generic network error and the dialog stays open.
                Toast.makeText(activity.getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
