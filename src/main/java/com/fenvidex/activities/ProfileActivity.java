/*
 * Shows the logged-in user's profile (photo, full name, email, mobile, city) from values stored in
 * Preferences, or only a login button when no one is logged in. onCreate binds the views and
 * listeners, and both onCreate and onResume apply the same login-dependent state. Because onResume
 * repeats it, changes made in EditProfileActivity or LoginActivity show up when the user returns.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends AppCompatActivity {

    TextView user_profile_city1, user_profile_name1, user_profile_email1, user_profile_phone1, btnLogin;
    LinearLayout after_login;
    CircleImageView user_profile_photo1;
    ImageView back, edit_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        after_login = findViewById(R.id.after_login);
        edit_profile = findViewById(R.id.edit_profile);
        btnLogin = findViewById(R.id.btnLogin);
        user_profile_photo1 = findViewById(R.id.user_profile_photo1);
        user_profile_name1 = findViewById(R.id.user_profile_name1);
        user_profile_email1 = findViewById(R.id.user_profile_email1);
        user_profile_phone1 = findViewById(R.id.user_profile_phone1);
        user_profile_city1 = findViewById(R.id.user_profile_city1);
        back = findViewById(R.id.back);

        back.setOnClickListener(v -> onBackPressed());

        // The IS_LOGIN flag picks the mode: logged in shows the edit icon and details and hides
        // the login button; otherwise the reverse.
        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
            edit_profile.setVisibility(View.VISIBLE);
            after_login.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            // The photo URL comes from the stored USER_PROFILE_IMAGE preference; logo_round is
            // shown if it fails to load and placeholder_img while it loads.
            Glide.with(getApplicationContext()).load(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_PROFILE_IMAGE))
                    .error(R.drawable.logo_round)
                    .placeholder(R.drawable.placeholder_img).into(user_profile_photo1);
            // First and last name are joined with one space, e.g. "Asha" and "Rao" give "Asha
            // Rao".
            user_profile_name1.setText(String.format("%s %s", Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME)));
            user_profile_email1.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_EMAIL));
            user_profile_phone1.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE));
            user_profile_city1.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY));

        } else {
            edit_profile.setVisibility(View.GONE);
            after_login.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        }

        edit_profile.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), EditProfileActivity.class)));
        btnLogin.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), LoginActivity.class)));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling to make sure this screen is closed.
        finish();
    }

    @Override
    protected void onResume() {
        // Re-applies the login-dependent state each time the screen returns, so a login or profile
        // edit made in another screen is reflected here.
        super.onResume();

        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
            edit_profile.setVisibility(View.VISIBLE);
            after_login.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            Glide.with(getApplicationContext()).load(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_PROFILE_IMAGE))
                    .error(R.drawable.logo_round)
                    .placeholder(R.drawable.placeholder_img).into(user_profile_photo1);
            user_profile_name1.setText(String.format("%s %s", Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME)));
            user_profile_email1.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_EMAIL));
            user_profile_phone1.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE));
            user_profile_city1.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY));

        } else {
            edit_profile.setVisibility(View.GONE);
            after_login.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        }

    }

}
