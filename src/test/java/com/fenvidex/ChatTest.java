/*
 * Exercises the chat feature through real activities under Robolectric: opening a chat from a
 * product, listing threads per role, sending messages, and routing Firebase pushes either into the
 * open ChatActivity or into system notifications. Each test seeds data with call(...) requests,
 * builds screens, waits on visible state with waitFor, then checks started intents, RecyclerView
 * rows and what server recorded. MyApplication's static id and paused state steer push routing, so
 * they are reset before every test. The helpers at the end turn backend push data into
 * RemoteMessages and read rows, tabs and posted notifications.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvidex.activities.ChatActivity;
import com.fenvidex.activities.MainActivity;
import com.fenvidex.activities.MyApplication;
import com.fenvidex.activities.ProductDetailActivity;
import com.fenvidex.activities.UserListActivity;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

    /**
     * Resets MyApplication's statics before each test; they outlive a single activity, so a chat
     * id or resumed state left by an earlier test could otherwise decide where a push goes.
     */
    @Before
    public void noScreenInFront() {
        MyApplication.activityPaused();
        MyApplication.id = null;
    }

    @Test
    public void buyerOpensTheChatFromAProductSeesTheHistoryAndSends() throws Exception {
        String buyer = signIn("Asha", "9800000001");
        // Seeds one message from seller "1" to the buyer about product "2", so the chat opens with
        // exactly one received row and the server already holds one push.
        call("save_user_chat", "user_id", "1", "to_user_id", buyer, "to_product_id", "2", "message", "Still available");
        Map<String, Object> json = call("get_product_detail", "product_id", "2");
        // Round-trips the generic reply map through Gson so the screen gets the same
        // ProductResponse.Product type the app parses itself.
        ProductResponse.Product product = new Gson().fromJson(new Gson().toJson(json), ProductResponse.class)
                .getProductArrayList().get(0);

        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("data", product)).setup().get();
        detail.findViewById(R.id.layout_chat).performClick();
        // Tapping chat shows a confirmation dialog; only its positive button starts the chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The detail screen finishes once it starts the chat, so waiting for that guarantees the
        // next started intent is there.
        waitFor(detail::isFinishing);
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("id"));
        assertEquals("2", open.getStringExtra("product_id"));
        assertEquals("iPhone 8 64GB", open.getStringExtra("title"));
        assertEquals("Ravi Shah", open.getStringExtra("username"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        RecyclerView messages = chat.findViewById(R.id.reyclerview_message_list);
        // rowCount stays -1 until the last row is laid out, so this waits for the history to be
        // both loaded and bound.
        waitFor(() -> rowCount(messages) == 1);
        assertEquals("Still available", text(messages, 0, R.id.text_receive_message));
        assertEquals("iPhone 8 64GB", ((TextView) chat.findViewById(R.id.text_header)).getText().toString());

        // An empty box must only raise a toast; settling and then seeing still one push proves no
        // message was sent.
        chat.findViewById(R.id.sendButton).performClick();
        assertEquals("message can not be empty", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, server.pushes.size());

        EditText box = chat.findViewById(R.id.messageArea);
        box.setText("Is the price final?");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> rowCount(messages) == 2);
        assertEquals("Is the price final?", text(messages, 1, R.id.text_sent_message));
        // The box is cleared after a successful send.
        assertEquals("", box.getText().toString());
        // Reads the thread as the seller sees it: index 0 is the seeded message, index 1 the one
        // just sent.
        List<?> history = (List<?>) call("get_user_chat", "user_id", "1", "seller_id", buyer, "product_id", "2").get("chatArrayList");
        assertEquals("Is the price final?", ((Map<?, ?>) history.get(1)).get("message"));
    }

    @Test
    public void chatListShowsEachThreadUnderAllAndUnderTheUsersRole() throws Exception {
        String seller = register("Mira", "9800000002");
        String table = addProduct(seller, "Study table", "3");
        String buyer = signIn("Asha", "9800000001");
        String bike = addProduct(buyer, "Hero bicycle", "22");
        // Two threads for the signed-in user: one where she is buying the seller's table, one
        // where user "1" asks about her own bicycle.
        call("save_user_chat", "user_id", buyer, "to_user_id", seller, "to_product_id", table, "message", "Is it teak?");
        call("save_user_chat", "user_id", "1", "to_user_id", buyer, "to_product_id", bike, "message", "Gears work?");

        UserListActivity screen = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Tab 0 holds every thread, here the later one first; tab 2 holds threads about her own
        // products and tab 1 those where she is the buyer.
        assertEquals(List.of("Ravi Shah / Hero bicycle", "Mira Patel / Study table"), threads(screen, 0));
        assertEquals(List.of("Ravi Shah / Hero bicycle"), threads(screen, 2));
        assertEquals(List.of("Mira Patel / Study table"), threads(screen, 1));

        RecyclerView buying = tab(screen, 1);
        // Opening a buying thread targets the other party, so the intent carries the seller's id
        // and the table's product id.
        buying.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(seller, open.getStringExtra("id"));
        assertEquals(table, open.getStringExtra("product_id"));
        assertEquals("Study table", open.getStringExtra("title"));
        assertEquals("Mira Patel", open.getStringExtra("username"));
    }

    @Test
    public void pushJoinsTheOpenChatOrNotifiesAndANewTokenReachesTheServer() throws Exception {
        String buyer = signIn("Asha", "9800000001");
        String other = register("Mira", "9800000002");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", "1").putExtra("product_id", "1").putExtra("title", "Samsung Galaxy M31").putExtra("username", "Ravi Shah"))
                .setup().get();
        RecyclerView messages = chat.findViewById(R.id.reyclerview_message_list);
        // The history for this new pair is empty, so the spinner hiding is the only sign its load
        // finished before pushes are delivered.
        waitFor(() -> chat.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // The sender "1" matches the open chat's id, so the push becomes a received row and no
        // notification is posted.
        service.onMessageReceived(push(send("1", buyer, "Yes, available")));
        waitFor(() -> rowCount(messages) == 1);
        assertEquals("Yes, available", text(messages, 0, R.id.text_receive_message));
        assertEquals(0, notifications().size());

        // A push from a different sender does not touch the open list; it posts a notification
        // whose tap intent opens a chat with that sender.
        service.onMessageReceived(push(send(other, buyer, "Mine is cheaper")));
        assertEquals(1, notifications().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(other, open.getStringExtra("id"));
        assertEquals("1", open.getStringExtra("product_id"));
        assertEquals("Samsung Galaxy M31", open.getStringExtra("title"));
        assertEquals("Mira Patel", open.getStringExtra("username"));
        assertEquals(1, rowCount(messages));

        // The new token must reach both the server record of the signed-in user and the device
        // preferences; each happens asynchronously, hence the two waits.
        service.onNewToken("token-2");
        waitFor(() -> "token-2".equals(server.user(buyer).token));
        waitFor(() -> "token-2".equals(Preferences.getStringPreference(chat, ConstantsUtils.USER_TOKEN)));
    }

    @Test
    public void pushRoutingFollowsTheScreenInFrontTheChatSwitchAndTheType() throws Exception {
        String buyer = signIn("Asha", "9800000001");
        String other = register("Mira", "9800000002");
        Map<String, String> fromSeller = send("1", buyer, "Yes, available");
        Map<String, String> fromOther = send(other, buyer, "Mine is cheaper");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        MyApplication.id = "1"; // the chat last opened was with the seller
        // The home screen is resumed, so it is the screen in front while the first pushes arrive.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View badge = home.get().findViewById(R.id.new_message);
        assertEquals(View.GONE, badge.getVisibility());

        // With home in front, even a push from the remembered chat partner shows the new-message
        // badge instead of a notification.
        service.onMessageReceived(push(fromSeller));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(0, notifications().size());

        // The same push without its id posts a notification although home is still in front.
        Map<String, String> noId = new HashMap<>(fromOther);
        noId.remove("id");
        service.onMessageReceived(push(noId));
        assertEquals(1, notifications().size());
        // Cancels everything so the next count starts from zero again.
        notificationManager().cancelAll();

        // Turning the chat switch to "0" silences notifications for chat pushes.
        Preferences.setStringPreference(home.get(), ConstantsUtils.USER_CHAT_NOTIFICATION, "0");
        service.onMessageReceived(push(fromOther));
        assertEquals(0, notifications().size());

        // After pausing, no screen is in front; the switch still at "0" keeps the seller's push
        // silent, and setting it to "1" lets the same push post one notification.
        home.pause();
        service.onMessageReceived(push(fromSeller));
        assertEquals(0, notifications().size());
        Preferences.setStringPreference(home.get(), ConstantsUtils.USER_CHAT_NOTIFICATION, "1");
        service.onMessageReceived(push(fromSeller));
        assertEquals(1, notifications().size());

        notificationManager().cancelAll();
        Map<String, String> offer = new HashMap<>(fromOther);
        // With the switch on and no screen in front, a push typed "offer" still posts nothing, so
        // the type field gates notifications too.
        offer.put("type", "offer");
        service.onMessageReceived(push(offer));
        assertEquals(0, notifications().size());
    }

    @Test
    public void chatOpenedOfflineStillSendsAndTakesPushes() throws Exception {
        String buyer = signIn("Asha", "9800000001");
        // The chat is opened with no connection, so its history load cannot succeed.
        offline();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", "1").putExtra("product_id", "1").putExtra("title", "Samsung Galaxy M31").putExtra("username", "Ravi Shah"))
                .setup().get();
        RecyclerView messages = chat.findViewById(R.id.reyclerview_message_list);
        ((EditText) chat.findViewById(R.id.messageArea)).setText("Is the price final?");
        chat.findViewById(R.id.sendButton).performClick();
        // The sent row still appears in the list while offline.
        waitFor(() -> rowCount(messages) == 1);
        assertEquals("Is the price final?", text(messages, 0, R.id.text_sent_message));

        // A push from the chat partner is still appended as a received row after the failed load.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push(send("1", buyer, "Yes, available")));
        waitFor(() -> rowCount(messages) == 2);
        assertEquals("Yes, available", text(messages, 1, R.id.text_receive_message));
    }

    /** Saves a message as another device would and returns the push data the backend made for it. */
    private Map<String, String> send(String from, String to, String message) throws Exception {
        call("save_user_chat", "user_id", from, "to_user_id", to, "to_product_id", "1", "message", message);
        // The newest entry in server.pushes is the one the save just produced; its data is what a
        // device would receive.
        return server.pushes.get(server.pushes.size() - 1).data;
    }

    /**
     * Copies every data entry into a Bundle as a string extra, the form RemoteMessage(Bundle)
     * reads its data from.
     */
    private static RemoteMessage push(Map<String, String> data) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        return new RemoteMessage(bundle);
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Lists notifications currently posted, so cancelAll brings the count back to zero.
     */
    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /**
     * Returns -1 when there is no adapter or when the last item has no view holder yet, otherwise
     * the item count; e.g. 2 items not yet laid out give -1, after layout 2, and an empty adapter
     * gives 0.
     */
    private static int rowCount(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int count = adapter == null ? -1 : adapter.getItemCount();
        return count > 0 && list.findViewHolderForAdapterPosition(count - 1) == null ? -1 : count;
    }

    /**
     * Yields null when the row lacks the given view id, so asking a sent row for
     * text_receive_message gives null rather than text.
     */
    private static String text(RecyclerView list, int position, int id) {
        TextView view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Jumps to the page without animation; ViewPager2's fragment adapter tags each page "f" plus
     * its item id, which is its position here.
     */
    private static RecyclerView tab(UserListActivity screen, int position) {
        ((ViewPager2) screen.findViewById(R.id.viewPagerSignInSignUp)).setCurrentItem(position, false);
        // A one-slot array lets the waitFor lambda hand the found list back out.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            Fragment page = screen.getSupportFragmentManager().findFragmentByTag("f" + position);
            list[0] = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_user);
            // An empty tab never satisfies this wait, so only tabs with at least one laid-out row
            // can be read.
            return list[0] != null && rowCount(list[0]) > 0;
        });
        return list[0];
    }

    /**
     * Renders each row as "user name / product name" so a tab can be compared to a list of strings
     * in order.
     */
    private static List<String> threads(UserListActivity screen, int position) {
        RecyclerView list = tab(screen, position);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowCount(list); i++) {
            rows.add(text(list, i, R.id.user_name) + " / " + text(list, i, R.id.product_name));
        }
        return rows;
    }
}
