/*
 * Shows one settings page chosen by the "title" extra: the mobile-number visibility switch for
 * "Privacy", or the chat and general notification switches for any other title. Each switch is
 * first set from its stored "1"/"0" preference and only afterwards gets a listener, so restoring
 * the saved state sends no requests. Toggling a switch sends "1" or "0" with the stored user id
 * through one of three setters. The setters share a single progress bar and write the preference
 * back only when the server reports success.
 */
package com.fenvidex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.R;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingDetailActivity extends AppCompatActivity {
    ImageView back;
    TextView title;
    LinearLayout layout_mobile_visibility, layout_notification_visibility;
    ProgressBar progress_bar;
    Switch swipe_chat_notification, swipe_mobile, swipe_general_notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_detail);

        back = findViewById(R.id.back);
        title = findViewById(R.id.title);
        layout_mobile_visibility = findViewById(R.id.layout_mobile_visibility);
        layout_notification_visibility = findViewById(R.id.layout_notification_visibility);
        swipe_general_notification = findViewById(R.id.swipe_general_notification);
        swipe_chat_notification = findViewById(R.id.swipe_chat_notification);
        swipe_mobile = findViewById(R.id.swipe_mobile);
        progress_bar = findViewById(R.id.progress_bar);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The extra must be present, because its value is both shown as the title and compared
        // just below.
        title.setText(getIntent().getStringExtra("title"));

        // Only the exact string "Privacy" selects the privacy section; "privacy" or "Notification"
        // both reveal the notification section instead.
        if (getIntent().getStringExtra("title").equals("Privacy")) {
            layout_mobile_visibility.setVisibility(View.VISIBLE);
        } else {
            layout_notification_visibility.setVisibility(View.VISIBLE);
        }

        // A stored "1" turns a switch on; any other value, such as "0", leaves it off.
        if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE_VISIBILITY).equals("1")) {
            swipe_mobile.setChecked(true);
        } else {
            swipe_mobile.setChecked(false);
        }

        if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_GENERAL_NOTIFICATION).equals("1")) {
            swipe_general_notification.setChecked(true);
        } else {
            swipe_general_notification.setChecked(false);
        }

        if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION).equals("1")){
            swipe_chat_notification.setChecked(true);
        }else {
            swipe_chat_notification.setChecked(false);
        }

        // Listeners are attached only after the setChecked calls above. If they were attached
        // earlier, restoring the saved state would fire them and send a request for every switch.
        swipe_mobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the new checked state, mapped to the flag that the server and preferences
                // use: true becomes "1" and false becomes "0".
                if (b) {
                    setPrivacyFlag("1");
                } else {
                    setPrivacyFlag("0");
                }
            }
        });

        swipe_chat_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    setChatFlag("1");
                } else {
                    setChatFlag("0");
                }
            }
        });

        swipe_general_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    setGeneralFlag("1");
                } else {
                    setGeneralFlag("0");
                }
            }
        });
    }

    /**
     * On success, the stored preference is set to flag. On failure or success false, the switch
     * keeps its new position but the stored value does not change, so reopening the screen shows
     * the old state; a failure shows the network error.
     */
    private void setChatFlag(String flag) {
        // The progress bar is shared with the other two setters, so when two toggles overlap, the
        // first reply hides it while the second request is still pending.
        progress_bar.setVisibility(View.VISIBLE);

        Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).setChatFlag(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID),flag);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // The bar is hidden before the body is checked, so it also closes when the body is
                // null or success is false.
                progress_bar.setVisibility(View.GONE);
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION, flag);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setGeneralFlag(String flag) {
        progress_bar.setVisibility(View.VISIBLE);

        // Same flow as setChatFlag, but on success the flag is stored under
        // USER_GENERAL_NOTIFICATION, the key onCreate reads to restore the general notification
        // switch.
        Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).setGeneralFlag(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID), flag);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                progress_bar.setVisibility(View.GONE);
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_GENERAL_NOTIFICATION, flag);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setPrivacyFlag(String flag) {
        progress_bar.setVisibility(View.VISIBLE);

        // Same flow as setChatFlag for mobile-number visibility; on success the flag is stored
        // under USER_MOBILE_VISIBILITY, the key onCreate reads to restore swipe_mobile.
        Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).setPrivacyFlag(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID), flag);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                progress_bar.setVisibility(View.GONE);
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE_VISIBILITY, flag);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
