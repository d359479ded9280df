package com.fenvidex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.activities.LoginActivity;
import com.google.gson.Gson;

import backend.MarketplaceServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test runs the app against a fresh stand-in backend on 127.0.0.1. The app's requests answer
 * on the main looper, which waitFor runs until the screen shows what the test waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final byte[] VIDEO = "mp4 video bytes".getBytes(StandardCharsets.UTF_8);

    protected MarketplaceServer server;

    @Before
    public void startServer() throws IOException {
        server = MarketplaceServer.start();
        System.setProperty("api.base.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the app did not get there in time", condition.getAsBoolean());
    }

    /** Lets requests that a test expects to be absent have their chance to arrive. */
    protected static void settle() {
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > 25);
    }

    protected static void offline() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Calls the backend directly, as another device would, and returns its JSON answer. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(String endpoint, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        }
    }

    /** Registers a user in Junagadh with the backend and returns the new user id. */
    protected String register(String fname, String mobile) throws IOException {
        return (String) call("user_sign_up", "fname", fname, "lname", "Patel", "mobile_no", mobile,
                "email", mobile + "@mail.example", "city", "101", "password", "secret1", "token", "").get("user_id");
    }

    /** Posts a product in Junagadh for the user, as the sell screen would, and returns its id. */
    protected String addProduct(String userId, String name, String category) throws IOException {
        call("save_user_product", "user_id", userId, "pname", name, "price", "500", "category", category,
                "description", name + " in good condition", "city", "101");
        return productIds(userId).get(0);
    }

    /** Like addProduct, with two photos (the one at index featured marked so) and a video, uploaded as the sell screen does. */
    protected String addProductWithMedia(String userId, String name, String category, int featured) throws IOException {
        MediaType jpeg = MediaType.parse("image/jpeg");
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId).addFormDataPart("pname", name).addFormDataPart("price", "500")
                .addFormDataPart("category", category).addFormDataPart("description", name + " in good condition")
                .addFormDataPart("city", "101")
                .addFormDataPart("video", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), VIDEO))
                .addFormDataPart("thumb_file", "thumb.jpg", RequestBody.create(jpeg, new byte[] {1, 2}));
        for (int i = 0; i < 2; i++) {
            body.addFormDataPart("image[]", "photo" + i + ".jpg", RequestBody.create(jpeg, new byte[] {3, 4}))
                    .addFormDataPart("image_status[]", i == featured ? "1" : "0");
        }
        Request request = new Request.Builder().url(server.baseUrl() + "save_user_product").post(body.build()).build();
        new OkHttpClient().newCall(request).execute().close();
        return productIds(userId).get(0);
    }

    /** The user's products as the backend lists them, newest first. */
    @SuppressWarnings("unchecked")
    protected List<String> productIds(String userId) throws IOException {
        List<Map<String, Object>> list = (List<Map<String, Object>>) call("get_user_product_list", "user_id", userId).get("productArrayList");
        return list.stream().map(product -> (String) product.get("product_id")).collect(Collectors.toList());
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps the button while the camera is not allowed, answers the request by granting all but
     * storage write, the first entry, and returns the first choice of the dialog that opens.
     */
    protected static String choiceAfterCameraGrant(Activity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString();
    }

    /** Registers a user and signs them in through the login screen; returns the user id. */
    protected String signIn(String fname, String mobile) throws IOException {
        String id = register(fname, mobile);
        Activity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_username)).setText(mobile);
        ((EditText) login.findViewById(R.id.text_password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        return id;
    }
}
