/*
 * Covers posting and editing products under Robolectric: AddProductActivity's validation order and
 * upload, adding photos and videos from gallery or camera, MyAdsActivity's list, delete and edit
 * link, and EditProductActivity loading and saving fields and media. Tests fill screens through
 * picker dialogs (pick), text fields (describe) and activity results handed back through shadows
 * (addFromGallery, addFromCamera), then compare the server's Product record. upload taps the
 * button and returns the toast it raised, which is how validation messages are checked. The camera
 * permission is granted before each test; one test denies it first.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.activities.AddProductActivity;
import com.fenvidex.activities.EditProductActivity;
import com.fenvidex.activities.MyAdsActivity;

import backend.MarketplaceServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PostTest extends AppTest {

    /**
     * The Robolectric application, used for permissions, the content resolver, and files the tests
     * write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowCamera() {
        // Granting the camera up front keeps the permission step out of tests that use the camera
        // option.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void postsAProductWithCategoryCityFeaturedPhotoAndVideo() throws Exception {
        String me = signIn("Asha", "9800000001");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        add.findViewById(R.id.text_product_category).performClick();
        // Mobiles has sub-categories, so choosing it reveals the sub-category row.
        pick(R.id.category_recycler, "Mobiles");
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_p_sub_category).getVisibility());
        add.findViewById(R.id.text_product_sub_category).performClick();
        // The sub-category decides the saved category: "Android phones" is stored as "11".
        pick(R.id.category_recycler, "Android phones");
        add.findViewById(R.id.text_city).performClick();
        pick(R.id.city_recycler, "Rajkot");
        describe(add, "Redmi Note 9", "Like new", "8000");
        RecyclerView photos = add.findViewById(R.id.images_recycler);
        addFromGallery(add, R.id.add_Image, Uri.fromFile(jpeg("one.jpg")));
        // Each photo is added asynchronously; waiting for the row count keeps the second pick
        // after the first.
        waitFor(() -> photos.getChildCount() == 1);
        addFromGallery(add, R.id.add_Image, Uri.fromFile(jpeg("two.jpg")));
        waitFor(() -> photos.getChildCount() == 2);
        // Ticking the second photo's checkbox makes it the default, stored as flag "1" while the
        // other gets "0".
        photos.getChildAt(1).findViewById(R.id.checkbox).performClick();
        Uri clip = Uri.parse("content://com.example.gallery/video/7");
        // Registers a few bytes behind the content Uri so the app can read the picked video.
        shadowOf(app.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[] {0, 0, 0, 24}));
        addFromGallery(add, R.id.add_video, clip);
        assertEquals(View.VISIBLE, add.findViewById(R.id.videoViewLayout).getVisibility());
        // The stand-in media framework needs to be told what the picked video holds.
        String video = ((TextView) add.findViewById(R.id.videoString)).getText().toString();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
        ShadowMediaMetadataRetriever.addFrame(video, 1000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        add.findViewById(R.id.btnUpload).performClick();
        waitFor(add::isFinishing);
        // The user's only product is the one just posted.
        MarketplaceServer.Product p = server.product(productIds(me).get(0));
        assertEquals("Redmi Note 9", p.name);
        assertEquals("Like new", p.description);
        assertEquals("8000", p.price);
        assertEquals("11", p.categoryId);
        assertEquals("102", p.cityId);
        assertEquals(2, p.images.size());
        assertEquals("0", p.images.get(0).flag);
        assertEquals("1", p.images.get(1).flag);
        assertNotEquals("", p.video);
        assertNotEquals("", p.thumb);
    }

    /**
     * Only a video is added and no metadata is registered for it, so no frame can be read.
     */
    @Test
    public void postsAVideoWithoutPhotosEvenWhenNoFrameCanBeRead() throws Exception {
        String me = signIn("Asha", "9800000001");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        add.findViewById(R.id.text_product_category).performClick();
        pick(R.id.category_recycler, "Furniture");
        add.findViewById(R.id.text_city).performClick();
        pick(R.id.city_recycler, "Rajkot");
        describe(add, "Old sofa", "Three seats", "3000");
        Uri clip = Uri.parse("content://com.example.gallery/video/8");
        shadowOf(app.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[] {0, 0, 0, 24}));
        addFromGallery(add, R.id.add_video, clip);
        add.findViewById(R.id.btnUpload).performClick();
        waitFor(add::isFinishing);
        MarketplaceServer.Product p = server.product(productIds(me).get(0));
        assertEquals("3", p.categoryId);
        assertTrue(p.images.isEmpty());
        assertNotEquals("", p.video);
        // The product is still saved with its video, but with an empty thumbnail.
        assertEquals("", p.thumb);
    }

    @Test
    public void afterTheCameraGrantTheAskedPickerOpensThoughStorageWriteIsDenied() throws Exception {
        String me = signIn("Asha", "9800000001");
        // The camera starts denied, so each add button has to go through the permission step on
        // both screens.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        // The expected labels show the video button ends on its record option and the photo button
        // on its camera option.
        assertEquals("Record From Camera", choiceAfterCameraGrant(add, R.id.add_video));
        assertEquals("Camera", choiceAfterCameraGrant(add, R.id.add_Image));
        EditProductActivity edit = editScreen(addProduct(me, "Old sofa", "3"));
        assertEquals("Record From Camera", choiceAfterCameraGrant(edit, R.id.add_video));
        assertEquals("Camera", choiceAfterCameraGrant(edit, R.id.add_Image));
    }

    @Test
    public void galleryPicksWithoutAFileAddNothingAndOldAndroidIsOfferedVideos() throws Exception {
        String me = signIn("Asha", "9800000001");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        EditProductActivity edit = editScreen(addProduct(me, "Old sofa", "3"));
        // Waits for the edit screen to load, so its photo count is settled before it is compared.
        waitFor(() -> text(edit, R.id.text_product_title).equals("Old sofa"));
        for (Activity screen : new Activity[] {add, edit}) {
            RecyclerView photos = screen.findViewById(R.id.images_recycler);
            int shown = photos.getChildCount();
            screen.findViewById(R.id.add_Image).performClick();
            // Item 1 of the chooser dialog is the gallery option.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
            Uri unreadable = Uri.parse("gallery:photo-9");
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(unreadable, () -> {
                throw new SecurityException("not shared with this app");
            });
            Intent picked = new Intent();
            // The pick comes back as ClipData holding a Uri whose stream throws, so it yields no
            // readable file.
            picked.setClipData(ClipData.newRawUri("", unreadable));
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, picked);
            settle();
            // An unreadable pick adds no photo row.
            assertEquals(shown, photos.getChildCount());

            screen.findViewById(R.id.add_video).performClick();
            // SDK_INT is lowered to 22 only around the click that builds the video picker intent;
            // the finally block restores 35 even if the click throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            try {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            }
            Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
            // On that level the picker is a chooser wrapping an intent aimed at the external video
            // store.
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        }
    }

    @Test
    public void postingStopsAtTheFirstMissingFieldAndSendsNothingOffline() throws Exception {
        String me = signIn("Asha", "9800000001");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        EditText title = add.findViewById(R.id.text_product_title);
        EditText price = add.findViewById(R.id.text_product_price);
        // Validation runs in a fixed order and stops at the first failure: category, sub-category,
        // title, price, city, media, default photo, then the connection.
        assertEquals("Select category", upload(add));
        add.findViewById(R.id.text_product_category).performClick();
        pick(R.id.category_recycler, "Mobiles");
        assertEquals("Select sub category", upload(add));
        // A category without sub-categories is itself the product's category.
        add.findViewById(R.id.text_product_category).performClick();
        pick(R.id.category_recycler, "Furniture");
        // A missing title raises no toast but an error on the field, and the price is not yet
        // flagged.
        assertNull(upload(add));
        assertEquals("required", title.getError());
        assertNull(price.getError());
        title.setText("iPhone 7");
        ((EditText) add.findViewById(R.id.text_product_desc)).setText("Works well");
        // With a title and description present, the price is the next field flagged.
        assertNull(upload(add));
        assertEquals("required", price.getError());
        price.setText("6000");
        assertEquals("Select city", upload(add));
        add.findViewById(R.id.text_city).performClick();
        pick(R.id.city_recycler, "Junagadh");
        assertEquals("minimum one image require or video", upload(add));
        RecyclerView photos = add.findViewById(R.id.images_recycler);
        addFromGallery(add, R.id.add_Image, Uri.fromFile(jpeg("one.jpg")));
        waitFor(() -> photos.getChildCount() == 1);
        assertEquals("Please select default image", upload(add));
        photos.getChildAt(0).findViewById(R.id.checkbox).performClick();
        offline();
        // Offline, the last step shows the no-internet toast.
        assertEquals(app.getString(R.string.no_internet_connection), upload(add));
        settle();
        // Nothing reaches the server and the screen stays open for another try.
        assertTrue(productIds(me).isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void myAdsListsOwnProductsDeletesOneAndOpensTheEditor() throws Exception {
        String me = signIn("Asha", "9800000001");
        ActivityController<MyAdsActivity> controller = Robolectric.buildActivity(MyAdsActivity.class).setup();
        MyAdsActivity ads = controller.get();
        View noData = ads.findViewById(R.id.layout_no_data);
        // With no products the empty-state view shows.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        String sofa = addProduct(me, "Old sofa", "3");
        String phone = addProduct(me, "Old phone", "11");
        // Pausing and resuming makes the screen load the list again, now holding the two new
        // products.
        controller.pause().resume();
        RecyclerView list = ads.findViewById(R.id.recycler_ads);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, noData.getVisibility());
        // The product added last is listed first.
        assertEquals("Old phone", ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
        // Deleting a row removes that product on the server and from the list, leaving the other.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertNull(server.product(phone));
        assertNotNull(server.product(sofa));
        assertEquals("Old sofa", ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        Intent next = shadowOf(ads).getNextStartedActivity();
        assertEquals(EditProductActivity.class.getName(), next.getComponent().getClassName());
        // The edit button opens the editor with the product id as the "id" extra.
        assertEquals(sofa, next.getStringExtra("id"));
    }

    @Test
    public void editLoadsTheProductAndSavesFieldsPhotosAndVideo() throws Exception {
        String me = signIn("Asha", "9800000001");
        String id = addProductWithMedia(me, "Old phone", "11", 0);
        String kept = server.product(id).images.get(0).id;
        String removed = server.product(id).images.get(1).id;
        EditProductActivity edit = editScreen(id);
        EditText title = edit.findViewById(R.id.text_product_title);
        EditText price = edit.findViewById(R.id.text_product_price);
        RecyclerView photos = edit.findViewById(R.id.images_recycler);
        // Waits for both the fields and the two photos of the loaded product before reading them.
        waitFor(() -> title.getText().toString().equals("Old phone") && photos.getChildCount() == 2);
        // Category "11" loads as Mobiles with sub-category Android phones.
        assertEquals("Mobiles", text(edit, R.id.text_product_category));
        assertEquals("Android phones", text(edit, R.id.text_product_sub_category));
        assertEquals("Old phone in good condition", text(edit, R.id.text_product_desc));
        assertEquals("500", price.getText().toString());
        assertEquals("Junagadh", text(edit, R.id.text_city));
        View video = edit.findViewById(R.id.videoViewLayout);
        assertEquals(View.VISIBLE, video.getVisibility());

        title.setText("Redmi phone");
        price.setText("450");
        edit.findViewById(R.id.text_product_sub_category).performClick();
        // Changing only the sub-category to iPhones saves category "12".
        pick(R.id.category_recycler, "iPhones");
        edit.findViewById(R.id.text_city).performClick();
        pick(R.id.city_recycler, "Surat");
        // Removing a photo on the edit screen deletes it on the server right away, before upload.
        photos.getChildAt(1).findViewById(R.id.image_product_remove).performClick();
        waitFor(() -> photos.getChildCount() == 1);
        assertEquals(1, server.product(id).images.size());
        // Removing the video also clears it on the server right away.
        edit.findViewById(R.id.removeVideo).performClick();
        waitFor(() -> video.getVisibility() == View.GONE);
        assertEquals("", server.product(id).video);
        addFromCamera(edit);
        waitFor(() -> photos.getChildCount() == 2);
        // The new camera photo becomes the default.
        photos.getChildAt(1).findViewById(R.id.checkbox).performClick();
        edit.findViewById(R.id.btnUpload).performClick();
        waitFor(edit::isFinishing);

        MarketplaceServer.Product p = server.product(id);
        assertEquals("Redmi phone", p.name);
        assertEquals("450", p.price);
        assertEquals("12", p.categoryId);
        assertEquals("104", p.cityId);
        assertEquals(2, p.images.size());
        // The kept photo keeps its id and becomes non-default, the new photo has a fresh id and
        // the default flag, and the video stays removed.
        assertEquals(kept, p.images.get(0).id);
        assertEquals("0", p.images.get(0).flag);
        assertNotEquals(removed, p.images.get(1).id);
        assertEquals("1", p.images.get(1).flag);
        assertEquals("", p.video);
    }

    @Test
    public void editMovesAProductIntoACategoryWithoutSubCategories() throws Exception {
        String me = signIn("Asha", "9800000001");
        String id = addProductWithMedia(me, "Old car", "21", 0);
        EditProductActivity edit = editScreen(id);
        waitFor(() -> text(edit, R.id.text_product_title).equals("Old car"));
        // Choosing Mobiles first shows the sub-category row; Furniture must then hide it.
        edit.findViewById(R.id.text_product_category).performClick();
        pick(R.id.category_recycler, "Mobiles");
        edit.findViewById(R.id.text_product_category).performClick();
        pick(R.id.category_recycler, "Furniture");
        assertEquals(View.GONE, edit.findViewById(R.id.layout_p_sub_category).getVisibility());
        assertEquals("Furniture", text(edit, R.id.text_product_category));
        edit.findViewById(R.id.btnUpload).performClick();
        waitFor(edit::isFinishing);
        // The product is saved under Furniture's own id, "3".
        assertEquals("3", server.product(id).categoryId);
    }

    @Test
    public void editAsksForAPhotoOrVideoAndForADefaultPhotoOnlyWithoutANewVideo() throws Exception {
        String me = signIn("Asha", "9800000001");
        EditProductActivity edit = editScreen(addProductWithMedia(me, "Old phone", "11", 0));
        RecyclerView photos = edit.findViewById(R.id.images_recycler);
        View video = edit.findViewById(R.id.videoViewLayout);
        waitFor(() -> photos.getChildCount() == 2 && video.getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.removeVideo).performClick();
        waitFor(() -> video.getVisibility() == View.GONE);
        photos.getChildAt(1).findViewById(R.id.image_product_remove).performClick();
        waitFor(() -> photos.getChildCount() == 1);
        photos.getChildAt(0).findViewById(R.id.image_product_remove).performClick();
        waitFor(() -> photos.getChildCount() == 0);
        // With no photo and no video left, upload asks for one of them.
        assertEquals("minimum one image require or video", upload(edit));

        String sofa = addProduct(me, "Old sofa", "3");
        EditProductActivity other = editScreen(sofa);
        waitFor(() -> text(other, R.id.text_product_title).equals("Old sofa"));
        RecyclerView sofaPhotos = other.findViewById(R.id.images_recycler);
        addFromGallery(other, R.id.add_Image, Uri.fromFile(jpeg("one.jpg")));
        waitFor(() -> sofaPhotos.getChildCount() == 1);
        // A single photo without a tick is refused for lack of a default.
        assertEquals("Please select default image", upload(other));
        // With a new video, here one with no readable frame, no default photo is asked for.
        Uri clip = Uri.parse("content://com.example.gallery/video/8");
        shadowOf(app.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[] {0, 0, 0, 24}));
        addFromGallery(other, R.id.add_video, clip);
        // Once a new video is attached, the same unticked photo is accepted and the video is
        // saved.
        other.findViewById(R.id.btnUpload).performClick();
        waitFor(other::isFinishing);
        assertNotEquals("", server.product(sofa).video);
    }

    private EditProductActivity editScreen(String productId) {
        // The editor takes the product id as its "id" extra.
        return Robolectric.buildActivity(EditProductActivity.class, new Intent(app, EditProductActivity.class).putExtra("id", productId)).setup().get();
    }

    private static void describe(Activity screen, String title, String description, String price) {
        ((EditText) screen.findViewById(R.id.text_product_title)).setText(title);
        ((EditText) screen.findViewById(R.id.text_product_desc)).setText(description);
        ((EditText) screen.findViewById(R.id.text_product_price)).setText(price);
    }

    /** Taps the row titled text in the picker dialog that the app opens next. */
    private static void pick(int recyclerId, String text) {
        // The picker fills its list after the dialog shows, so this waits for a showing dialog
        // whose list has rows.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(recyclerId) != null
                    && ((RecyclerView) d.findViewById(recyclerId)).getChildCount() > 0;
        });
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(recyclerId);
        // Rows are TextViews; only laid-out rows are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        // Fails the test naming the option when no row matches.
        throw new AssertionError(text + " is not offered");
    }

    /** Taps upload and returns the toast it shows, or null. */
    private static String upload(Activity activity) {
        // Resetting first keeps a toast from an earlier tap from being returned.
        ShadowToast.reset();
        activity.findViewById(R.id.btnUpload).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the add button, chooses the gallery and hands the file back as the picked item. */
    private static void addFromGallery(Activity activity, int button, Uri picked) {
        activity.findViewById(button).performClick();
        // Item 1 of the chooser dialog is the gallery option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked Uri is returned as the result's data, as a single pick does.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Takes a photo with a camera app that writes a JPEG where the app asks it to. */
    private void addFromCamera(Activity activity) throws IOException {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a handler for the capture intent so the app finds a camera to launch.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.add_Image).performClick();
        // Item 0 of the chooser dialog is the camera option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app names the output file through EXTRA_OUTPUT; a 40x30 JPEG is written under that
        // name in the external Pictures folder.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // The result carries no data, since the photo already sits at the output location.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    /**
     * Writes a 40x30 RGB JPEG into the cache folder for use as a gallery pick.
     */
    private File jpeg(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
