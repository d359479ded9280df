/*
 * Signs a user in and opens the main screen. onCreate looks up the views, starts fetching the
 * Firebase instance-ID token into the token field in the background, and sets the click handlers.
 * The login button checks the username and password, builds a request map and, when a connection
 * is available, hands it to signIn, which posts it through Retrofit. On a successful response
 * signIn writes the user's profile fields, the login flag and the token to Preferences, then
 * replaces this screen with MainActivity. The token is read when the button is clicked, so its
 * value depends on whether the Firebase listener has already run.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fenvidex.R;
import com.fenvidex.model.SignUpResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.ForgotDialog;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    TextView textSignUp, btnLogin, forgot;
    EditText text_password, text_username;
    ImageView back, img_pass;
    LoadingDialog loadingDialog;
    /**
     * Assigned only by the Firebase success listener, so it stays null until that listener runs;
     * the request map and the stored preference both take whatever value it holds at that moment.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // One dialog instance is shared with signIn, which shows it before the request and hides
        // it in both callbacks.
        loadingDialog = new LoadingDialog(LoginActivity.this);
        textSignUp = findViewById(R.id.textSignUp);
        text_password = findViewById(R.id.text_password);
        text_username = findViewById(R.id.text_username);
        back = findViewById(R.id.back);
        img_pass = findViewById(R.id.img_pass);
        btnLogin = findViewById(R.id.btnLogin);
        forgot = findViewById(R.id.lblForgot);

        // The token request is asynchronous and only its success case assigns the field; nothing
        // here handles a failed request, so token can remain null.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                token = instanceIdResult.getToken();
            }
        });

        img_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact visible-password input type counts as "shown"; any other value
                // falls to the else branch, so a tap in that state reveals the text.
                if (text_password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    //Hide password
                    text_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    img_pass.setImageResource(R.drawable.ic_lock);
                } else {
                    //Show password
                    text_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    img_pass.setImageResource(R.drawable.ic_lock_open);
                }
                // Changing the input type can move the cursor, so it is put back after the last
                // character to keep typing at the end.
                text_password.setSelection(text_password.getText().length());
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        textSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),
                        RegisterActivity.class));
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (text_username.getText() != null
                        && text_password.getText() != null) {
                    // Checks run in order and stop at the first error: empty username; then a
                    // digits-only value whose length is not 10 (e.g. "98765"); then a value with
                    // any non-digit that GeneralUtils.validateEmail rejects (e.g. "abc"); then an
                    // empty password. "9876543210" or an address accepted by validateEmail goes on
                    // to the request.
                    if (text_username.getText().toString().isEmpty()) {
                        text_username.setError("required");
                    } else if (text_username.getText().toString().matches("^[0-9]*$") &&
                            text_username.getText().toString().length() != 10) {
                        text_username.setError("Enter valid mobile");
                    } else if (!text_username.getText().toString().matches("^[0-9]*$") &&
                            !GeneralUtils.validateEmail(text_username.getText().toString())) {
                        text_username.setError("Enter valid Email");
                    } else if (text_password.getText().toString().isEmpty()) {
                        text_password.setError("required");
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        // The username goes under mobile_no whether it is a phone number or an
                        // email address.
                        map.put("mobile_no", text_username.getText().toString());
                        map.put("password", text_password.getText().toString());
                        map.put("token", token);

                        // Without a connection only a toast appears and no request is sent.
                        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                            signIn(map);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               new ForgotDialog(LoginActivity.this).show(LoginActivity.this);
            }
        });
    }

    private void signIn(HashMap<String, String> map) {
        loadingDialog.show(getString(R.string.please_wait));

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SignUpResponse> signUpResponseCall = apiService.signIn(map);
        signUpResponseCall.enqueue(new Callback<SignUpResponse>() {
            @Override
            public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                loadingDialog.hide();
                // Retrofit gives a null body for a non-success HTTP status, so that case hides the
                // dialog but shows no message and keeps the user on this screen.
                SignUpResponse signUpResponse = response.body();
                if (signUpResponse != null) {
                    if (signUpResponse.isSuccess()) {
                        // These preferences are what later screens read back; MyAdsActivity, for
                        // example, requests the user's ads by the USER_ID stored here.
                        Preferences.setBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN, true);
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME, signUpResponse.getFname());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_ID, signUpResponse.getUser_id());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME, signUpResponse.getLname());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME, signUpResponse.getFname());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE, signUpResponse.getMobile_no());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_EMAIL, signUpResponse.getEmail());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY, signUpResponse.getCity());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID, signUpResponse.getCity_id());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_PROFILE_IMAGE, signUpResponse.getImage());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE_VISIBILITY, signUpResponse.getPrivacy());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_GENERAL_NOTIFICATION, signUpResponse.getGeneral());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION, signUpResponse.getChat());
                        // Stores the token as it is when the response arrives, which is null if
                        // the Firebase listener never succeeded.
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_TOKEN, token);

                        Toast.makeText(getApplicationContext(), signUpResponse.getMessage(), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        // finish removes the login screen so pressing Back in MainActivity does
                        // not return here.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), signUpResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SignUpResponse> call, Throwable t) {
                // Covers transport failures such as no network or a response that cannot be
                // parsed; only a generic message is shown.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
