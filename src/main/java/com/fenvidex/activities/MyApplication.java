package com.fenvidex.activities;

import android.app.Application;

/**
 * Keeps what MyFirebaseMessagingService needs to route a chat push: whether MainActivity or
 * ChatActivity is in front, and the chat partner of the open ChatActivity.
 */
public class MyApplication extends Application {

    /** User id of the chat partner of the open ChatActivity. */
    public static String id;
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
