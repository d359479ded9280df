/*
 * Handles Firebase push messages and token refreshes. An incoming message goes one of two ways. If
 * an app screen is visible and the message id equals MyApplication.id, it is broadcast locally as
 * "message-event". Otherwise, if the user's chat-notification preference is "1", it is shown as a
 * system notification that opens ChatActivity, using a channel on Android O and later and the
 * builder alone on older versions. A new token is kept in ConstantsUtils.FIREBASE_TOKEN and, for a
 * logged-in user, sent to the server, with USER_TOKEN saved once the server replies.
 */
package com.fenvidex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvidex.activities.ChatActivity;
import com.fenvidex.activities.MyApplication;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;

import java.util.HashMap;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Both version branches make the same decisions and build the same broadcast; they differ
        // only in which notification method they call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (MyApplication.isActivityVisible()) {
                // Only a message whose id equals MyApplication.id is handed to the visible screen.
                // Any other message, one without an id too, goes to the notification path.
                if (remoteMessage.getData().get("id") != null && remoteMessage.getData().get("id").equals(MyApplication.id)) {
                    // Seven data fields are copied into the broadcast; a key absent from the
                    // payload becomes a null extra, so receivers may get null for any of them.
                    Intent pushNotification = new Intent("message-event");
                    pushNotification.putExtra("id", remoteMessage.getData().get("id"));
                    pushNotification.putExtra("title", remoteMessage.getData().get("title"));
                    pushNotification.putExtra("message", remoteMessage.getData().get("message"));
                    pushNotification.putExtra("product_id", remoteMessage.getData().get("product_id"));
                    pushNotification.putExtra("username", remoteMessage.getData().get("username"));
                    pushNotification.putExtra("message_date", remoteMessage.getData().get("message_date"));
                    pushNotification.putExtra("message_time", remoteMessage.getData().get("message_time"));

                    // LocalBroadcastManager delivers only inside this app's process, to receivers
                    // registered for the "message-event" action.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                } else {
                    /**check chat notification allow or not*/
                    if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION).equals("1")) {
                        /**show chat notification*/
                        showNotificationForOreoAndHigh(remoteMessage);
                    }
                }
            } else if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION).equals("1"))
                showNotificationForOreoAndHigh(remoteMessage);
        } else {
            // Pre-O devices repeat the same choice between the local broadcast and the
            // preference-gated notification, ending in showNotificationForGeneralDevices.
            if (MyApplication.isActivityVisible()) {
                if (remoteMessage.getData().get("id") != null && remoteMessage.getData().get("id").equals(MyApplication.id)) {
                    Intent pushNotification = new Intent("message-event");
                    pushNotification.putExtra("id", remoteMessage.getData().get("id"));
                    pushNotification.putExtra("title", remoteMessage.getData().get("title"));
                    pushNotification.putExtra("message", remoteMessage.getData().get("message"));
                    pushNotification.putExtra("product_id", remoteMessage.getData().get("product_id"));
                    pushNotification.putExtra("username", remoteMessage.getData().get("username"));
                    pushNotification.putExtra("message_date", remoteMessage.getData().get("message_date"));
                    pushNotification.putExtra("message_time", remoteMessage.getData().get("message_time"));

                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                } else {
                    /**check chat notification allow or not*/
                    if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION).equals("1")) {
                        /**show chat notification*/
                        showNotificationForGeneralDevices(remoteMessage);
                    }
                }
            } else if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION).equals("1")) {
                showNotificationForGeneralDevices(remoteMessage);

            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The static field is updated whatever the login state; updateToken's callback later reads
        // this field, not the map, when it saves USER_TOKEN.
        ConstantsUtils.FIREBASE_TOKEN = s;


        // The token reaches the server only when IS_LOGIN is true, paired with the stored USER_ID;
        // otherwise it stays only in the static field.
        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("token", ConstantsUtils.FIREBASE_TOKEN);
            map.put("user_id", Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
            updateToken(map);
        }

    }

    /**
     * Sends the map, with keys "token" and "user_id", through ApiService.updateDeviceToken
     * asynchronously, so the caller returns before the server answers.
     */
    void updateToken(HashMap<String, String> map) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.updateDeviceToken(map);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                // Retrofit calls onResponse for any HTTP reply, error statuses included, so
                // USER_TOKEN is written whenever the server answers at all, with the value then
                // held in FIREBASE_TOKEN.
                Preferences.setStringPreference(
                        getApplicationContext(),
                        ConstantsUtils.USER_TOKEN,
                        ConstantsUtils.FIREBASE_TOKEN);
            }

            // On a network or conversion failure nothing is saved and no retry is made here.
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
            }
        });
    }

    private void showNotificationForOreoAndHigh(RemoteMessage remoteMessage) {
        // The code ranges from 0 to 99 and serves as both the notification id and the
        // PendingIntent request code. A later notification that draws the same number replaces the
        // shown one, and FLAG_UPDATE_CURRENT overwrites the extras of a matching pending intent.
        int notificationCode = new Random().nextInt(100);
        // A channel object is built on every call, but once an id is registered the system keeps
        // its sound, vibration and light settings, so changing them here does not affect an
        // existing channel.
        NotificationChannel channel = new NotificationChannel(
                "channel_make_your_mark", "notification_make_your_mark", NotificationManager.IMPORTANCE_HIGH);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // On O and later, sound belongs to the channel, and the channel needs AudioAttributes with
        // it; notification usage makes it play like other notification sounds.
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.setSound(defaultSound, audioAttributes);

        channel.enableVibration(true);
        channel.enableLights(true);

        String pushnotiftype = remoteMessage.getData().get("type");
        // Only messages whose "type" is "chat", in any letter case, produce a notification; any
        // other type, or none, is dropped without a trace.
        if (pushnotiftype != null && !pushnotiftype.isEmpty() && pushnotiftype.equalsIgnoreCase("chat")) {
            // The extras match the local broadcast except for "message". They give ChatActivity
            // its conversation context when the notification is tapped.
            Intent intent = new Intent(getApplicationContext(), ChatActivity.class).putExtra("id", remoteMessage.getData().get("id")).putExtra("product_id", remoteMessage.getData().get("product_id")).putExtra("title", remoteMessage.getData().get("title")).putExtra("username", remoteMessage.getData().get("username")).putExtra("message_date", remoteMessage.getData().get("message_date")).putExtra("message_time", remoteMessage.getData().get("message_time"));

            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("message");
            // A missing "message" leaves the notification with empty text instead of a null source
            // for Html.fromHtml.
            if (body == null) {
                body = "";
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this, "channel_make_your_mark");

            // Html.fromHtml turns markup into styled text and String.valueOf keeps only the
            // characters, so "<b>Hi</b>" shows as plain "Hi".
            String msg = String.valueOf(Html.fromHtml(body));
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);

            bigTextStyle.bigText(msg).setBigContentTitle(title);

            // The channel id here repeats the one given to the builder; it must match the channel
            // registered below, or Android O and later will not display the notification.
            builder.setStyle(bigTextStyle).setContentTitle(title).setContentText(msg).setAutoCancel(true).setContentIntent(pendingIntent).setAutoCancel(true).setChannelId("channel_make_your_mark").setSmallIcon(R.drawable.logo_round);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The channel has to exist before notify is called; creating it again with the
                // same id on later messages does no harm.
                manager.createNotificationChannel(channel);
                manager.notify(notificationCode, builder.build());
            }
        }
    }

    private void showNotificationForGeneralDevices(RemoteMessage remoteMessage) {
        // Uses the same 0 to 99 code as the O-and-later path, with the same risk of replacing a
        // notification that shares the number.
        int notificationCode = new Random().nextInt(100);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String pushnotiftype = remoteMessage.getData().get("type");
        if (pushnotiftype != null && !pushnotiftype.isEmpty() && pushnotiftype.equalsIgnoreCase("chat")) {
            Intent intent = new Intent(getApplicationContext(), ChatActivity.class).putExtra("id", remoteMessage.getData().get("id")).putExtra("product_id", remoteMessage.getData().get("product_id")).putExtra("title", remoteMessage.getData().get("title")).putExtra("username", remoteMessage.getData().get("username")).putExtra("message_date", remoteMessage.getData().get("message_date")).putExtra("message_time", remoteMessage.getData().get("message_time"));
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("message");
            if (body == null) {
                body = "";
            }
            String message = String.valueOf(Html.fromHtml(body));

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this);

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
            bigTextStyle.bigText(message).setBigContentTitle(title);
            // Below O there are no channels, so the default notification sound and vibration are
            // set on the builder itself.
            builder.setStyle(bigTextStyle).setContentTitle(title).setContentText(message).setAutoCancel(true).setContentIntent(pendingIntent).setAutoCancel(true).setSound(defaultSound).setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.logo_round);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(notificationCode, builder.build());
            }
        }
    }
}
