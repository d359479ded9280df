/*
 * Checks the four content pages against the server's CMS list: page i of PAGES must show entry i's
 * title and its description with HTML tags removed. With the list emptied or the device offline,
 * every title stays blank, and offline each page raises one "No internet connection" dialog.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.fenvidex.activities.AboutUsActivity;
import com.fenvidex.activities.ContactActivity;
import com.fenvidex.activities.PriceActivity;
import com.fenvidex.activities.TermsActivity;

import backend.MarketplaceServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PagesTest extends AppTest {

    /**
     * The order matters: the page at index i is compared with CMS entry i.
     */
    private static final List<Class<? extends Activity>> PAGES =
            List.of(TermsActivity.class, AboutUsActivity.class, ContactActivity.class, PriceActivity.class);

    @Test
    @SuppressWarnings("unchecked")
    public void eachPageShowsItsOwnEntry() throws Exception {
        List<Map<String, String>> cms = (List<Map<String, String>>) call("get_cms_list").get("cmsArrayList");
        for (int i = 0; i < PAGES.size(); i++) {
            Activity page = Robolectric.buildActivity(PAGES.get(i)).setup().get();
            TextView title = page.findViewById(R.id.title);
            // Waits until the page has filled its title from the server.
            waitFor(() -> title.length() > 0);
            assertEquals(cms.get(i).get("title"), title.getText().toString());
            // The page renders the description as HTML, so the expected text drops every <...>
            // tag, e.g. "<p>Hi</p>" becomes "Hi"; trim ignores surrounding whitespace.
            assertEquals(cms.get(i).get("description").replaceAll("<[^>]+>", ""),
                    ((TextView) page.findViewById(R.id.detail)).getText().toString().trim());
        }
    }

    @Test
    public void withNoEntriesEachPageStaysBlank() throws Exception {
        // The server's entry list is not exposed, so it is emptied through reflection before the
        // pages load.
        Field cms = MarketplaceServer.class.getDeclaredField("cms");
        cms.setAccessible(true);
        ((List<?>) cms.get(server)).clear();
        openEveryPageAndSeeNoTitle();
    }

    @Test
    public void offlineEachPageShowsTheNoInternetDialogAndLoadsNothing() {
        offline();
        openEveryPageAndSeeNoTitle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Exactly one dialog per page, each with the no-internet message.
        assertEquals(PAGES.size(), dialogs.size());
        for (Dialog dialog : dialogs) {
            assertEquals("No internet connection", shadowOf((AlertDialog) dialog).getMessage().toString());
        }
    }

    private static void openEveryPageAndSeeNoTitle() {
        List<TextView> titles = new ArrayList<>();
        for (Class<? extends Activity> page : PAGES) {
            titles.add(Robolectric.buildActivity(page).setup().get().findViewById(R.id.title));
        }
        // Settles after opening all pages so any load would have finished before the titles are
        // read.
        settle();
        for (TextView title : titles) {
            assertEquals("", title.getText().toString());
        }
    }
}
