/*
 * Drives the app's browsing screens under Robolectric against the per-test backend: a category's
 * sub-categories and city product list with its ad row, search with its no-data and offline
 * states, product details with the seller's mobile privacy, shared product links, and the media
 * pager through to the video player. Each test taps a view, takes the intent the screen started
 * from started(), which passes it through a Parcel so extras must survive serialization, and opens
 * the next screen with launch(). row() and page() force layout or page creation so views can be
 * read without a real window.
 */
package com.fenvidex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvidex.activities.ChatActivity;
import com.fenvidex.activities.FullScreenImageActivity;
import com.fenvidex.activities.MainActivity;
import com.fenvidex.activities.ProductActivity;
import com.fenvidex.activities.ProductDetailActivity;
import com.fenvidex.activities.SearchActivity;
import com.fenvidex.activities.SubCategoryActivity;
import com.fenvidex.activities.VideoPlayActivity;
import com.fenvidex.model.ProductResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

public class BrowseTest extends AppTest {

    @Test
    public void aCategoryListsItsSubCategoriesThenTheCitysProductsWithTheCategorysAd() throws IOException {
        // Thirteen Pixels in city 101 under category 11; with the seed's Samsung they make the 14
        // product rows asserted below.
        String seller = register("Kiran", "9800000031");
        for (int i = 1; i <= 13; i++) {
            addProduct(seller, "Pixel " + i, "11");
        }
        // Same category but city 102, so it must not appear in the list; the count of 14 fails if
        // the city filter lets it through.
        call("save_user_product", "user_id", seller, "pname", "Pixel in Rajkot", "price", "500", "category", "11",
                "description", "Elsewhere", "city", "102");
        // Only the first is a product-page ad of Android phones (through its parent, Mobiles); the
        // others come later, so a leak would be the one a banner keeps.
        advertise(seller, "2", "1", "mobiles.example/sale");
        advertise(seller, "2", "2", "vehicles.example");
        advertise(seller, "1", "", "home.example");

        MainActivity main = home();
        // The first home category is the one whose header reads Mobiles; the intent it starts is
        // checked by started() before launching.
        row(main.findViewById(R.id.category_recycler), 0).performClick();
        SubCategoryActivity sub = launch(SubCategoryActivity.class, started(main, SubCategoryActivity.class));
        assertEquals("Mobiles", text(sub, R.id.header_text));
        RecyclerView subs = sub.findViewById(R.id.sub_category_recycler);
        // The adapter is set only once the sub-categories answer, so counting before this would
        // see none.
        waitFor(() -> subs.getAdapter() != null);
        assertEquals(2, subs.getAdapter().getItemCount());
        View phones = row(subs, 0);
        assertEquals("Android phones", text(phones, R.id.text_title));
        phones.performClick();
        // The product list receives the sub-category's id and title as extras, checked here after
        // the Parcel round trip.
        Intent products = started(sub, ProductActivity.class);
        assertEquals("11", products.getStringExtra("id"));
        assertEquals("Android phones", products.getStringExtra("title"));

        // The seed's Samsung and the 13 Pixels are in Junagadh; an ad row lands at random.
        for (int launch = 1; ; launch++) {
            // The ad row's position is random, so the list is launched again until one gets an ad,
            // failing after 15 tries.
            assertTrue("no ad row in 15 launches", launch <= 15);
            ProductActivity list = launch(ProductActivity.class, products);
            assertEquals("Android phones", text(list, R.id.header_text));
            RecyclerView rows = list.findViewById(R.id.recycler_product);
            waitFor(() -> rows.getAdapter() != null);
            int productRows = 0, ad = -1;
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                // Rows of view type 2 are counted as products; any other type is taken as the ad
                // row, keeping the last one seen.
                if (rows.getAdapter().getItemViewType(i) == 2) {
                    productRows++;
                } else {
                    ad = i;
                }
            }
            // 13 Pixels plus the seed's Samsung make 14; the Rajkot Pixel would make 15.
            assertEquals(14, productRows);
            // With no ad row in this launch the loop opens the list again.
            if (ad >= 0) {
                // The list's loading dialog: binding the banner shows it again until its ads answer.
                Dialog loading = ShadowDialog.getLatestDialog();
                // Binding the banner through row() is what sends its ads request and shows the
                // loading dialog captured above.
                View banner = row(rows, ad);
                banner.performClick();
                assertNull("a tap before its ads answer opens nothing", shadowOf(list).getNextStartedActivity());
                waitFor(() -> !loading.isShowing());
                banner.performClick();
                assertEquals("http://mobiles.example/sale", shadowOf(list).getNextStartedActivity().getDataString());

                // Scrolled back to, then away and recycled (no rows cached, as after a long fling)
                // while the server holds its ads: their answer is kept for this banner.
                rows.setItemViewCacheSize(0);
                // The banner is bound at ad and then scrolled off to 0 with no cached rows, so its
                // holder is recycled, all while this test holds the server object's lock.
                synchronized (server) {
                    for (int position : new int[] {0, ad, 0}) {
                        row(rows, position);
                    }
                }
                // After the lock is released, settle gives the held ads answer time to arrive for
                // the recycled banner.
                settle();
                View again = row(rows, ad);
                waitFor(() -> !loading.isShowing());
                again.performClick();
                // Rebinding the banner still opens the same ad, so the late answer was kept and
                // not dropped when its holder was recycled.
                assertEquals("http://mobiles.example/sale", shadowOf(list).getNextStartedActivity().getDataString());
                return;
            }
        }
    }

    @Test
    public void searchListsTheCitysMatchesAndShowsNoDataForNoneAndAsksNothingOffline() throws IOException {
        // This sofa is in city 102, so searching sofa still yields only the seed's sofa in
        // Junagadh.
        call("save_user_product", "user_id", register("Meena", "9800000041"), "pname", "Leather sofa", "price", "9000",
                "category", "3", "description", "Brown", "city", "102");
        SearchActivity search = search("sofa");
        RecyclerView results = search.findViewById(R.id.recycler_product);
        View noData = search.findViewById(R.id.layout_no_data);
        waitFor(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getItemCount());
        View row = row(results, 0);
        assertEquals("Three seater sofa", text(row, R.id.text_title));
        assertEquals("Junagadh", text(row, R.id.text_city));
        assertEquals("\u20b9. 7500", text(row, R.id.text_price));

        EditText box = search.findViewById(R.id.textSearch);
        box.setText("piano");
        // The keyboard's search action searches too; with no match the no-data layout shows and
        // the list hides.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.getVisibility());

        // Offline, neither the icon nor the keyboard asks: an answer would show the sofa again.
        offline();
        box.setText("sofa");
        search.findViewById(R.id.search_img).performClick();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // If either the icon or the keyboard action had sent a request, its sofa answer would show
        // the list within this wait.
        settle();
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void aSearchMetByAServerErrorKeepsTheShownResultsWorking() {
        SearchActivity search = search("sofa");
        RecyclerView results = search.findViewById(R.id.recycler_product);
        waitFor(() -> results.getAdapter() != null);
        // The row is taken before the failing search so it can be tapped afterwards.
        View sofa = row(results, 0);
        // The server answers the next search with an error status and no body.
        System.setProperty("api.base.url", server.baseUrl().replace("app/Service", "files"));
        search.findViewById(R.id.search_img).performClick();
        settle();
        // The old row still opens the detail screen with its product as the data extra after the
        // failed search.
        sofa.performClick();
        ProductResponse.Product shown = (ProductResponse.Product) started(search, ProductDetailActivity.class).getSerializableExtra("data");
        assertEquals("Three seater sofa", shown.getProduct_name());
    }

    @Test
    public void aListedProductShowsItsDetailsPagesAndTheMobileOnlyIfTheSellerShowsIt() throws IOException {
        // Index 1 marks the second photo as featured; the product also gets a video.
        String id = addProductWithMedia(register("Nisha", "9800000051"), "Canon camera", "3", 1);
        String hidden = register("Raj", "9800000052");
        // Flag 0 makes this seller hide the mobile number shown on the detail screen.
        call("edit_privacy_flag", "user_id", hidden, "flag", "0");
        addProduct(hidden, "Nikon camera", "3");
        SearchActivity search = search("camera");
        RecyclerView results = search.findViewById(R.id.recycler_product);
        waitFor(() -> results.getAdapter() != null);
        assertEquals(2, results.getAdapter().getItemCount());

        // Nikon was added later and is listed first, so row 1 is the Canon.
        row(results, 1).performClick();
        ProductDetailActivity canon = launch(ProductDetailActivity.class, started(search, ProductDetailActivity.class));
        // The price reads the rs string resource, a space, then the price.
        assertEquals(canon.getString(R.string.rs) + " 500", text(canon, R.id.text_price));
        assertEquals("Canon camera", text(canon, R.id.text_title));
        assertEquals("Junagadh", text(canon, R.id.text_city));
        // The date shown is the one the server stored for the product.
        assertEquals(server.product(id).date, text(canon, R.id.text_date));
        assertEquals("Canon camera in good condition", text(canon, R.id.textDescription));
        assertEquals("Nisha Patel", text(canon, R.id.user_name));
        assertEquals("9800000051", text(canon, R.id.user_mobile));
        assertEquals(View.VISIBLE, canon.findViewById(R.id.user_mobile).getVisibility());
        ViewPager pager = canon.findViewById(R.id.imageViewPager);
        // Three pages: the two photos and the video, whose page alone shows the play icon.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, page(pager, 1).findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page(pager, 2).findViewById(R.id.play).getVisibility());

        row(results, 0).performClick();
        ProductDetailActivity nikon = launch(ProductDetailActivity.class, started(search, ProductDetailActivity.class));
        assertEquals("Raj Patel", text(nikon, R.id.user_name));
        // Hidden by the seller's privacy flag, the mobile view is gone, not just empty.
        assertEquals(View.GONE, nikon.findViewById(R.id.user_mobile).getVisibility());
    }

    @Test
    public void aSharedLinkLoadsTheProductAndIsSharedAgainAndAnUnknownOneCloses() throws IOException {
        Intent link = link("3");
        // The view intent for this link resolves to the detail screen through the package manager,
        // as a tapped link would on a device.
        assertEquals(ProductDetailActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ProductDetailActivity detail = launch(ProductDetailActivity.class, link);
        // A linked product is fetched after launch, so the test waits for its title before reading
        // other fields.
        waitFor(() -> text(detail, R.id.text_title).equals("Maruti Swift 2015"));
        assertEquals(detail.getString(R.string.rs) + " 320000", text(detail, R.id.text_price));
        assertEquals("06-03-2021", text(detail, R.id.text_date));
        assertEquals("Ravi Shah", text(detail, R.id.user_name));
        assertEquals("9123456780", text(detail, R.id.user_mobile));

        detail.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share starts a chooser wrapping a send intent whose text is the same link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link.getDataString(), send.getStringExtra(Intent.EXTRA_TEXT));

        // Signed in from there, the chat opens with the linked product's seller.
        signIn("Asha", "9800000061");
        detail.findViewById(R.id.layout_chat).performClick();
        // Confirms the dialog the chat tap opens; the detail screen then finishes and starts the
        // chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        Intent chat = started(detail, ChatActivity.class);
        assertEquals("3", chat.getStringExtra("product_id"));
        assertEquals("1", chat.getStringExtra("id"));

        // An id the server does not know makes the detail screen finish itself.
        ProductDetailActivity unknown = launch(ProductDetailActivity.class, link("999"));
        waitFor(unknown::isFinishing);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDetailPagerOpensFullScreenImagesAndItsVideoPagePlaysTheVideo() throws IOException {
        ProductDetailActivity detail = launch(ProductDetailActivity.class,
                link(addProductWithMedia(register("Om", "9800000071"), "GoPro camera", "3", 1)));
        ViewPager pager = detail.findViewById(R.id.imageViewPager);
        // The pager adapter appears only after the linked product loads.
        waitFor(() -> pager.getAdapter() != null);
        page(pager, 0).findViewById(R.id.imageView).performClick();
        Intent images = started(detail, FullScreenImageActivity.class);
        // The full-screen screen gets every page as a serialized list in the data extra.
        List<ProductResponse.Product.ProductImage> pages = (List<ProductResponse.Product.ProductImage>) images.getSerializableExtra("data");
        assertEquals(3, pages.size());
        // Page 1 carries flag 1 because featured index 1 was passed when uploading.
        assertEquals("1", pages.get(1).getFlag());
        assertTrue(pages.get(2).isVideoImage());

        FullScreenImageActivity full = launch(FullScreenImageActivity.class, images);
        ViewPager fullPager = full.findViewById(R.id.viewPager);
        assertEquals(3, fullPager.getAdapter().getCount());
        View videoPage = page(fullPager, 2);
        assertEquals(View.VISIBLE, videoPage.findViewById(R.id.play).getVisibility());
        videoPage.findViewById(R.id.imageView).performClick();
        Intent play = started(full, VideoPlayActivity.class);
        String video = play.getStringExtra("video");
        // The video extra is a URL that serves back the uploaded bytes.
        try (InputStream in = new URL(video).openStream()) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }

        VideoPlayActivity player = launch(VideoPlayActivity.class, play);
        ShadowVideoView shadow = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(video, shadow.getVideoPath());
        // The player sets that path on its video view and starts it on launch.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    private MainActivity home() {
        // setup runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = main.findViewById(R.id.category_recycler);
        // Waiting for the categories means the home screen has its data before any tap.
        waitFor(() -> categories.getAdapter() != null);
        return main;
    }

    /** Opens search from the home screen, types the keyword and taps the search icon. */
    private SearchActivity search(String keyword) {
        MainActivity main = home();
        main.findViewById(R.id.layout_search).performClick();
        SearchActivity search = launch(SearchActivity.class, started(main, SearchActivity.class));
        ((EditText) search.findViewById(R.id.textSearch)).setText(keyword);
        // The icon tap sends the search; callers wait for the results adapter.
        search.findViewById(R.id.search_img).performClick();
        return search;
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup creates, starts and resumes the activity with the given intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the screen started, as a device delivers it: its extras through a Parcel. */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if the next started activity is not of the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel reads from its end.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // The intent has been rebuilt from the parcel, so the parcel can go back to the pool.
        parcel.recycle();
        return delivered;
    }

    /**
     * A shared product link as a view intent; only the product_id value changes between calls.
     */
    private static Intent link(String productId) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://service.example/MYM/Service/get_product_detail?product_id=" + productId));
    }

    /** Scrolls the list to the row, lays it out in the place the window gave it and returns the row's view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Measuring with the list's current size exactly, then laying out in place, makes the list
        // create and bind holders for the rows now in view.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The lookup gives null for a position not laid out, so this line throws for a row outside
        // the list's view.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View page(ViewPager pager, int position) {
        // instantiateItem creates and adds the page; the cast holds only while the adapter returns
        // page views.
        return (View) pager.getAdapter().instantiateItem(pager, position);
    }

    private void advertise(String userId, String type, String category, String url) throws IOException {
        // advertise_id 0 with a start before and an end long after the tests run, so the ad counts
        // as running.
        call("save_user_advertise", "user_id", userId, "advertise_id", "0", "type", type, "category", category,
                "url", url, "start_date", "1-1-2020", "end_date", "31-12-2099");
    }
}
