/*
 * Checks the home screen under Robolectric: the category strip, the city's product feed with an
 * advert row in it, retrying after going offline, the city picker for logged-out and logged-in
 * users, and signing out. Tests seed products and adverts through call(...), build MainActivity,
 * wait on adapters, view holders or click listeners, and then check started intents, stored
 * preferences and records kept by server. pickCityDialog opens the city dialog and filters it so a
 * test can tap the first match.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvidex.activities.LoginActivity;
import com.fenvidex.activities.MainActivity;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsCategoriesTheCitysLatestProductsAndAHomeAdBeforeTheSeventh() throws Exception {
        // Adds one more product in category "3" for user "1" on top of what the server already
        // holds, which brings the feed to the size checked below.
        addProduct("1", "Office chair", "3");
        // Two home adverts (type "1", no category) are saved; the tap at the end shows the row
        // uses the later one, shop.example.
        call("save_user_advertise", "user_id", "1", "advertise_id", "0", "type", "1", "category", "",
                "url", "old.example", "start_date", "1-1-2026", "end_date", "31-12-2027");
        call("save_user_advertise", "user_id", "1", "advertise_id", "0", "type", "1", "category", "",
                "url", "shop.example", "start_date", "1-1-2026", "end_date", "31-12-2027");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = main.findViewById(R.id.category_recycler);
        RecyclerView products = main.findViewById(R.id.recycler_product);
        waitFor(() -> categories.getAdapter() != null && products.getAdapter() != null);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Junagadh", ((TextView) main.findViewById(R.id.text_city)).getText().toString());
        // Eight adapter items with position 6 of view type 1: the advert row sits before the
        // seventh product.
        assertEquals(8, products.getAdapter().getItemCount());
        assertEquals(1, products.getAdapter().getItemViewType(6));
        // Scrolling to the advert row makes it bind and request its adverts.
        products.scrollToPosition(6);
        waitFor(() -> products.findViewHolderForAdapterPosition(6) != null);
        View ad = products.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.ads_image);
        // The row gets its click listener only once its advert arrives, so tapping earlier would
        // start nothing.
        waitFor(() -> ad.hasOnClickListeners());
        ad.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.example", opened.getDataString());
    }

    @Test
    public void anAdRowScrolledAwayBeforeItsAdsAnswerLeavesTheHomeScreenWorking() throws Exception {
        addProduct("1", "Office chair", "3");
        call("save_user_advertise", "user_id", "1", "advertise_id", "0", "type", "1", "category", "",
                "url", "shop.example", "start_date", "1-1-2026", "end_date", "31-12-2027");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView products = main.findViewById(R.id.recycler_product);
        waitFor(() -> products.getAdapter() != null);
        // Bound, then scrolled away and recycled (no rows cached, as after a long fling) while
        // the server holds its ads: their answer is kept for the ad row.
        products.setItemViewCacheSize(0);
        // Both scrolls run inside this block: scrolling to 6 binds the advert row and sends its
        // request, scrolling back to 0 recycles that row before the answer comes.
        synchronized (server) {
            for (int position : new int[] {6, 0}) {
                products.scrollToPosition(position);
                waitFor(() -> products.findViewHolderForAdapterPosition(position) != null);
            }
        }
        // Lets the held answer arrive now that the row it was meant for is gone.
        settle();
        // Rebinding the advert row must still end up with a working click listener for
        // shop.example.
        products.scrollToPosition(6);
        waitFor(() -> products.findViewHolderForAdapterPosition(6) != null);
        View ad = products.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.ads_image);
        waitFor(() -> ad.hasOnClickListeners());
        ad.performClick();
        assertEquals("http://shop.example", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineHomeMakesNoRequestAndASwipeRetries() throws Exception {
        // Keeps the real network info so the connection can be restored later in the test.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = main.findViewById(R.id.category_recycler);
        // Settles first so any request would have run; no category adapter means none did.
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_internet).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_main).getVisibility());
        assertNull(categories.getAdapter());

        // a pull turns the spinner on, and the layout ignores pulls until it is off again
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout keeps its refresh listener in a private field, read here so onRefresh
        // can be called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turns the spinner on as a real pull does, so the assertion after shows the app itself
        // turned it off even while still offline.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_internet).getVisibility());
        assertFalse(swipe.isRefreshing());

        // Restores the saved network, so the second pull finds a connection and loads the home
        // data.
        shadowOf(manager).setActiveNetworkInfo(network);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> categories.getAdapter() != null);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, main.findViewById(R.id.layout_no_internet).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main).getVisibility());
    }

    @Test
    public void aCityPickedLoggedOutIsKeptOnTheDevice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The uppercase "RAJ" still leaves exactly Rajkot, so the search ignores case.
        RecyclerView cities = pickCityDialog(main, "RAJ");
        assertEquals(1, cities.getAdapter().getItemCount());
        cities.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Rajkot", ((TextView) main.findViewById(R.id.text_city)).getText().toString());
        // The picked city id is stored on the device, while the server's user "1" keeps 101, so no
        // profile update was sent.
        assertEquals("102", Preferences.getStringPreference(main, ConstantsUtils.USER_CITY_ID));
        assertEquals("101", server.user("1").cityId);
    }

    @Test
    public void aCityPickedLoggedInUpdatesTheProfileAndReloads() throws Exception {
        String id = signIn("Asha", "9800000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed in, picking the first match for "surat" updates the user on the server, stores
        // the city name and restarts MainActivity.
        pickCityDialog(main, "surat").findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(main::isFinishing);
        assertEquals("104", server.user(id).cityId);
        assertEquals("Surat", Preferences.getStringPreference(main, ConstantsUtils.USER_CITY));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheTokenAndTheDeviceAndOpensLogin() throws Exception {
        String id = signIn("Asha", "9800000001");
        assertEquals(id, Preferences.getStringPreference(RuntimeEnvironment.getApplication(), ConstantsUtils.USER_ID));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_login_logout).performClick();
        // Sign-out asks for confirmation; only the positive button proceeds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        // The server token of the signed-out user is emptied, the device login flag cleared, and
        // LoginActivity started.
        assertEquals("", server.user(id).token);
        assertFalse(Preferences.getBooleanPreference(main, ConstantsUtils.IS_LOGIN));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the city on the home screen and types into the city dialog's search box. */
    private RecyclerView pickCityDialog(MainActivity main, String search) {
        main.findViewById(R.id.text_city).performClick();
        // The dialog may show before its list exists, so this waits until the city list is inside
        // the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.city_recycler) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_dialog_search)).setText(search);
        RecyclerView cities = dialog.findViewById(R.id.city_recycler);
        // Waits for the first filtered row to be laid out so the caller can tap position 0 or read
        // the count.
        waitFor(() -> cities.findViewHolderForAdapterPosition(0) != null);
        return cities;
    }
}
