/*
 * Shows the settings menu. The privacy and notification rows open SettingDetailActivity with a
 * "title" extra, which that screen compares to decide which switches to show. The account row
 * deletes the account after the user confirms. Deletion runs behind a loading dialog; on success
 * it clears stored preferences and restarts the app at LoginActivity in a new task.
 */
package com.fenvidex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.R;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends AppCompatActivity {
    ImageView imageBack;
    LinearLayout layout_privacy, layout_notification, layout_account;
    LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        imageBack = findViewById(R.id.back);

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        layout_privacy = findViewById(R.id.layout_privacy);
        layout_notification = findViewById(R.id.layout_notification);
        layout_account = findViewById(R.id.layout_account);

        loadingDialog = new LoadingDialog(SettingActivity.this);

        layout_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These title strings must match what SettingDetailActivity compares against:
                // "Privacy" selects the mobile visibility section, and any other title selects the
                // notification section.
                startActivity(new Intent(getApplicationContext(), SettingDetailActivity.class).putExtra("title", "Privacy"));
            }
        });

        layout_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingDetailActivity.class).putExtra("title", "Notification"));
            }
        });

        layout_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms; the negative button has no listener and
                // only dismisses the dialog.
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("Delete Account")
                        .setMessage("Are you sure you want to delete your account ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount();
                            }
                        })

                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    private void deleteAccount() {
        loadingDialog.show("Deleting your account...");

        // The account to delete is identified only by the user id stored in preferences.
        Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).deleteAccount(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // The dialog is hidden before the body is checked, so it closes on every response.
                // With a null body or success false, the user stays on this screen and sees no
                // message.
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        // Preferences are cleared before leaving so the login screen starts
                        // without the stored user. NEW_TASK combined with CLEAR_TASK removes every
                        // activity of the old task, so Back cannot return to settings.
                        Preferences.clear(SettingActivity.this);
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // A failure only closes the dialog; no error is shown and the account is not
                // deleted.
                loadingDialog.hide();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
