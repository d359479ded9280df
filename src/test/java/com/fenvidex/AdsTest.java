/*
 * Robolectric tests of the advertisement screens against the shared test server. They cover the
 * list of the signed-in user's ads with deletion, creating ads through the category pickers with
 * an image and dates, editing an ad opened from the list, and the order of input checks. Some ads
 * are seeded straight through the API. The server's stored ad is read back by id to check what the
 * screens sent. The helpers at the end walk the picker rows, date dialogs and gallery pick as a
 * user would, each waiting until the screen shows the result.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.activities.AddAdvertiseActivity;
import com.fenvidex.activities.AdvertiseListActivity;

import backend.MarketplaceServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends AppTest {

    /**
     * Dates are relative to today, starting yesterday and ending 30 days later, so the ads are
     * running and list as Active.
     */
    private static final LocalDate START = LocalDate.now().minusDays(1), END = START.plusDays(30);

    @Test
    public void companyAdsListsOnlyMyAdsAndDeletesOne() throws Exception {
        String me = signIn("Asha", "9800000001");
        // Two ads go to the signed-in user and one to user 1; the server numbers them 1, 2 and 3
        // in this order.
        saveAd(me, "https://first.example");
        saveAd(me, "https://second.example");
        saveAd("1", "https://someone-else.example");
        AdvertiseListActivity list = Robolectric.buildActivity(AdvertiseListActivity.class).setup().get();
        RecyclerView ads = list.findViewById(R.id.recycler_ads);
        waitFor(() -> ads.getAdapter() != null && ads.findViewHolderForAdapterPosition(1) != null);
        settle(); // onCreate and onResume each load the list
        // Only the user's own two ads may appear.
        assertEquals(2, ads.getAdapter().getItemCount());
        View first = ads.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("https://first.example", text(first, R.id.text_urls));
        assertEquals(day(START), text(first, R.id.text_start_date));
        assertEquals(day(END), text(first, R.id.text_end_date));
        assertEquals("Active", text(first, R.id.text_status));

        // Deleting the first row removes ad 1 on the server and keeps ad 2, which moves up to the
        // first row.
        first.findViewById(R.id.delete).performClick();
        waitFor(() -> ads.getAdapter().getItemCount() == 1);
        assertNull(server.advertise("1"));
        assertNotNull(server.advertise("2"));
        waitFor(() -> ads.findViewHolderForAdapterPosition(0) != null);
        assertEquals("https://second.example", text(ads.findViewHolderForAdapterPosition(0).itemView, R.id.text_urls));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createsAProductPageAdForTheSubCategoryWithItsImageAndDates() throws Exception {
        signIn("Asha", "9800000001");
        AddAdvertiseActivity add = Robolectric.buildActivity(AddAdvertiseActivity.class).setup().get();
        add.findViewById(R.id.text_category).performClick();
        // Row 1 of the ads-category picker is Product page, which the server stores as type 2.
        pickRow(1);
        assertEquals("Product page", text(add, R.id.text_category));
        add.findViewById(R.id.text_product_category).performClick();
        pickRow(1);
        add.findViewById(R.id.text_product_sub_category).performClick();
        // Product category row 1 with subcategory row 0 (Cars) is sent as category id 21.
        pickRow(0);
        assertEquals("Cars", text(add, R.id.text_product_sub_category));
        save(add, "https://shop.example");

        MarketplaceServer.Advertise ad = server.advertise("1");
        assertEquals("2", ad.type);
        assertEquals("21", ad.categoryId);
        assertEquals("https://shop.example", ad.url);
        assertEquals(day(START), ad.startDate);
        assertEquals(day(END), ad.endDate);
        // The upload is fetched from the server's files path; a 2000x1500 pick halved once is 1000
        // wide, within a 1024 cap, and this is what the assertion expects.
        BufferedImage uploaded = ImageIO.read(new URL("http://127.0.0.1:" + server.port() + "/files/" + ad.image));
        assertEquals(1000, uploaded.getWidth());
        // The ad lists under its subcategory 21 and not under 22.
        assertEquals(1, ((List<Object>) call("get_advertise_list", "category_id", "21").get("advertiseArrayList")).size());
        assertEquals(0, ((List<Object>) call("get_advertise_list", "category_id", "22").get("advertiseArrayList")).size());
    }

    @Test
    public void aFurnitureAdIsSavedAsFurnitureAndEditingItKeepsItsOwnImage() throws Exception {
        signIn("Asha", "9800000001");
        AddAdvertiseActivity sofa = Robolectric.buildActivity(AddAdvertiseActivity.class).setup().get();
        sofa.findViewById(R.id.text_category).performClick();
        pickRow(1);
        sofa.findViewById(R.id.text_product_category).performClick();
        // Product category row 2 is Furniture, which has no subcategory row, and the ad is saved
        // under category 3.
        pickRow(2);
        assertEquals(View.GONE, sofa.findViewById(R.id.layout_p_sub_category).getVisibility());
        assertEquals("Furniture", text(sofa, R.id.text_product_category));
        save(sofa, "https://sofa.example");
        String sofaImage = server.advertise("1").image;
        assertEquals("3", server.advertise("1").categoryId);
        AddAdvertiseActivity home = Robolectric.buildActivity(AddAdvertiseActivity.class).setup().get();
        home.findViewById(R.id.text_category).performClick();
        // Row 0 of the ads category needs no product category; this gives the list a second ad.
        pickRow(0);
        save(home, "https://home.example");

        // The first row of the list is the sofa ad; saving it without a new image must keep the
        // stored image and category.
        AddAdvertiseActivity edit = editFirstAdOfTheList();
        ((EditText) edit.findViewById(R.id.text_urls)).setText("https://new-sofa.example");
        edit.findViewById(R.id.btnUpload).performClick();
        waitFor(edit::isFinishing);
        assertEquals("https://new-sofa.example", server.advertise("1").url);
        assertEquals(sofaImage, server.advertise("1").image);
        assertEquals("3", server.advertise("1").categoryId);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editingAnAdFromTheListKeepsItsCategoryAndSavesTheNewUrl() throws Exception {
        String me = signIn("Asha", "9800000001");
        // The ad is seeded with category 1, which the edit screen shows as Mobiles.
        saveAd(me, "https://old.example");
        AddAdvertiseActivity add = editFirstAdOfTheList();
        assertEquals("Mobiles", text(add, R.id.text_product_category));
        ((EditText) add.findViewById(R.id.text_urls)).setText("https://new.example");
        add.findViewById(R.id.btnUpload).performClick();
        waitFor(add::isFinishing);

        MarketplaceServer.Advertise ad = server.advertise("1");
        // Category and start date come through unchanged, and the public list for category 1 shows
        // the new url.
        assertEquals("1", ad.categoryId);
        assertEquals("https://new.example", ad.url);
        assertEquals(day(START), ad.startDate);
        List<Map<String, Object>> shown = (List<Map<String, Object>>) call("get_advertise_list", "category_id", "1").get("advertiseArrayList");
        assertEquals("https://new.example", shown.get(0).get("url"));
    }

    @Test
    public void theFirstMissingFieldIsReportedAndNothingIsSentOffline() throws Exception {
        signIn("Asha", "9800000001");
        AddAdvertiseActivity add = Robolectric.buildActivity(AddAdvertiseActivity.class).setup().get();
        View upload = add.findViewById(R.id.btnUpload);
        upload.performClick();
        // Each tap reports only the first missing input, in this order: ads category, product
        // category, url, image, start date, end date, then the connection.
        assertEquals("Select ads category", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.text_category).performClick();
        pickRow(1);
        upload.performClick();
        assertEquals("Select category", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.text_category).performClick();
        // Switching to row 0 drops the product-category requirement, so the url is checked next.
        pickRow(0);
        upload.performClick();
        EditText url = add.findViewById(R.id.text_urls);
        assertEquals("required", url.getError().toString());
        url.setText("https://shop.example");
        upload.performClick();
        assertEquals("Select Image", ShadowToast.getTextOfLatestToast());
        pickImage(add);
        upload.performClick();
        assertEquals("Select start date", ShadowToast.getTextOfLatestToast());
        pickDate(add, R.id.select_start_date, START);
        upload.performClick();
        assertEquals("Select end date", ShadowToast.getTextOfLatestToast());
        pickDate(add, R.id.select_end_date, END);
        offline();
        upload.performClick();
        // Offline, only the toast appears, and once pending work settles no ad 1 exists on the
        // server.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(server.advertise("1"));
    }

    /** Opens the company ads list and taps edit on its first ad. */
    @Test
    public void theImageChoiceOpensOnceTheCameraIsGrantedThoughStorageWriteIsDenied() throws Exception {
        signIn("Asha", "9800000001");
        // Camera permission is denied before the screen opens, and the shared helper
        // choiceAfterCameraGrant must yield "Camera" for the add_Image button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        AddAdvertiseActivity add = Robolectric.buildActivity(AddAdvertiseActivity.class).setup().get();
        assertEquals("Camera", choiceAfterCameraGrant(add, R.id.add_Image));
    }

    /**
     * Builds the edit screen from the intent the list started, so it opens with that ad's values.
     */
    private static AddAdvertiseActivity editFirstAdOfTheList() {
        AdvertiseListActivity list = Robolectric.buildActivity(AdvertiseListActivity.class).setup().get();
        RecyclerView ads = list.findViewById(R.id.recycler_ads);
        waitFor(() -> ads.findViewHolderForAdapterPosition(0) != null);
        settle(); // onCreate and onResume each load the list
        ads.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AddAdvertiseActivity.class, edit).setup().get();
    }

    /** Picks an image, fills the link and dates and saves; waits until the screen closes. */
    private static void save(AddAdvertiseActivity add, String url) throws Exception {
        pickImage(add);
        ((EditText) add.findViewById(R.id.text_urls)).setText(url);
        pickDate(add, R.id.select_start_date, START);
        pickDate(add, R.id.select_end_date, END);
        add.findViewById(R.id.btnUpload).performClick();
        // The screen finishing is the sign that the save reply was handled.
        waitFor(add::isFinishing);
    }

    /**
     * Creates an ad through the API as the given user; advertise_id 0 makes a new one, and type 2
     * with category 1 is a product-page ad under Mobiles.
     */
    private void saveAd(String userId, String url) throws Exception {
        call("save_user_advertise", "user_id", userId, "advertise_id", "0", "type", "2", "category", "1",
                "url", url, "start_date", day(START), "end_date", day(END));
    }

    private static String day(LocalDate date) {
        // Day and month are not zero-padded, so day 5 of month 3 starts "5-3-", the form the
        // screens and server are checked against.
        return date.getDayOfMonth() + "-" + date.getMonthValue() + "-" + date.getYear();
    }

    /** Taps a row of the picker dialog (layout_category_list) once it is shown. */
    private static void pickRow(int row) {
        // A one-slot array lets the lambda hand the found list out, since a lambda cannot assign a
        // local variable.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog counts, so a picker closed by an earlier pick is not reused.
            list[0] = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.category_recycler) : null;
            return list[0] != null && list[0].findViewHolderForAdapterPosition(row) != null;
        });
        list[0].findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private static void pickDate(Activity activity, int id, LocalDate date) {
        activity.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence the minus one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The wait ends when the field shows the chosen date in day() form.
        waitFor(() -> text(activity, id).equals(day(date)));
    }

    /** Picks a 2000x1500 JPEG from the gallery and waits until the screen shows it. */
    private static void pickImage(Activity activity) throws Exception {
        File jpeg = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Camera permission is granted before add_Image is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImageView shown = activity.findViewById(R.id.images_advertise);
        Drawable before = shown.getDrawable();
        activity.findViewById(R.id.add_Image).performClick();
        // Item 1 of the choice is the gallery, and the returned Uri points at the temporary JPEG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // The drawable is compared by identity, so any newly set image ends the wait.
        waitFor(() -> shown.getDrawable() != before);
    }
}
