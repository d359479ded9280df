package com.fenvidex.utilities;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog shared by all the requests of one screen. show() while it is showing only
 * changes the message; hide() does nothing when it is hidden or the activity is gone.
 */
public class LoadingDialog {

    private final Activity activity;
    private ProgressDialog progressDialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String message) {
        if (activity.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hide() {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }
    }
}
