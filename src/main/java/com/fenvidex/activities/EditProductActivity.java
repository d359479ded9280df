/*
 * Loads an existing product by the intent's "id" extra, fills an edit form with its fields, images
 * and video, and posts the edited form back as one multipart update. The static imageList is the
 * shared state: getProductDetails replaces it with server images marked as URLs, the compress
 * tasks append compressed local files, the image adapter reads, removes and flags its entries, and
 * Update walks it to build parallel lists of file parts, default flags and ids. The city, category
 * and sub-category pickers each fetch a list, show it in a dialog and store the chosen id in a
 * field that Update later sends. New photos and videos arrive through permission requests and
 * onActivityResult, and videoPath set there decides whether Update insists on a default image.
 */
package com.fenvidex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.CategoryResponse;
import com.fenvidex.model.CityResponse;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.ImageCompressor;
import com.fenvidex.utilities.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Expects an "id" string extra naming the product; it is read both when loading details and when
 * building the update. onCreate runs init before any listener is wired, because every handler
 * below reads the views init looks up.
 */
public class EditProductActivity extends AppCompatActivity {



    /**
     * Static so the static compress tasks and the static image adapter can reach it without an
     * activity reference; it therefore outlives any single screen, which is why init clears it
     * before anything can be added. Entries with isUrl true came from the server, and the rest are
     * local file paths.
     */
    private static ArrayList<ProductResponse.Product.ProductImage> imageList = new ArrayList<>();
    ImageView add_Image;
    LinearLayout layout_no_internet, layout_category, layout_city, layout_p_sub_category;
    ImageView back;
    /**
     * cat_id is the parent id sent to getSubCategories, selected_cat_id is what Update sends as
     * "category", and text_city_id is what it sends as "city". All stay null until the product
     * loads or the user picks a value.
     */
    String cat_id, sub_cat_id, text_city_id, selected_cat_id;
    TextView btnUpdate;
    EditText text_city, text_product_title, text_product_price,
            text_product_category,
            text_product_sub_category, text_product_desc;
    RecyclerView images_recycler;
    Dialog cityDialog, categoryDialog, subCategoryDialog;
    CityAdapter cityAdapter;
    SubCategoryAdapter subCategoryAdapter;
    CategoryAdapter categoryAdapter;
    /**
     * Holds the full city list from the most recent fetch, so a search can start again from every
     * city instead of from the last filtered result.
     */
    ArrayList<CityResponse.City> temp;
    /**
     * The list CityAdapter shows and reads on click; filter replaces it with a narrowed copy while
     * temp keeps the full list.
     */
    private ArrayList<CityResponse.City> cityList;
    LoadingDialog loadingDialog;
    /**
     * These two codes and the two video codes below let onActivityResult tell the four pickers
     * apart; permission requests use the separate code 200.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int SELECT_PICTURE = 102;
    /**
     * Set by createImageFile just before the camera opens and read back when REQUEST_TAKE_PHOTO
     * returns, because the camera writes to that file and returns no path of its own.
     */
    private String currentPhotoPath;
    /**
     * Hidden once server images are shown, made visible while a compress task runs and hidden
     * again when it, or the last task of a chain, finishes.
     */
    private ProgressBar progressBar;


    ImageView imageVideo, removeVideo;
    ConstraintLayout videoViewLayout;
    /**
     * Set just before a permission request so onRequestPermissionsResult knows whether to reopen
     * the video dialog or the image dialog after a grant.
     */
    boolean isVideo = false;
    /**
     * Holds the path of a newly recorded or picked local video; null means there is none. Update
     * uploads the file when set and asks for a default image only while it is null; removeVideo
     * sets it back to null.
     */
    String videoPath = null;
    /**
     * Filled by Update from a thumbnail of videoPath; while it stays empty Update sends an empty
     * thumb_file part instead of a file.
     */
    String thumbPath = "";
    ImageView add_video;
    TextView videoString;

    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 201;
    private static final int GALLERY_SELECT_VIDEO_REQUEST_CODE = 202;
    /**
     * Keeps the file URI of the recording target across the camera round trip, since the result
     * handler takes the recorded path from here rather than from the returned intent.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before init, because init finds every view by id in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);
        loadingDialog = new LoadingDialog(this);
        // init must run before the connectivity branch, which touches layout_no_internet, and
        // before the listeners, which use the views it assigns.
        init();

        // Details are fetched only if the device is online at creation; otherwise the no-internet
        // layout shows and nothing here retries the load later.
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getProductDetails();
            layout_no_internet.setVisibility(View.GONE);
        } else {
            layout_no_internet.setVisibility(View.VISIBLE);
        }


        // The row and its text field both open the city picker, so a tap on either reaches
        // getCity; when offline the tap does nothing and shows no message.
        layout_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCity();
                }
            }
        });
        text_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCity();
                }
            }
        });

        // Same pattern for the category picker: row or text field, and only while online.
        layout_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCategory();
                }
            }
        });

        text_product_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCategory();
                }
            }
        });

        // Same pattern for the sub-category picker, which lists children of cat_id.
        layout_p_sub_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getSubCategory();
                }
            }
        });

        text_product_sub_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getSubCategory();
                }
            }
        });


        // isVideo is cleared first so that if a permission dialog is shown, a grant reopens the
        // image picker rather than the video one; the request code 200 is shared with the video
        // button.
        add_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVideo = false;
                // Only the camera permission decides whether to ask; when it is already granted
                // the picker opens at once, whatever the storage permission state.
                if (ActivityCompat.checkSelfPermission(
                        getApplicationContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        EditProductActivity.this.requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                , Manifest.permission.CAMERA}, 200);
                    }
                } else {
                    addImage();
                }
            }
        });


        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in a fixed order and stops at the first failing field, so only
                // one message or field error appears per tap: category, sub-category, title,
                // description, price, city, then media.
                if (text_product_category.getText() != null &&
                        text_product_sub_category.getText() != null &&
                        text_product_title.getText() != null &&
                        text_product_desc.getText() != null &&
                        text_product_price.getText() != null &&
                        text_city.getText() != null) {
                    if (text_product_category.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select category", Toast.LENGTH_LONG).show();
                    } else if (layout_p_sub_category.getVisibility() == View.VISIBLE && text_product_sub_category.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select sub category", Toast.LENGTH_LONG).show();
                    } else if (text_product_title.getText().toString().isEmpty()) {
                        // Text fields get an inline error instead of a toast; the error text
                        // clears when the user edits the field.
                        text_product_title.setError("required");
                    } else if (text_product_desc.getText().toString().isEmpty()) {
                        text_product_desc.setError("required");
                    } else if (text_product_price.getText().toString().isEmpty()) {
                        text_product_price.setError("required");
                    } else if (text_city.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select city", Toast.LENGTH_LONG).show();
                    }else if (videoString.getText().toString().isEmpty() && imageList.size() == 0 ) {
                        Toast.makeText(getApplicationContext(), "minimum one image require or video", Toast.LENGTH_LONG).show();
                    } else {
                        // Each text value becomes its own text/plain part keyed by the form name
                        // the server reads; category and city carry the ids stored by the pickers,
                        // not the text shown in the fields.
                        HashMap<String, RequestBody> map = new HashMap<>();
                        map.put("product_id", RequestBody.create(MediaType.parse("text/plain"), getIntent().getStringExtra("id")));
                        map.put("pname", RequestBody.create(MediaType.parse("text/plain"), text_product_title.getText().toString()));
                        map.put("price", RequestBody.create(MediaType.parse("text/plain"), text_product_price.getText().toString()));
                        map.put("category", RequestBody.create(MediaType.parse("text/plain"), selected_cat_id));
                        map.put("description", RequestBody.create(MediaType.parse("text/plain"), text_product_desc.getText().toString()));
                        map.put("city", RequestBody.create(MediaType.parse("text/plain"), text_city_id));




                        // Connectivity is checked again at submit, since it may have changed since
                        // the screen opened.
                        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                            Update(map);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }




                    }
                }
            }
        });
    }

    /**
     * Builds three lists with exactly one entry per imageList item and in the same order, so the
     * server can pair file part i with flag i and id i. Example: [server image id 7 flagged, local
     * file unflagged] gives image[] parts [empty, file], positions ["1", "0"] and ids ["7", "0"].
     */
    private void Update(HashMap<String, RequestBody> map) {
        ArrayList<MultipartBody.Part> multipartBodyPartArrayList = new ArrayList<>();
        ArrayList<RequestBody> requestBodyImagePositionArrayList = new ArrayList<>();
        ArrayList<RequestBody> requestBodyImageIDArrayList = new ArrayList<>();
        // Counts flagged default images; the count is read only on the branch without a new video.
        int main_image = 0;
        for (int i = 0; i < imageList.size(); i++) {
            if (imageList.get(i).getFlag().equals("1")) {
                main_image++;
            }

            // Local files are uploaded as image parts; server images get an empty placeholder part
            // so every index still lines up with its flag and id.
            if (!imageList.get(i).isUrl()){
                File file = new File(imageList.get(i).getImage());
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
                // The form file name is the full local path string as stored in the list, not just
                // the file's base name.
                MultipartBody.Part body = MultipartBody.Part.createFormData("image[]", imageList.get(i).getImage(), requestFile);
                multipartBodyPartArrayList.add(body);
            }else {
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), "");
                MultipartBody.Part body = MultipartBody.Part.createFormData("image[]", "", requestFile);
                multipartBodyPartArrayList.add(body);
            }


            // The two branches differ only in the position value "1" or "0"; in both the id is the
            // server image id for URL entries and "0" for new local files.
            if (imageList.get(i).getFlag().equals("1")) {
                requestBodyImagePositionArrayList.add(RequestBody.create(MediaType.parse("text/plain"), "1"));
                if (imageList.get(i).isUrl()) {
                    requestBodyImageIDArrayList.add(RequestBody.create(MediaType.parse("text/plain"), imageList.get(i).getImage_id()));
                }else {
                    requestBodyImageIDArrayList.add(RequestBody.create(MediaType.parse("text/plain"), "0"));
                }
            } else {
                requestBodyImagePositionArrayList.add(RequestBody.create(MediaType.parse("text/plain"), "0"));
                if (imageList.get(i).isUrl()) {
                    requestBodyImageIDArrayList.add(RequestBody.create(MediaType.parse("text/plain"), imageList.get(i).getImage_id()));
                }else {
                    requestBodyImageIDArrayList.add(RequestBody.create(MediaType.parse("text/plain"), "0"));
                }
            }
        }


        // For a new local video a MINI_KIND thumbnail is rendered and written to a JPEG through
        // saveBitmap. If rendering returns null, thumbPath keeps whatever it already held, which
        // starts as empty.
        if (videoPath != null && ! videoPath.isEmpty()) {
            Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (bmThumbnail != null) {
                thumbPath = saveBitmap(bmThumbnail);
            }
        }
        // Exactly one thumb_file part goes into the request: the thumbnail file if thumbPath is
        // set, otherwise an empty part with an empty file name, so the call's argument list never
        // changes shape.
        MultipartBody.Part thumbnail = null;

        if (thumbPath !=null && !thumbPath.isEmpty()) {
            File file = new File(thumbPath);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
            thumbnail = MultipartBody.Part.createFormData("thumb_file", file.getName(), requestFile);
        }else {
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), "");
            thumbnail = MultipartBody.Part.createFormData("thumb_file", "", requestFile);
        }

        // The video part follows the same rule: the file typed as video/mp4 when videoPath is set,
        // otherwise an empty video/mp4 part.
        MultipartBody.Part video = null;

        if (videoPath !=null && !videoPath.isEmpty()) {
            File file = new File(videoPath);
            RequestBody requestFile = RequestBody.create(MediaType.parse("video/mp4"), file);
            video = MultipartBody.Part.createFormData("video", file.getName(), requestFile);
        }else
        {
            RequestBody requestFile = RequestBody.create(MediaType.parse("video/mp4"), "");
            video = MultipartBody.Part.createFormData("video", "", requestFile);
        }

        // A flagged default image is required only when videoPath is null and there are images.
        // With a new video the request goes out without checking main_image.
        if (videoPath == null){
            // With no new video, images need one flagged as default unless the list is empty.
            // Example: two images, none flagged, gives main_image 0, shows "Please select default
            // image" and sends nothing.
            if (main_image != 0 || imageList.size() == 0) {
                // The loading dialog is shown before enqueue and hidden in both callbacks, so it
                // never stays up after the call ends.
                loadingDialog.show(getString(R.string.please_wait));
                ApiService apiService = ApiClient.getClient().create(ApiService.class);
                apiService.UpdateProduct(map, multipartBodyPartArrayList, requestBodyImagePositionArrayList, requestBodyImageIDArrayList, video, thumbnail).enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        loadingDialog.hide();
                        // A null body, as Retrofit returns for a non-2xx response, only hides the
                        // dialog and leaves the form open without any message.
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.isSuccess()) {
                                Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                                // The screen closes only when the server reports success; a
                                // failure message keeps the form open with its data for another
                                // try.
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        // Network failures show a generic message and leave the form as it was, so
                        // the user can tap update again.
                        Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        loadingDialog.hide();
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), "Please select default image", Toast.LENGTH_LONG).show();
            }

        }else
        {
            // Same request and handling as above, sent without the default-image check because a
            // new video is attached.
            loadingDialog.show(getString(R.string.please_wait));
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            apiService.UpdateProduct(map, multipartBodyPartArrayList, requestBodyImagePositionArrayList, requestBodyImageIDArrayList, video, thumbnail).enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    loadingDialog.hide();
                    CommonResponse commonResponse = response.body();
                    if (commonResponse != null) {
                        if (commonResponse.isSuccess()) {
                            Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    loadingDialog.hide();
                }
            });
        }

    }

    /**
     * Requires the "id" extra; the result fills every form field and replaces the static image
     * list.
     */
    private void getProductDetails() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getEditProduct(getIntent().getStringExtra("id")).enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                loadingDialog.hide();
                ProductResponse productResponse = response.body();
                // Only the first product of the returned list is read, and nothing is filled in
                // unless the server reports success.
                if (productResponse != null && productResponse.isSuccess()) {
                    // Each server image is marked as a URL before becoming imageList, so the
                    // adapter loads it through Glide and Update sends its id with an empty file
                    // part instead of uploading it.
                    for (int i = 0; i < productResponse.getProductArrayList().get(0).getImageArrayList().size(); i++) {
                        productResponse.getProductArrayList().get(0).getImageArrayList().get(i).setUrl(true);
                    }
                    // Replaces the static list reference rather than adding to the cleared list,
                    // so the adapter created next reads the server images directly.
                    imageList = productResponse.getProductArrayList().get(0).getImageArrayList();
                    // A fresh adapter is set because the adapter has no list of its own and reads
                    // the static imageList on each bind.
                    RecyclerViewImageAdapter recyclerViewImageAdapter = new RecyclerViewImageAdapter(getApplicationContext());
                    images_recycler.setAdapter(recyclerViewImageAdapter);
                    progressBar.setVisibility(View.GONE);


                    // These ids seed the pickers: cat_id, the parent used for the sub-category
                    // list, comes from cat_sub_id, and selected_cat_id starts as the product's
                    // cat_id, so an update with no new picks resends the existing category.
                    cat_id = productResponse.getProductArrayList().get(0).getCat_sub_id();
                    sub_cat_id = productResponse.getProductArrayList().get(0).getCat_id();
                    selected_cat_id = productResponse.getProductArrayList().get(0).getCat_id();


                    // The category field shows cat_sub_name and the sub-category field shows
                    // cat_name, the same pairing used for the ids above.
                    text_product_category.setText(productResponse.getProductArrayList().get(0).getCat_sub_name());
                    text_product_sub_category.setText(productResponse.getProductArrayList().get(0).getCat_name());
                    text_city.setText(productResponse.getProductArrayList().get(0).getCity_name());
                    text_product_title.setText(productResponse.getProductArrayList().get(0).getProduct_name());
                    text_product_desc.setText(productResponse.getProductArrayList().get(0).getDescription());
                    text_product_price.setText(productResponse.getProductArrayList().get(0).getPrice());
                    // The stored city id is preset so an update without a new city pick still
                    // sends the existing city.
                    text_city_id = productResponse.getProductArrayList().get(0).getCity_id();

                    // The video section appears only when a thumbnail URL exists. videoString
                    // receives the server's video value, which satisfies the media check and feeds
                    // VideoPlayActivity, while videoPath stays null so Update still asks for a
                    // default image.
                    if (productResponse.getProductArrayList().get(0).getVideo_thumb() != null && ! productResponse.getProductArrayList().get(0).getVideo_thumb().isEmpty()){
                        videoViewLayout.setVisibility(View.VISIBLE);
                        videoString.setText(productResponse.getProductArrayList().get(0).getVideo());
                        Glide.with(getApplicationContext()).load(productResponse.getProductArrayList().get(0).getVideo_thumb()).error(R.drawable.logo_round).placeholder(R.drawable.placeholder_img).into(imageVideo);
                    }

                    // The remove button is wired only after a successful load, so before that a
                    // tap on it does nothing; the listener captures this response's product id.
                    removeVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeVideo(productResponse.getProductArrayList().get(0).getProduct_id());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    /**
     * Each call fetches the city list again and builds a new dialog, so the list reflects the
     * server at the moment of the tap.
     */
    private void getCity() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getCity().enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                loadingDialog.hide();
                CityResponse cityResponse = response.body();
                // A null body or an empty list shows no dialog; the loading dialog is simply
                // hidden.
                if (cityResponse != null && cityResponse.getCityArrayList() != null && cityResponse.getCityArrayList().size() > 0) {
                    cityDialog = new Dialog(EditProductActivity.this);
                    // This first setLayout is overridden by the params applied below, which end
                    // with full width, wrapped height and a 0.7 dim.
                    cityDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
                    cityDialog.setContentView(R.layout.layout_city_list);
                    cityDialog.setCanceledOnTouchOutside(true);
                    cityDialog.setCancelable(true);
                    if (cityDialog.getWindow() != null) {
                        cityDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        // params is copied from the window before the later setLayout and
                        // setGravity calls and applied last through setAttributes, so the width,
                        // height, dim and flags set on it are what remain.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(cityDialog.getWindow().getAttributes());
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        cityDialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
                        cityDialog.getWindow().setGravity(Gravity.CENTER);
                        params.dimAmount = 0.7f;
                        // Assigning flags rather than or-ing them replaces every copied flag with
                        // dim-behind alone.
                        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        cityDialog.getWindow().setAttributes(params);
                    }
                    cityDialog.show();
                    RecyclerView city_recycler = cityDialog.findViewById(R.id.city_recycler);
                    EditText text_dialog_search = cityDialog.findViewById(R.id.text_dialog_search);
                    text_dialog_search.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {


                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            cityList = temp;
                            filter(s.toString());
                        }
                    });

                    // temp and cityList then point to the same list object; the empty ArrayList
                    // made just before is replaced at once. filter builds a new list each time and
                    // never changes temp.
                    cityList = cityResponse.getCityArrayList();
                    temp = new ArrayList<>();
                    temp = cityList;
                    cityAdapter = new CityAdapter();
                    city_recycler.setAdapter(cityAdapter);
                }
            }

            @Override
            public void onFailure(Call<CityResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Keeps cities whose names contain the typed text, comparing both sides in lower case, so
     * "PUN" matches a name containing "pun"; empty text keeps every city.
     */
    private void filter(String text) {
        ArrayList<CityResponse.City> filterList = new ArrayList<>();
        for (CityResponse.City item : cityList) {
            if (item.getCity_name().toLowerCase().contains(text.toLowerCase())) {
                filterList.add(item);
            }
        }
        // The adapter assigns the result to cityList, which is also what its click handler reads,
        // so a tapped row maps to the filtered entry shown.
        cityAdapter.filterList(filterList);
    }


    /**
     * Fetches the top-level categories; each row's is_sub value later decides whether a
     * sub-category step is needed.
     */
    private void getCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getCategories().enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                if (categoryResponse != null && categoryResponse.getCategoryArrayList() != null && categoryResponse.getCategoryArrayList().size() > 0) {
                    categoryDialog = new Dialog(EditProductActivity.this);
                    categoryDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
                    categoryDialog.setContentView(R.layout.layout_category_list);
                    categoryDialog.setCanceledOnTouchOutside(true);
                    categoryDialog.setCancelable(true);
                    if (categoryDialog.getWindow() != null) {
                        categoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(categoryDialog.getWindow().getAttributes());
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        categoryDialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
                        categoryDialog.getWindow().setGravity(Gravity.CENTER);
                        params.dimAmount = 0.7f;
                        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        categoryDialog.getWindow().setAttributes(params);
                    }
                    categoryDialog.show();
                    RecyclerView categoryRecycler = categoryDialog.findViewById(R.id.category_recycler);
                    // The adapter keeps the fetched list itself, so the dialog and its adapter are
                    // rebuilt on each call.
                    categoryAdapter = new CategoryAdapter(categoryResponse.getCategoryArrayList());
                    categoryRecycler.setAdapter(categoryAdapter);
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }


    /**
     * Lists the children of cat_id, which comes from the loaded product or the most recent
     * category pick.
     */
    private void getSubCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getSubCategories(cat_id).enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                if (categoryResponse != null && categoryResponse.getCategoryArrayList() != null && categoryResponse.getCategoryArrayList().size() > 0) {
                    subCategoryDialog = new Dialog(EditProductActivity.this);
                    subCategoryDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
                    // Reuses the category list layout and its recycler id, so only the adapter
                    // differs from getCategory.
                    subCategoryDialog.setContentView(R.layout.layout_category_list);
                    subCategoryDialog.setCanceledOnTouchOutside(true);
                    subCategoryDialog.setCancelable(true);
                    if (subCategoryDialog.getWindow() != null) {
                        subCategoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(subCategoryDialog.getWindow().getAttributes());
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        subCategoryDialog.getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
                        subCategoryDialog.getWindow().setGravity(Gravity.CENTER);
                        params.dimAmount = 0.7f;
                        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        subCategoryDialog.getWindow().setAttributes(params);
                    }
                    subCategoryDialog.show();
                    RecyclerView categoryRecycler = subCategoryDialog.findViewById(R.id.category_recycler);
                    subCategoryAdapter = new SubCategoryAdapter(categoryResponse.getCategoryArrayList());
                    categoryRecycler.setAdapter(subCategoryAdapter);
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Looks up the views, wires the back and video buttons, and empties the shared image list;
     * onCreate's listeners depend on every field it sets.
     */
    private void init() {
        progressBar = findViewById(R.id.progress_bar);
        layout_no_internet = findViewById(R.id.layout_no_internet);
        back = findViewById(R.id.back);
        images_recycler = findViewById(R.id.images_recycler);
        btnUpdate = findViewById(R.id.btnUpload);
        add_Image = findViewById(R.id.add_Image);
        layout_category = findViewById(R.id.layout_category);
        layout_city = findViewById(R.id.layout_city);
        layout_p_sub_category = findViewById(R.id.layout_p_sub_category);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The list is static, so without this clear, images from an earlier visit to this screen
        // would reappear and be uploaded with this product.
        imageList.clear();
        text_city = findViewById(R.id.text_city);
        text_product_title = findViewById(R.id.text_product_title);
        text_product_desc = findViewById(R.id.text_product_desc);
        text_product_price = findViewById(R.id.text_product_price);
        text_product_category = findViewById(R.id.text_product_category);
        text_product_sub_category = findViewById(R.id.text_product_sub_category);



        imageVideo = findViewById(R.id.imageVideo);
        removeVideo = findViewById(R.id.removeVideo);
        videoViewLayout = findViewById(R.id.videoViewLayout);
        add_video = findViewById(R.id.add_video);
        videoString = findViewById(R.id.videoString);

        imageVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays whatever videoString holds: the server's video value after loading, or a
                // local path after a new pick or recording.
                startActivity(new Intent(getApplicationContext(), VideoPlayActivity.class).putExtra("video", videoString.getText().toString()));
            }
        });

        add_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the camera permission is checked, though storage access is requested along
                // with it. Below API 23 nothing is requested. isVideo tells
                // onRequestPermissionsResult which picker to reopen.
                isVideo = true;
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        EditProductActivity.this.requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                , Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA}, 200);
                    }
                } else {
                    AddVideo();
                }
            }
        });
    }


    /**
     * Deletes the product's video on the server at once, separate from the update request, with no
     * loading dialog and no message on network failure.
     */
    private void removeVideo(String product_id) {

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.removeVideo(product_id).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                        // Clearing videoString and videoPath hides the video from the media check
                        // and from Update, so from here on the form needs images unless a new
                        // video is added.
                        videoViewLayout.setVisibility(View.GONE);
                        videoString.setText("");
                        videoPath = null;
                    } else {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Offers record or pick; item 0 records with the camera and any other item opens a video
     * picker, both returning through onActivityResult.
     */
    private void AddVideo() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Product Image");
        alertDialogBuilder
                .setItems(new CharSequence[]{"Record From Camera", "Select From Gallery"},
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int select) {
                                if (select == 0) {
                                    // On API 23 and up the camera receives a FileProvider content
                                    // URI for the target file; below that it receives the plain
                                    // file URI.
                                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (getApplicationContext() != null && intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                            try {
                                                // fileUri is where the result handler reads the
                                                // recorded path from. The camera gets a content
                                                // URI for the same file.
                                                fileUri = Uri.fromFile(getOutputMediaFile());
                                                if (fileUri != null) {
                                                    Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.fenvidex.provider", new File(fileUri.getPath()));
                                                    // EXTRA_VIDEO_QUALITY 1 asks the camera app for high
                                                    // quality recording.
                                                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                                    startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else {
                                        if (getApplicationContext() != null && intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                            fileUri = Uri.fromFile(getOutputMediaFile());
                                            if (fileUri != null) {
                                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                                startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
                                            }
                                        }
                                    }
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // On API 23 and up the picker uses ACTION_GET_CONTENT
                                        // filtered to video types; older versions pick from
                                        // MediaStore's external videos; both return under
                                        // GALLERY_SELECT_VIDEO_REQUEST_CODE.
                                        Intent intent = new Intent();
                                        intent.setType("video/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);

                                        startActivityForResult(Intent.createChooser(intent, "Select a Video "), GALLERY_SELECT_VIDEO_REQUEST_CODE);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(Intent.createChooser(intent, "Select a Video"), GALLERY_SELECT_VIDEO_REQUEST_CODE);
                                    }
                                }
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * returning a new video file
     */
    private static File getOutputMediaFile() {

        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MYM/Images/Originals");

        // Create the storage directory if it does not exist
        try {
            // mkdirs' boolean result is ignored and any exception is only logged, so the returned
            // path may sit in a folder that could not be made.
            if (!mediaStorageDir.exists()) {

                mediaStorageDir.mkdirs();
            }
        } catch (Exception ex) {
            Log.d("Error", ex.toString());
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // The file itself is not created here; the camera app writes it. Names come from the time
        // to the second in the yyyyMMdd_HHmmss pattern, so two recordings in the same second get
        // the same name.
        File mediaFile;

        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "VID_" + timeStamp + ".mp4");
        return mediaFile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the last result is read: CAMERA, last in both requests and the permission checked
        // before asking. Storage write may be always denied on newer Android.
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                // isVideo was set by whichever button asked, so the grant reopens that same
                // picker.
                if (isVideo)
                {
                    AddVideo();
                } else
                {
                    addImage();
                }
            } else {
                // On a denial nothing reopens; the user has to tap the button again to be asked
                // again.
                Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote to the file made in createImageFile, so its path comes from
        // currentPhotoPath and the returned intent is not read.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            CompressImageTask compressImageTask = new CompressImageTask(EditProductActivity.this, images_recycler, progressBar);
            compressImageTask.execute(currentPhotoPath);
        } else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            String selectedPath = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            if (getApplicationContext() != null && data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    // Content URIs are first resolved to a file path through the DATA column; a
                    // query with no row falls back to the URI's path, and a non-content URI leaves
                    // selectedPath null.
                    if (uri.toString().startsWith("content")) {
                        Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.moveToFirst();
                            selectedPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                            cursor.close();
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            selectedPath = uri.getPath();
                        }
                    }

                    // When no path is found, for example a null DATA value, the image is decoded
                    // from the stream and written as a JPEG copy through saveBitmap, and that copy
                    // is compressed instead.
                    if (selectedPath == null) {
                        try {
                            InputStream stream = getApplicationContext().getContentResolver().openInputStream(uri);
                            if (stream != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                stream.close();
                                if (bitmap != null) {
                                    String path = saveBitmap(bitmap);
                                    CompressImageTask compressImageTask = new CompressImageTask(EditProductActivity.this, images_recycler, progressBar);
                                    compressImageTask.execute(path);
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        CompressImageTask compressImageTask = new CompressImageTask(EditProductActivity.this, images_recycler, progressBar);
                        compressImageTask.execute(selectedPath);
                    }
                } else {
                    // Each clip item goes through the same resolution as a single pick, collecting
                    // one file per resolvable item into tempFileList before any compression
                    // starts.
                    if (data.getClipData() != null) {
                        String pickedPath = null;
                        ArrayList<File> tempFileList = new ArrayList<>();
                        ClipData mClipData = data.getClipData();
                        for (int i = 0; i < mClipData.getItemCount(); i++) {

                            ClipData.Item item = mClipData.getItemAt(i);
                            Uri uri = item.getUri();
                            // pickedPath is reassigned on every branch of each pass, so a value
                            // never carries over from the previous item.
                            if (uri.toString().startsWith("content")) {
                                Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    cursor.moveToFirst();
                                    pickedPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                                    if (pickedPath != null && !pickedPath.isEmpty()) {
                                        tempFileList.add(new File(pickedPath));
                                    }
                                    cursor.close();
                                } else {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    pickedPath = uri.getPath();
                                    if (pickedPath != null && !pickedPath.isEmpty()) {
                                        tempFileList.add(new File(pickedPath));
                                    }
                                }
                            } else {
                                pickedPath = uri.getPath();
                                if (pickedPath != null && !pickedPath.isEmpty()) {
                                    tempFileList.add(new File(pickedPath));
                                }
                            }

                            // An item with no path is decoded from its stream and saved as a JPEG
                            // copy, and that copy's file joins the list in place of the original.
                            if (pickedPath == null) {
                                try {
                                    InputStream stream = getApplicationContext().getContentResolver().openInputStream(uri);
                                    if (stream != null) {
                                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                        stream.close();
                                        if (bitmap != null) {
                                            String path = saveBitmap(bitmap);
                                            tempFileList.add(new File(path));
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            } else if (pickedPath.isEmpty()) {
                                tempFileList.add(new File(pickedPath));

                            }
                        }
                        // The files are compressed one after another, not in parallel. This task
                        // handles index 0 and each finished task starts the next, when any item
                        // gave a file.
                        if (tempFileList.size() > 0) {
                            // totalSize is the number of files collected, and position 0 marks the
                            // first task; each task compresses the path it is given.
                            CompressMultipleImageTask compressMultipleImageTask = new CompressMultipleImageTask(EditProductActivity.this, tempFileList.size(), 0, tempFileList, progressBar, images_recycler);
                            compressMultipleImageTask.execute(tempFileList.get(0).getAbsolutePath());
                        }
                    }
                }
            }
        } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The recorded path comes from fileUri, stored before the camera opened, and
                // becomes both the displayed reference and the file Update will upload.
                if (fileUri.getPath() != null) {
                    videoString.setText(fileUri.getPath());
                    videoPath = fileUri.getPath();


                    if (videoPath != null && ! videoPath.isEmpty()) {
                        videoViewLayout.setVisibility(View.VISIBLE);
                        // createVideoThumbnail may return null, and setImageBitmap then leaves the
                        // preview empty.
                        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        imageVideo.setImageBitmap(bmThumbnail);
                    }
                }

            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled recording keeps any earlier video selection unchanged.
                Toast.makeText(getApplicationContext(), "User cancelled video recording", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Failed to record video", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == GALLERY_SELECT_VIDEO_REQUEST_CODE && resultCode == RESULT_OK) {
            // GeneralUtils.getFilePath turns the picked URI into a file path; any exception is
            // swallowed and leaves the earlier video state in place.
            Uri selectedVideoUri = data.getData();

            try {

                String path = GeneralUtils.getFilePath(EditProductActivity.this, selectedVideoUri);
                // This tests the URI, not the path; a null path still reaches videoString, and the
                // preview only appears for a non-empty path.
                if (selectedVideoUri != null) {
                    videoString.setText(path);
                    videoPath = path;
                    if (videoPath != null && ! videoPath.isEmpty()) {
                        videoViewLayout.setVisibility(View.VISIBLE);
                        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        imageVideo.setImageBitmap(bmThumbnail);
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Item 0 opens the camera and any other item opens the gallery; both results come back through
     * onActivityResult.
     */
    private void addImage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Product Image");
        alertDialogBuilder
                .setItems(new CharSequence[]{"Camera", "Gallery"},
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int select) {
                                if (select == 0) {
                                    openCamera();
                                } else {

                                    openGallery();
                                }
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void openCamera() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 23 the camera gets a FileProvider URI with a read grant added; older versions
        // get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext() != null && pictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                try {
                    // createImageFile also sets currentPhotoPath, which the result handler reads,
                    // so the file must be created before the camera starts.
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.fenvidex.provider", photoFile);
                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(pictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (getApplicationContext() != null && pictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        Uri photoURI = Uri.fromFile(photoFile);
                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(pictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Error occurred while creating the File
                }
            }
        }

    }

    /**
     * Creates an empty JPEG in the app's external pictures directory and records its path.
     * createTempFile adds random digits between the "JPEG_<time>_" prefix and ".jpg", so names
     * stay unique even within one second. It returns null only when no application context exists.
     */
    private File createImageFile() throws IOException {
        if (getApplicationContext() != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            currentPhotoPath = image.getAbsolutePath();
            return image;
        }
        return null;

    }

    /**
     * Multiple selection is requested only on API 23 and up; the older ACTION_PICK path returns
     * one image through getData.
     */
    private void openGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), SELECT_PICTURE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a fixed public pictures subfolder and
     * returns its absolute path. Exceptions are only printed, and the same path is returned
     * whether or not the write succeeded.
     */
    private String saveBitmap(Bitmap finalBitmap) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MYM/Images/Originals");

        // Create the storage directory if it does not exist
        try {
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        } catch (Exception ex) {
            Log.d("Error", ex.toString());
        }
        // root names the same folder as mediaStorageDir above, built as a string.
        String root = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/MYM/Images/Originals";
        // The name uses the current time in milliseconds, so two saves in the same millisecond get
        // the same file name.
        String fname = "IMG_" + System.currentTimeMillis() + ".jpg";
        File file = new File(root, fname);
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        return file.getAbsolutePath();
    }

    /**
     * Compresses one image off the main thread and adds the result to the shared list. Views and
     * the activity are held through weak references so a pending task does not keep them alive.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<RecyclerView> imageRecyclerViewWeakReference;
        private WeakReference<ProgressBar> progressBarWeakReference;

        CompressImageTask(Activity activity, RecyclerView imageRecyclerView, ProgressBar progressBar) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.imageRecyclerViewWeakReference = new WeakReference<>(imageRecyclerView);
            this.progressBarWeakReference = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the bar shows while compressing.
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns the path ImageCompressor.compress gives for the first argument, or null when
            // no path was passed.
            if (strings.length != 0) {
                if (strings[0] != null) {
                    return ImageCompressor.compress(strings[0]);
                }
                return null;
            }
            return null;

        }

        @Override
        protected void onPostExecute(String filePath) {
            // Runs on the main thread. ProductImage is an inner class of Product, itself inner to
            // ProductResponse, so an instance of each enclosing class is made just to construct
            // it.
            progressBarWeakReference.get().setVisibility(View.GONE);
            ProductResponse productResponse = new ProductResponse();
            ProductResponse.Product product = productResponse.new Product();
            ProductResponse.Product.ProductImage productImage = product.new ProductImage();
            productImage.setImage(filePath);
            // New images start unflagged, so picking one as default stays the user's choice in the
            // adapter.
            productImage.setFlag("0");
            imageList.add(productImage);
            // The adapter is replaced rather than notified, since a fresh adapter rebinds every
            // row from the static list.
            RecyclerViewImageAdapter recyclerViewImageAdapter = new RecyclerViewImageAdapter(activityWeakReference.get());
            imageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
            imageRecyclerViewWeakReference.get().setAdapter(recyclerViewImageAdapter);
        }
    }

    /**
     * Compresses a batch one file at a time: each task handles tempFileList at position and, when
     * it finishes, starts a new task for the next index. totalSize marks where the chain stops.
     */
    private static class CompressMultipleImageTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<ProgressBar> progressBarWeakReference;
        private final WeakReference<RecyclerView> imageRecyclerViewWeakReference;
        int totalSize;
        int position;
        ArrayList<File> tempFileList;

        CompressMultipleImageTask(Activity activity, int totalSize, int position, ArrayList<File> tempFileList, ProgressBar progressBar, RecyclerView recyclerView) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.progressBarWeakReference = new WeakReference<>(progressBar);
            this.imageRecyclerViewWeakReference = new WeakReference<>(recyclerView);
            this.totalSize = totalSize;
            this.position = position;
            this.tempFileList = tempFileList;
        }

        @Override
        protected void onPreExecute() {
            // Each task in the chain shows the bar again; only the final task hides it, so it
            // stays visible for the whole batch.
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (strings.length != 0) {
                if (strings[0] != null) {
                    return ImageCompressor.compress(strings[0]);
                }
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String filePath) {
            ProductResponse productResponse = new ProductResponse();
            ProductResponse.Product product = productResponse.new Product();
            ProductResponse.Product.ProductImage productImage = product.new ProductImage();
            productImage.setImage(filePath);
            productImage.setFlag("0");
            imageList.add(productImage);
            // Example with three files: task 0 adds file 0 and starts task 1, task 1 starts task
            // 2, and task 2 sees position 2 equal to 3 - 1, so it shows all three images at once
            // and hides the bar.
            if (this.position == totalSize - 1) {
                RecyclerViewImageAdapter recyclerViewImageAdapter = new RecyclerViewImageAdapter(activityWeakReference.get());
                imageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
                imageRecyclerViewWeakReference.get().setAdapter(recyclerViewImageAdapter);
                progressBarWeakReference.get().setVisibility(View.GONE);
            } else {
                this.position = this.position + 1;
                // The next task receives tempFileList.size() as its total, the incremented
                // position and the same file list, carrying the chain forward.
                CompressMultipleImageTask compressMultipleImageTask = new CompressMultipleImageTask(activityWeakReference.get(), tempFileList.size(), this.position, this.tempFileList, progressBarWeakReference.get(), imageRecyclerViewWeakReference.get());
                compressMultipleImageTask.execute(tempFileList.get(this.position).getAbsolutePath());
            }
        }
    }


    /**
     * Has no list of its own; every bind, click and count reads the static imageList, so any
     * change to that list needs a notify call or a new adapter to show up.
     */
    public static class RecyclerViewImageAdapter extends RecyclerView.Adapter<RecyclerViewImageAdapter.ViewHolder> {
        Context context;
        // the context is passed into the constructor
        RecyclerViewImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }


        private LayoutInflater mInflater;

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.layout_image_remove, parent, false);
            return new ViewHolder(view);
        }

        // binds the image, remove button and default checkbox of each row
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Server images load through Glide with placeholder and error drawables. Local files
            // are decoded in full on the main thread, and a failed decode shows the ic_profile
            // drawable.
            if (imageList.get(holder.getAdapterPosition()).isUrl()) {
                Glide.with(context).load(imageList.get(holder.getAdapterPosition()).getImage()).error(R.drawable.logo_round).placeholder(R.drawable.placeholder_img).into(holder.image);
            } else {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(holder.getAdapterPosition()).getImage(), bmOptions);
                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                } else {
                    holder.image.setImageResource(R.drawable.ic_profile);
                }
            }

            holder.remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Server images are deleted on the server before they leave the list; local
                    // ones are removed at once, since nothing has been uploaded yet.
                    if (imageList.get(holder.getAdapterPosition()).isUrl()){
                        removeImage(imageList.get(holder.getAdapterPosition()).getImage_id());
                    }else
                    {
                        imageList.remove(holder.getAdapterPosition());
                        // The following rows are rebound too, so their listeners read current
                        // positions through getAdapterPosition.
                        notifyItemRemoved(holder.getAdapterPosition());
                        notifyItemRangeChanged(holder.getAdapterPosition(), imageList.size());
                    }



                }

                // Defined inside the click listener so the callback can reach holder; the row's
                // position is read when the response arrives, not at the time of the tap.
                private void removeImage(String image_id) {
                    ApiService apiService = ApiClient.getClient().create(ApiService.class);
                    apiService.removeImage(image_id).enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                if (commonResponse.isSuccess()) {
                                    Toast.makeText(context, commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                                    // The image leaves the list only after the server reports
                                    // success; a failure message keeps it shown, and a network
                                    // failure does nothing.
                                    imageList.remove(holder.getAdapterPosition());
                                    notifyItemRemoved(holder.getAdapterPosition());
                                    notifyItemRangeChanged(holder.getAdapterPosition(), imageList.size());
                                    notifyDataSetChanged();
                                } else {
                                    Toast.makeText(context, commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {

                        }
                    });
                }

            });



            // The checkbox mirrors the entry's flag; flag "1" marks the default image that Update
            // counts.
            if (imageList.get(position).getFlag().equals("1")) {
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(false);
            }

            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves exactly one default: every flag is cleared, the tapped row is set,
                    // and all rows are rebound. Example: flags [1, 0, 0] and a tap on the third
                    // row gives [0, 0, 1]; tapping an already checked box leaves it checked after
                    // the rebind.
                    for (int i = 0; i < imageList.size(); i++) {
                        imageList.get(i).setFlag("0");
                    }
                    imageList.get(holder.getAdapterPosition()).setFlag("1");
                    notifyDataSetChanged();
                }
            });
        }

        // total number of rows
        @Override
        public int getItemCount() {
            // The count comes straight from the static list, so it follows any change once the
            // adapter is notified.
            return imageList.size();
        }


        // stores and recycles views as they are scrolled off screen
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image, remove_image;
            CheckBox checkbox;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image_product);
                remove_image = itemView.findViewById(R.id.image_product_remove);
                checkbox = itemView.findViewById(R.id.checkbox);
            }
        }
    }


    /**
     * An inner class, so it reads and writes the activity's cityList, text_city_id, text_city and
     * cityDialog directly.
     */
    public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityHolder> {

        CityAdapter() {}

        @Override
        public CityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false));
        }

        @Override
        public void onBindViewHolder(final CityHolder cityHolder, int position) {
            // Reads the current, possibly filtered, cityList, so rows match the search text.
            cityHolder.text_dialog_city.setText(cityList.get(cityHolder.getAdapterPosition()).getCity_name());

            cityHolder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is resolved against the filtered list at tap time, so the
                    // stored id is the city on the tapped row.
                    text_city_id = cityList.get(cityHolder.getAdapterPosition()).getCity_id();
                    text_city.setText(cityList.get(cityHolder.getAdapterPosition()).getCity_name());
                    cityDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return cityList.size();
        }

        /**
         * Assigns the activity's cityList, which getItemCount and the click handler then read, and
         * rebinds every row.
         */
        void filterList(ArrayList<CityResponse.City> filterList) {
            cityList = filterList;
            notifyDataSetChanged();
        }

        class CityHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            CityHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);
            }
        }
    }


    /**
     * Holds the fetched top-level categories; the click handler writes the activity's category
     * fields and closes categoryDialog.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyHolder> {

        private ArrayList<CategoryResponse.Category> categoryList;

        CategoryAdapter(ArrayList<CategoryResponse.Category> categoryArrayList) {
            this.categoryList = categoryArrayList;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the city row layout and its text id for category titles.
            return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyHolder holder, int position) {
            holder.text_dialog_city.setText(categoryList.get(holder.getAdapterPosition()).getTitle());

            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The picked category's id goes into selected_cat_id, which is sent on update,
                    // and into cat_id, the parent for the sub list. With is_sub "1" the old
                    // sub-category text is cleared so the form insists on a new pick. Any other
                    // category hides the sub-category row and is itself the product's category.
                    if (categoryList.get(holder.getAdapterPosition()).getIs_sub().equals("1")) {
                        layout_p_sub_category.setVisibility(View.VISIBLE);
                        text_product_category.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
                        selected_cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        text_product_sub_category.setText(null);

                    } else {
                        layout_p_sub_category.setVisibility(View.GONE);
                        text_product_category.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
                        selected_cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                    }
                    // The dialog closes after either branch, so one tap both records the choice
                    // and dismisses the list.
                    categoryDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return categoryList.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            MyHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);
            }
        }
    }


    /**
     * Lists the children fetched for cat_id; a pick replaces the category id that Update sends.
     */
    public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.MyHolder> {

        private ArrayList<CategoryResponse.Category> subCategoryList;

        SubCategoryAdapter(ArrayList<CategoryResponse.Category> subCategoryArrayList) {
            this.subCategoryList = subCategoryArrayList;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyHolder holder, int position) {
            // Rows reuse the city row layout, the same as the category list.
            holder.text_dialog_city.setText(subCategoryList.get(holder.getAdapterPosition()).getTitle());
            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only selected_cat_id changes; cat_id keeps the parent, so reopening the
                    // picker lists the same sub-categories.
                    selected_cat_id = subCategoryList.get(holder.getAdapterPosition()).getCategoryId();
                    text_product_sub_category.setText(subCategoryList.get(holder.getAdapterPosition()).getTitle());
                    subCategoryDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return subCategoryList.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            MyHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);
            }
        }
    }
}
