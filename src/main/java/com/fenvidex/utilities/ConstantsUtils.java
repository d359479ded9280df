package com.fenvidex.utilities;

/**
 * Preference keys, plus the latest messaging token.
 */
public class ConstantsUtils {

    public static final String IS_LOGIN = "is_login";
    public static final String USER_ID = "user_id";
    public static final String USER_FIRS_NAME = "user_first_name";
    public static final String USER_LAST_NAME = "user_last_name";
    public static final String USER_MOBILE = "user_mobile";
    public static final String USER_EMAIL = "user_email";
    /** City name; USER_CITY_ID holds its id. */
    public static final String USER_CITY = "user_city";
    public static final String USER_CITY_ID = "user_city_id";
    public static final String USER_PROFILE_IMAGE = "user_profile_image";
    /** "1"/"0" flags. */
    public static final String USER_MOBILE_VISIBILITY = "user_mobile_visibility";
    public static final String USER_GENERAL_NOTIFICATION = "user_general_notification";
    public static final String USER_CHAT_NOTIFICATION = "user_chat_notification";
    /** Messaging token last sent to the server. */
    public static final String USER_TOKEN = "user_token";

    /** Latest messaging token, set by MyFirebaseMessagingService.onNewToken. */
    public static String FIREBASE_TOKEN;
}
