/*
 * Stateless static helpers for the screens: a connectivity check, an email format check, hiding
 * the soft keyboard, a plain no-internet alert, and copying a picked content Uri into a cache file
 * whose path can be handed on. Each call works only from the Context or Activity passed in.
 */
package com.fenvidex.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.fenvidex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralUtils {

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network means null and counts as offline, as does a network that is present
        // but not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new view stands in so there is still a view to take a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void NoIntenetDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.no_internet_connection)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Copies what a picked content Uri points to into a file in the app's cache directory and
     * returns that file's path. Returns null for a null Uri.
     */
    public static String getFilePath(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        // The extension comes from the content's MIME type; an unknown type gives null, and the
        // file then has no extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis()
                + (extension != null ? "." + extension : ""));
        // Both streams close when the block ends, also after a throw, and the IOException then
        // reaches the caller.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Only the count actually read is written, since the last chunk is usually shorter
            // than the buffer.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        return file.getAbsolutePath();
    }
}
