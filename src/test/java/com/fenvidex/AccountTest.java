/*
 * Robolectric tests that drive the account screens end to end against the test server kept by the
 * shared AppTest base. They cover sign-up, sign-in, password reset, profile editing, settings
 * switches and account deletion. Each test builds real activities, types into their fields and
 * clicks their buttons. It then waits until the asynchronous request shows up in the stored
 * preferences, the server's user record or the next started activity. The private helpers at the
 * end fill fields, read errors, check the started screen and walk the city picker and photo pick,
 * so the tests read as user steps.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.activities.EditProfileActivity;
import com.fenvidex.activities.LoginActivity;
import com.fenvidex.activities.MainActivity;
import com.fenvidex.activities.ProfileActivity;
import com.fenvidex.activities.RegisterActivity;
import com.fenvidex.activities.SettingActivity;
import com.fenvidex.activities.SettingDetailActivity;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;
import com.google.firebase.iid.FirebaseInstanceId;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Application context used to read back the preferences the screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sign-up must send the picked city's id and the device's messaging token, mark the user
     * signed in, store the profile and open the home screen.
     */
    @Test
    public void signUpWithAPickedCitySendsTheTokenStoresTheProfileAndOpensHome() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, R.id.text_first_name, "Asha", R.id.text_last_name, "Patel", R.id.text_mobile, "9800000001",
                R.id.text_email, "asha@mail.example", R.id.text_password, "secret1", R.id.text_conf_password, "secret1");
        // Typing "sur" must narrow the picker to exactly one city, and the field must then show
        // Surat.
        pickCity(register, "sur");
        assertEquals("Surat", text(register, R.id.text_city));
        ((CheckBox) register.findViewById(R.id.checkbox_privacy)).setChecked(true);
        register.findViewById(R.id.btnSignUp).performClick();
        // Sign-up answers asynchronously; the screen finishing is the sign that the reply was
        // handled.
        waitFor(register::isFinishing);

        // The stored user id is the key for reading the new record back from the server, where
        // Surat must have arrived as city 104.
        String id = Preferences.getStringPreference(app, ConstantsUtils.USER_ID);
        assertEquals("104", server.user(id).cityId);
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), server.user(id).token);
        assertTrue(Preferences.getBooleanPreference(app, ConstantsUtils.IS_LOGIN));
        assertEquals("Surat", Preferences.getStringPreference(app, ConstantsUtils.USER_CITY));
        assertStarted(register, MainActivity.class);
    }

    @Test
    public void signUpMarksOnlyTheFirstBadFieldAndSendsNothingUntilAllPassAndTermsAreAccepted() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, R.id.text_first_name, "Asha", R.id.text_last_name, "Patel", R.id.text_mobile, "9800000001",
                R.id.text_email, "asha@mail", R.id.text_password, "secret1", R.id.text_conf_password, "secret2");
        pickCity(register, "raj");
        register.findViewById(R.id.btnSignUp).performClick();
        // The terms box is checked before any field: the invalid email is still unmarked while the
        // terms toast shows.
        assertEquals("You must agree to terms and condition ", ShadowToast.getTextOfLatestToast());
        assertNull(error(register, R.id.text_email));

        ((CheckBox) register.findViewById(R.id.checkbox_privacy)).setChecked(true);
        register.findViewById(R.id.btnSignUp).performClick();
        // Only the first bad field gets an error; the mismatched confirmation stays unmarked until
        // the email passes.
        assertEquals("Not Valid", error(register, R.id.text_email));
        assertNull(error(register, R.id.text_conf_password));

        fill(register, R.id.text_email, "asha@mail.example");
        register.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Not Match", error(register, R.id.text_conf_password));

        // Every field now passes, but the terms are unticked again, so nothing may be sent.
        fill(register, R.id.text_conf_password, "secret1");
        ((CheckBox) register.findViewById(R.id.checkbox_privacy)).setChecked(false);
        register.findViewById(R.id.btnSignUp).performClick();
        // settle lets any pending work run before the test checks that no user 2 exists and the
        // screen is still open.
        settle();
        assertNull(server.user("2"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void signInWithAMobileOrAnEmailStoresTheProfileAndOpensHome() throws Exception {
        // register creates the account through the server and returns its id; the sign-in below
        // reaches that account first by mobile number and then by an email built from it.
        String id = register("Asha", "9800000001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.text_username, "9800000001", R.id.text_password, "wrong1");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password is refused by the server, shown as a toast, and leaves the screen open.
        waitFor(() -> "Invalid mobile/email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        fill(login, R.id.text_username, "9800000001@mail.example", R.id.text_password, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        assertTrue(Preferences.getBooleanPreference(app, ConstantsUtils.IS_LOGIN));
        assertEquals(id, Preferences.getStringPreference(app, ConstantsUtils.USER_ID));
        assertEquals("9800000001", Preferences.getStringPreference(app, ConstantsUtils.USER_MOBILE));
        // Sign-in also sends the current messaging token, which the server stores on the user.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), server.user(id).token);
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void signInChecksTheFieldsInOrderAndSendsNothingBadOrOffline() throws Exception {
        // Creates an account directly through the API with a 9-digit mobile and an undotted email,
        // values the sign-in screen must refuse before sending.
        call("user_sign_up", "fname", "Asha", "lname", "Patel", "mobile_no", "980000001", "email", "asha@mail",
                "city", "101", "password", "secret1", "token", "");
        register("Bina", "9800000002");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.text_username, "980000001", R.id.text_password, "");
        login.findViewById(R.id.btnLogin).performClick();
        // The mobile error shows and the empty password stays unmarked, since checking stops at
        // the first failure.
        assertEquals("Enter valid mobile", error(login, R.id.text_username));
        assertNull(error(login, R.id.text_password));

        fill(login, R.id.text_username, "asha@mail", R.id.text_password, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // A non-digit entry is judged as an email, and "asha@mail" fails the pattern.
        assertEquals("Enter valid Email", error(login, R.id.text_username));

        fill(login, R.id.text_username, "9800000002");
        // With valid input but no connection, only the no-internet toast appears and no sign-in
        // state is stored.
        offline();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(login.isFinishing());
        assertFalse(Preferences.getBooleanPreference(app, ConstantsUtils.IS_LOGIN));
        // An unset id reads back as the empty string, the preferences default.
        assertEquals("", Preferences.getStringPreference(app, ConstantsUtils.USER_ID));
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatSignsIn() throws Exception {
        register("Asha", "9800000001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.lblForgot).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the padded frame, and its first child is the input field.
        EditText username = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        username.setText("98000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five digits fail the 10-digit rule, and the dialog stays showing because the Submit
        // handler decides when to dismiss.
        assertEquals("Enter valid mobile", username.getError().toString());
        assertTrue(dialog.isShowing());

        username.setText("9800000001@mail.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only on a successful reply, so its closing marks the end of the
        // request.
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, server.outbox.size());
        assertEquals("9800000001@mail.example", server.outbox.get(0).to);
        String text = server.outbox.get(0).text;
        // The new password is the last space-separated word of the mail body, and it is used with
        // the mobile number to sign in.
        fill(login, R.id.text_username, "9800000001", R.id.text_password, text.substring(text.lastIndexOf(' ') + 1));
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void profileShowsTheStoredUserAndEditingSavesNamesEmailCityAndACompressedPhoto() throws Exception {
        // signIn leaves a stored profile, which the profile screen shows with the city Junagadh.
        String id = signIn("Asha", "9800000001");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        assertEquals("Asha Patel", text(profile, R.id.user_profile_name1));
        assertEquals("9800000001@mail.example", text(profile, R.id.user_profile_email1));
        assertEquals("9800000001", text(profile, R.id.user_profile_phone1));
        assertEquals("Junagadh", text(profile, R.id.user_profile_city1));

        profile.findViewById(R.id.edit_profile).performClick();
        Intent editIntent = shadowOf(profile).getNextStartedActivity();
        // The edit screen is built from the intent the profile screen started, so it opens with
        // the same user.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        assertEquals("Asha", text(edit, R.id.text_first_name));
        fill(edit, R.id.text_first_name, "Anita", R.id.text_email, "anita@mail");
        edit.findViewById(R.id.btnSave).performClick();
        // Save refuses an undotted email and sends nothing.
        assertEquals("Not Valid", error(edit, R.id.text_email));
        fill(edit, R.id.text_email, "anita@mail.example");
        pickCity(edit, "vad");

        File photo = new File(edit.getCacheDir(), "gallery.jpg");
        // A 2400x1600 JPEG in the cache serves as the gallery photo; its long side is well over
        // the 1024 cap.
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        edit.findViewById(R.id.user_profile_photo).performClick();
        // Item 1 of the photo choice is the gallery, which starts a chooser wrapping
        // ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo is processed off the main thread, so saving waits until the path is
        // held.
        waitFor(() -> photoPicked(edit));
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(edit::isFinishing);

        assertEquals("Anita", server.user(id).fname);
        assertEquals("anita@mail.example", server.user(id).email);
        assertEquals("105", server.user(id).cityId);
        // The uploaded photo is fetched from the URL the app stored and must be scaled to at most
        // 1024 pixels on its long side.
        BufferedImage uploaded = ImageIO.read(new URL(Preferences.getStringPreference(app, ConstantsUtils.USER_PROFILE_IMAGE)));
        assertTrue(Math.max(uploaded.getWidth(), uploaded.getHeight()) <= 1024);
        // The profile screen left open shows the edit only after a pause and resume makes it read
        // the stored values again.
        controller.pause().resume();
        assertEquals("Anita Patel", text(profile, R.id.user_profile_name1));
        assertEquals("Vadodara", text(profile, R.id.user_profile_city1));
    }

    @Test
    public void settingsSwitchesSendTheFlagsAndStoreThem() throws Exception {
        String id = signIn("Asha", "9800000001");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each settings row starts SettingDetailActivity with its title, and the started intent
        // builds that screen here.
        settings.findViewById(R.id.layout_privacy).performClick();
        SettingDetailActivity privacy = Robolectric.buildActivity(SettingDetailActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Privacy", text(privacy, R.id.title));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.swipe_mobile).getVisibility());
        privacy.findViewById(R.id.swipe_mobile).performClick();
        // The test waits until the stored flag reads "0" after the tap, then checks that the
        // server holds the same value.
        waitFor(() -> "0".equals(Preferences.getStringPreference(app, ConstantsUtils.USER_MOBILE_VISIBILITY)));
        assertEquals("0", server.user(id).privacy);

        settings.findViewById(R.id.layout_notification).performClick();
        SettingDetailActivity notification = Robolectric.buildActivity(SettingDetailActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Notification", text(notification, R.id.title));
        notification.findViewById(R.id.swipe_general_notification).performClick();
        waitFor(() -> "0".equals(Preferences.getStringPreference(app, ConstantsUtils.USER_GENERAL_NOTIFICATION)));
        notification.findViewById(R.id.swipe_chat_notification).performClick();
        waitFor(() -> "0".equals(Preferences.getStringPreference(app, ConstantsUtils.USER_CHAT_NOTIFICATION)));
        assertEquals("0", server.user(id).general);
        assertEquals("0", server.user(id).chat);
    }

    @Test
    public void aSwitchSavedAfterAFailedTryStoresWhatTheServerHolds() throws Exception {
        String id = signIn("Asha", "9800000001");
        // Both detail screens are opened directly with the title extra that selects which switches
        // they show.
        SettingDetailActivity privacy = Robolectric.buildActivity(SettingDetailActivity.class,
                new Intent(app, SettingDetailActivity.class).putExtra("title", "Privacy")).setup().get();
        SettingDetailActivity notification = Robolectric.buildActivity(SettingDetailActivity.class,
                new Intent(app, SettingDetailActivity.class).putExtra("title", "Notification")).setup().get();
        // Each switch is tapped twice: once while the base URL points at a closed port, so the
        // request fails, and once against the real server.
        for (String url : new String[] {"http://127.0.0.1:1/app/Service/", server.baseUrl()}) {
            System.setProperty("api.base.url", url); // nothing listens at the first: each switch fails once
            toggle(privacy, R.id.swipe_mobile);
            toggle(notification, R.id.swipe_general_notification);
            toggle(notification, R.id.swipe_chat_notification);
        }
        // The three flags are joined to compare at once; after one failed tap and one good tap,
        // each must read "1" both on the server and in the preferences.
        assertEquals("111", server.user(id).privacy + server.user(id).general + server.user(id).chat);
        assertEquals("111", Preferences.getStringPreference(app, ConstantsUtils.USER_MOBILE_VISIBILITY)
                + Preferences.getStringPreference(app, ConstantsUtils.USER_GENERAL_NOTIFICATION)
                + Preferences.getStringPreference(app, ConstantsUtils.USER_CHAT_NOTIFICATION));
    }

    @Test
    public void deletingTheAccountRemovesTheUserAndClearsTheDevice() throws Exception {
        String id = signIn("Asha", "9800000001");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The confirmation is an androidx dialog, so it is fetched as the latest dialog and its
        // positive button is clicked.
        settings.findViewById(R.id.layout_account).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-in state turning false is the sign that the delete reply was handled.
        waitFor(() -> !Preferences.getBooleanPreference(app, ConstantsUtils.IS_LOGIN));
        assertNull(server.user(id));
        assertEquals("", Preferences.getStringPreference(app, ConstantsUtils.USER_ID));
        // Clearing removes every key, so even the settings flags read back as the empty string.
        assertEquals("", Preferences.getStringPreference(app, ConstantsUtils.USER_CHAT_NOTIFICATION));
        Intent next = assertStarted(settings, LoginActivity.class);
        // The login screen must start with a cleared task, so back cannot return to the signed-in
        // screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Taps the switch and waits until its request has answered. */
    private static void toggle(Activity screen, int id) {
        screen.findViewById(id).performClick();
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /**
     * Takes alternating view ids and texts; each id must name an EditText, and the list must have
     * even length.
     */
    private static void fill(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String error(Activity screen, int id) {
        CharSequence error = ((TextView) screen.findViewById(id)).getError();
        // Returns null when the field has no error, so tests can assert that a field was left
        // unmarked.
        return error == null ? null : error.toString();
    }

    private static Intent assertStarted(Activity screen, Class<?> next) {
        // Reads the next intent the screen started, checks its target class by name and returns
        // the intent for further checks.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the city box, waits for the searchable picker, filters it by query and taps the one match. */
    private static void pickCity(Activity screen, String query) {
        screen.findViewById(R.id.text_city).performClick();
        // The test waits for a dialog that holds the city list before it types.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.city_recycler) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView cities = picker.findViewById(R.id.city_recycler);
        ((EditText) picker.findViewById(R.id.text_dialog_search)).setText(query);
        // Filtering is not immediate, so the wait ends only when the list has narrowed to one row
        // and that row is laid out.
        waitFor(() -> cities.getAdapter().getItemCount() == 1 && cities.findViewHolderForAdapterPosition(0) != null);
        cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_dialog_city).performClick();
        // Tapping a city must also close the picker.
        assertFalse(picker.isShowing());
    }

    /** The picked photo is compressed off the main thread; true once the screen holds the result. */
    private static boolean photoPicked(EditProfileActivity edit) {
        try {
            // Reads the screen's private imagePath field by reflection; a non-null value means the
            // processed path has been stored.
            Field field = EditProfileActivity.class.getDeclaredField("imagePath");
            field.setAccessible(true);
            return field.get(edit) != null;
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once instead of returning false to the wait.
            throw new AssertionError(e);
        }
    }
}
