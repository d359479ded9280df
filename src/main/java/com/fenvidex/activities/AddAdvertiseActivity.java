/*
 * Drives a form that creates or edits an advertisement and posts it as one multipart request. An
 * advertise_id extra switches it to edit mode: the fields are prefilled from intent extras and
 * that id is sent instead of "0". Three dialogs let the user pick the ad type, a product category
 * and a subcategory. Their adapters write the choice back into the activity's shared string fields
 * and show or hide the product rows. A camera or gallery image comes back through onActivityResult
 * and goes to CompressImageTask, whose result in pathImage is read by saveAdvertise. A category
 * must be chosen before the subcategory list, because getSubCategory queries with main_cat_id.
 */
package com.fenvidex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.CategoryResponse;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.ImageCompressor;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All form state lives in plain fields of this activity, and the inner adapter classes read and
 * assign those fields directly, so a selection made in any dialog is what the upload button later
 * validates and sends.
 */
public class AddAdvertiseActivity extends AppCompatActivity {

    /**
     * onActivityResult matches this code, and only together with RESULT_OK does it compress the
     * photo written to currentPhotoPath.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    /**
     * Used for both the newer and the older gallery intent, so onActivityResult handles both
     * through one branch.
     */
    private static final int SELECT_PICTURE = 102;
    /**
     * Static because the static CompressImageTask writes it and has no other way to reach this
     * instance. It is set only after a compressed image decodes, so it never holds a path that
     * failed to load. While it is null, the upload sends no image part. onCreate clears it, so
     * each screen starts with no picked image.
     */
    static String pathImage;
    AdsCategoryAdapter adsCategoryAdapter;
    /**
     * Each dialog field is replaced every time its dialog opens and is kept so the matching
     * adapter's click handler can dismiss it after a selection.
     */
    Dialog adsCategoryDialog;
    ImageView back;
    TextView btnUpload;
    CategoryAdapter categoryAdapter;
    Dialog categoryDialog;
    LoadingDialog loadingDialog;
    ProgressBar progress_bar;
    SubCategoryAdapter subCategoryAdapter;
    Dialog subCategoryDialog;
    /**
     * select_start_date and select_end_date hold the chosen dates as display text, and that same
     * text is sent as the start_date and end_date parts.
     */
    TextView text_instruction, select_start_date, select_end_date, pricing, text_price;
    /**
     * ads_category_id is "1" for the home page and "2" for the product page. Those values drive
     * both validation and row visibility. adsid stays "0" when creating an ad and takes the
     * advertise_id extra when editing. cat_id is the value sent as "category".
     */
    String ads_category_id = "", cat_id = "", main_cat_id = "", adsid = "0";
    LinearLayout layout_ads_category, layout_p_category, layout_p_sub_category, layout_category;
    EditText text_category, text_product_category, text_product_sub_category, text_urls;
    /**
     * Set by createImageFile just before the camera starts, and read back in onActivityResult as
     * the file the camera wrote.
     */
    private String currentPhotoPath;
    /**
     * Rebuilt with the two fixed ad types on each tap of the type field or row, and read by
     * AdsCategoryAdapter for both binding and selection.
     */
    private ArrayList<CategoryResponse.Category> categoryArrayList = new ArrayList<>();
    /**
     * Overwritten with today's date each time a date picker opens, so a picker always starts on
     * today rather than on the date already shown.
     */
    private int mYear, mMonth, mDay;
    /**
     * images_advertise is reached from the static CompressImageTask, which can see only static
     * fields of this class, to show the compressed preview.
     */
    static ImageView add_Image, images_advertise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_advertise);
        pathImage = null;

        // Shown before every network call in this class and hidden in both the success and the
        // failure callback.
        loadingDialog = new LoadingDialog(this);
        text_category = findViewById(R.id.text_category);
        text_urls = findViewById(R.id.text_urls);
        text_instruction = findViewById(R.id.text_instruction);
        select_start_date = findViewById(R.id.select_start_date);
        select_end_date = findViewById(R.id.select_end_date);
        text_price = findViewById(R.id.text_price);
        add_Image = findViewById(R.id.add_Image);
        images_advertise = findViewById(R.id.images_advertise);
        progress_bar = findViewById(R.id.progress_bar);
        btnUpload = findViewById(R.id.btnUpload);
        layout_category = findViewById(R.id.layout_category);
        layout_p_sub_category = findViewById(R.id.layout_p_sub_category);
        layout_ads_category = findViewById(R.id.layout_ads_category);
        back = findViewById(R.id.back);
        layout_category = findViewById(R.id.layout_category);
        layout_p_sub_category = findViewById(R.id.layout_p_sub_category);
        layout_p_category = findViewById(R.id.layout_p_category);
        text_product_category = findViewById(R.id.text_product_category);
        text_product_sub_category = findViewById(R.id.text_product_sub_category);
        pricing = findViewById(R.id.pricing);

        // Edit mode. The advertise_type extra must be present whenever advertise_id is, because
        // equals is called on it; any value other than "1" counts as the product page and shows
        // both product rows.
        if (getIntent().getStringExtra("advertise_id") != null) {
            btnUpload.setText("Update Advertisement");
            adsid = getIntent().getStringExtra("advertise_id");
            if (getIntent().getStringExtra("advertise_type").equals("1")) {
                text_category.setText("Home page");
                ads_category_id = getIntent().getStringExtra("advertise_type");
            } else {
                text_category.setText("Product page");
                ads_category_id = getIntent().getStringExtra("advertise_type");
                layout_p_category.setVisibility(View.VISIBLE);
                layout_p_sub_category.setVisibility(View.VISIBLE);
            }
            // cat_id keeps the category sent with the ad until the user picks again in one of the
            // category dialogs.
            cat_id = getIntent().getStringExtra("cat_id");
            main_cat_id = getIntent().getStringExtra("cat_id");
            text_product_category.setText(getIntent().getStringExtra("cat_name"));
            // This second assignment wins over the one two lines up. main_cat_id ends as the
            // sub_cat_id extra, and that value is used to query subcategories.
            main_cat_id = getIntent().getStringExtra("sub_cat_id");
            text_product_sub_category.setText(getIntent().getStringExtra("sub_cat_name"));
            text_urls.setText(getIntent().getStringExtra("url"));
            select_start_date.setText(getIntent().getStringExtra("start_date"));
            select_end_date.setText(getIntent().getStringExtra("end_date"));
            // Only the preview shows the existing image; pathImage stays null, so the upload
            // carries no new image unless the user picks one, and validation accepts the image
            // extra instead.
            Glide.with(this)
                    .load(getIntent().getStringExtra("image"))
                    .placeholder(R.drawable.placeholder_img)
                    .into(images_advertise);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The type field and its row share the same behavior. The list is cleared first so
        // repeated taps do not stack duplicate entries.
        text_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    categoryArrayList.clear();

                    CategoryResponse categoryResponse = new CategoryResponse();
                    CategoryResponse.Category category = categoryResponse.new Category();
                    // The ids "1" and "2" are the ad types checked in validation and in
                    // AdsCategoryAdapter; the titles are only shown.
                    category.setCategoryId("1");
                    category.setTitle("Home page");
                    categoryArrayList.add(category);

                    CategoryResponse categoryResponse1 = new CategoryResponse();
                    CategoryResponse.Category category1 = categoryResponse1.new Category();
                    category1.setCategoryId("2");
                    category1.setTitle("Product page");
                    categoryArrayList.add(category1);

                    getAdvertiseCategory();
                }
            }
        });
        layout_ads_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {

                    categoryArrayList.clear();

                    CategoryResponse categoryResponse = new CategoryResponse();
                    CategoryResponse.Category category = categoryResponse.new Category();
                    category.setCategoryId("1");
                    category.setTitle("Home page");
                    categoryArrayList.add(category);

                    CategoryResponse categoryResponse1 = new CategoryResponse();
                    CategoryResponse.Category category1 = categoryResponse1.new Category();
                    category1.setCategoryId("2");
                    category1.setTitle("Product page");
                    categoryArrayList.add(category1);

                    getAdvertiseCategory();
                }
            }
        });

        // The row and its text field both fetch the server category list; nothing opens until that
        // call succeeds with a non-empty list.
        layout_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCategory();
                }
            }
        });
        text_product_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCategory();
                }
            }
        });

        // Both fetch the subcategories of main_cat_id. The row is only visible in edit mode or
        // after a category with subcategories is chosen.
        layout_p_sub_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getSubCategory();
                }
            }
        });
        text_product_sub_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getSubCategory();
                }
            }
        });

        add_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only CAMERA is checked. When it is missing, all three permissions are asked for
                // with request code 200. The order of this array matters because
                // onRequestPermissionsResult reads only the last result.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Below API 23 there are no runtime requests, so when the check fails there,
                    // the tap does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200);
                    }
                } else
                    addImage();
            }
        });

        // Checks run top to bottom and only the first failure is reported; the request is built
        // only when every check passes.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (text_urls.getText() == null) {
                } else if (ads_category_id.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select ads category", Toast.LENGTH_LONG).show();
                } else if (ads_category_id.equals("2") && main_cat_id.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select category", Toast.LENGTH_LONG).show();
                } else if (ads_category_id.equals("2") && layout_p_sub_category.getVisibility() == View.VISIBLE && text_product_sub_category.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select sub category", Toast.LENGTH_LONG).show();
                } else if (text_urls.getText().toString().isEmpty()) {
                    text_urls.setError("required");
                } else if (pathImage == null && getIntent().getStringExtra("image") == null) {
                    Toast.makeText(getApplicationContext(), "Select Image", Toast.LENGTH_LONG).show();
                } else if (select_start_date.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select start date", Toast.LENGTH_LONG).show();
                } else if (select_end_date.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select end date", Toast.LENGTH_LONG).show();
                } else {
                    // Every field is sent as a text/plain part keyed by the name the server reads;
                    // user_id comes from the stored preferences.
                    HashMap<String, RequestBody> params = new HashMap<>();
                    params.put("user_id", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID)));
                    // "0" for a new ad, or the advertise_id extra when editing.
                    params.put("advertise_id", RequestBody.create(MediaType.parse("text/plain"), adsid));
                    params.put("type", RequestBody.create(MediaType.parse("text/plain"), ads_category_id));
                    // The category field carries cat_id: the picked subcategory, or the category
                    // itself when it has none. main_cat_id stays the parent.
                    params.put("category", RequestBody.create(MediaType.parse("text/plain"), cat_id));
                    params.put("url", RequestBody.create(MediaType.parse("text/plain"), text_urls.getText().toString()));
                    params.put("start_date", RequestBody.create(MediaType.parse("text/plain"), select_start_date.getText().toString()));
                    params.put("end_date", RequestBody.create(MediaType.parse("text/plain"), select_end_date.getText().toString()));

                    // Connectivity is checked again here, after validation, so a form that passes
                    // checks while offline gets the no-connection message instead of a request.
                    if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                        saveAdvertise(params);
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Opens the pricing screen without passing any form state.
        pricing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), PriceActivity.class));
            }
        });

        select_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                // The picker opens on today's date set just above.
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddAdvertiseActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Calendar months are zero-based, hence the +1, and nothing is
                                // zero-padded. Example: dayOfMonth 5 and monthOfYear 2 give "5-3-"
                                // followed by the year.
                                select_start_date.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        select_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(AddAdvertiseActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Same day-month-year text format as the start date; this text is
                                // sent unchanged as end_date.
                                select_end_date.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
    }

    /**
     * Sends the form fields in map, plus an image part when a picked image exists, to the save
     * endpoint, and closes the screen when the server reports success.
     */
    private void saveAdvertise(HashMap<String, RequestBody> map) {
        MultipartBody.Part body = null;
        if (pathImage != null) {

            File file = new File(pathImage);

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
            // The form-data file name is the whole local path string, not just the file's base
            // name.
            body = MultipartBody.Part.createFormData("image", pathImage, requestFile);
        }
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> request = apiService.saveAdvertise(map, body);
        request.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();
                // A null body, as on a non-2xx response, only hides the dialog and shows no
                // message.
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                        // finish runs only on success, so on a server-side rejection the form
                        // stays filled and the user can correct it and retry.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // On a transport failure the form is left as it was for another try.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only defers to the default behavior; the toolbar back button calls this method.
        super.onBackPressed();
    }

    ///ads category
    private void getAdvertiseCategory() {
        adsCategoryDialog = new Dialog(this);
        // This first setLayout is overridden by the window attributes applied below.
        adsCategoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        adsCategoryDialog.setContentView(R.layout.layout_category_list);
        adsCategoryDialog.setCanceledOnTouchOutside(true);
        adsCategoryDialog.setCancelable(true);

        if (adsCategoryDialog.getWindow() != null) {
            adsCategoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(adsCategoryDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // setAttributes runs after this call with lp, whose width is MATCH_PARENT, so the
            // dialog ends full width and wrap-content high. lp.flags is assigned, not OR-ed, so
            // FLAG_DIM_BEHIND replaces the copied flags.
            adsCategoryDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            adsCategoryDialog.getWindow().setGravity(Gravity.CENTER);
            lp.dimAmount = 0.7f;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            adsCategoryDialog.getWindow().setAttributes(lp);
        }
        adsCategoryDialog.show();

        // The list view comes from the shared layout_category_list layout, which all three dialogs
        // reuse.
        RecyclerView category_recycler = adsCategoryDialog.findViewById(R.id.category_recycler);
        adsCategoryAdapter = new AdsCategoryAdapter();
        category_recycler.setAdapter(adsCategoryAdapter);
    }
    //ads category

    private void getCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CategoryResponse> request = apiService.getCategories();
        request.enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                if (categoryResponse != null) {
                    if (categoryResponse.getCategoryArrayList() != null && categoryResponse.getCategoryArrayList().size() > 0) {
                        // A new dialog is created on each successful fetch; the field keeps only
                        // the latest one, which CategoryAdapter dismisses.
                        categoryDialog = new Dialog(AddAdvertiseActivity.this);
                        categoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        categoryDialog.setContentView(R.layout.layout_category_list);
                        categoryDialog.setCanceledOnTouchOutside(true);
                        categoryDialog.setCancelable(true);

                        if (categoryDialog.getWindow() != null) {
                            categoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(categoryDialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            categoryDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            categoryDialog.getWindow().setGravity(Gravity.CENTER);
                            lp.dimAmount = 0.7f;
                            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                            categoryDialog.getWindow().setAttributes(lp);
                        }
                        categoryDialog.show();

                        RecyclerView category_recycler = categoryDialog.findViewById(R.id.category_recycler);
                        categoryAdapter = new CategoryAdapter(categoryResponse.getCategoryArrayList());
                        category_recycler.setAdapter(categoryAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Fetches the subcategories of main_cat_id and opens a picker over them. As in getCategory,
     * empty results and failures close only the loading dialog.
     */
    private void getSubCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // main_cat_id is the parent category chosen in CategoryAdapter, or the sub_cat_id extra in
        // edit mode.
        Call<CategoryResponse> request = apiService.getSubCategories(main_cat_id);
        request.enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                if (categoryResponse != null) {
                    if (categoryResponse.getCategoryArrayList() != null && categoryResponse.getCategoryArrayList().size() > 0) {
                        subCategoryDialog = new Dialog(AddAdvertiseActivity.this);
                        subCategoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        subCategoryDialog.setContentView(R.layout.layout_category_list);
                        subCategoryDialog.setCanceledOnTouchOutside(true);
                        subCategoryDialog.setCancelable(true);

                        if (subCategoryDialog.getWindow() != null) {
                            subCategoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(subCategoryDialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            subCategoryDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            subCategoryDialog.getWindow().setGravity(Gravity.CENTER);
                            lp.dimAmount = 0.7f;
                            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                            subCategoryDialog.getWindow().setAttributes(lp);
                        }
                        subCategoryDialog.show();

                        RecyclerView category_recycler = subCategoryDialog.findViewById(R.id.category_recycler);
                        subCategoryAdapter = new SubCategoryAdapter(categoryResponse.getCategoryArrayList());
                        category_recycler.setAdapter(subCategoryAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Asks whether to take a photo or pick one; item 0 opens the camera and any other item opens
     * the gallery.
     */
    private void addImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Profile Image");
        CharSequence[] options = new CharSequence[]{"Camera", "Gallery"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCamera();
                } else
                    openGallery();
            }
        });
        builder.create().show();
    }

    /**
     * Starts the camera with an output file, so the full image is written to currentPhotoPath
     * instead of coming back in the result intent. Nothing starts when no camera app resolves the
     * intent.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext() != null && intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        // From API 23 the file is shared through a content URI from FileProvider
                        // under this authority, with read access granted on the intent.
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.fenvidex.provider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (getApplicationContext() != null && intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        // Older versions pass a plain file URI to the camera app.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates an empty uniquely named .jpg in the app's external Pictures directory and records
     * its path in currentPhotoPath before returning it.
     */
    private File createImageFile() throws IOException {
        if (getApplicationContext() != null) {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File image = File.createTempFile(imageFileName, ".jpg", getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            currentPhotoPath = image.getAbsolutePath();
            return image;
        } else {
            return null;
        }
    }

    /**
     * Opens an image picker. Both branches report back under SELECT_PICTURE; onActivityResult
     * reads the single URI from data.getData().
     */
    private void openGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Writes bitmapImage as a JPEG into the public Pictures/MYM/Images/Originals directory and
     * returns its absolute path. The path is returned even when writing fails, so a caller may get
     * the path of a missing or partial file.
     */
    private String saveBitmap(Bitmap bitmapImage) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES), "MYM/Images/Originals");

        try {
            // Make sure the target directory exists.
            if (!mediaStorageDir.exists()) {
                // The result of mkdirs is not checked; a directory that cannot be made surfaces as
                // the FileNotFoundException below.
                mediaStorageDir.mkdirs();
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }

        // root names the same directory as mediaStorageDir; file is placed inside it.
        String root = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES) + "/MYM/Images/Originals";

        // A millisecond timestamp names the file, so two saves in the same millisecond would use
        // the same name.
        File file = new
                File(root, "IMG_" + System.currentTimeMillis() + ".jpg");


        try {

            FileOutputStream out = new FileOutputStream(file);

            // Quality 100 keeps the decoded image at full detail; size reduction is left to
            // ImageCompressor in CompressImageTask.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception; onPostExecute then fails to decode this path and
        // shows the placeholder.
        return file.getAbsolutePath();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as when the request is cancelled, does nothing. Only the last
        // result decides, and given the array order above that is the CAMERA entry, the
        // permission checked before asking. Storage write may be always denied on newer Android.
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                addImage();
            } else {
                Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns a camera or gallery result into a local file path and hands it to CompressImageTask. A
     * cancelled result, or any other request code, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            CompressImageTask compressImageTask = new CompressImageTask(this);
            // currentPhotoPath is the file createImageFile made before the camera started.
            compressImageTask.execute(currentPhotoPath);
        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            String filePath = null;
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // A RESULT_OK without a data URI leaves the image unchanged.
            if (getApplicationContext() != null && data.getData() != null) {
                Uri uri = data.getData();
                // Only content URIs are queried for the MediaStore DATA column; any other scheme
                // leaves filePath null and goes to the stream copy below.
                if (uri.toString().startsWith("content")) {
                    Cursor cursor = getApplicationContext().getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // The DATA column may itself hold null, which also sends the URI to the
                        // stream copy below.
                        filePath = cursor.getString(columnIndex);
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // With no row, the URI's own path is tried as a file path.
                        filePath = uri.getPath();
                    }
                }
                // When no file path was found, the image is decoded from the content stream on the
                // main thread, saved by saveBitmap, and that copy is compressed. Any exception
                // here is swallowed and the current image stays as it was.
                if (filePath == null) {
                    try {
                        InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
                        if (inputStream != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            if (bitmap != null) {
                                String imagePath = saveBitmap(bitmap);
                                CompressImageTask compressImageTask = new CompressImageTask(this);
                                compressImageTask.execute(imagePath);
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    CompressImageTask compressImageTask = new CompressImageTask(AddAdvertiseActivity.this);
                    compressImageTask.execute(filePath);
                }
            }
        }
    }

    /**
     * Static nested, so it holds no implicit reference to the activity; its result reaches the
     * screen only through the static images_advertise and pathImage.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activityWeakReference;

        CompressImageTask(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // A missing or null path skips the compressor and yields null, which onPostExecute
            // then tries to decode.
            if (strings.length == 0 || strings[0] == null)
                return null;
            // Runs off the main thread and returns the path of the compressed file that
            // onPostExecute decodes.
            return ImageCompressor.compress(strings[0]);
        }

        @Override
        protected void onPostExecute(String imagePath) {
            // Decodes the compressed file at full color depth for the preview. When decoding
            // fails, the avatar drawable is shown and pathImage keeps its earlier value, so an
            // image picked before can still be uploaded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath, options);
            if (myBitmap != null) {
                images_advertise.setImageBitmap(myBitmap);
                pathImage = imagePath;
            } else
                images_advertise.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Lists server categories. A tap selects a category.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyHolder> {
        /**
         * The list from the server response, used as given.
         */
        private ArrayList<CategoryResponse.Category> categoryList;

        CategoryAdapter(ArrayList<CategoryResponse.Category> categoryList) {
            this.categoryList = categoryList;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyHolder holder, final int position) {
            // getAdapterPosition is used rather than the bound position, so the title and the
            // click read the row's current place.
            holder.text_dialog_city.setText(categoryList.get(holder.getAdapterPosition()).getTitle());

            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // is_sub must be non-null. Items with is_sub "1" show the subcategory row. Any
                    // other item hides it and is itself the ad's category.
                    if (categoryList.get(holder.getAdapterPosition()).getIs_sub().equals("1")) {
                        layout_p_sub_category.setVisibility(View.VISIBLE);
                        text_product_category.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
                        cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        main_cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        // Clears any earlier subcategory text so the required-subcategory check
                        // fires again for the new parent.
                        text_product_sub_category.setText(null);
                    } else {
                        // A category without subcategories hides the subcategory row, so its text
                        // is no longer checked on upload.
                        layout_p_sub_category.setVisibility(View.GONE);
                        text_product_category.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
                        cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        main_cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                    }
                    // Dismisses the dialog most recently opened by getCategory.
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
     * Lists the subcategories of main_cat_id; a tap makes the tapped item the ad's category.
     */
    public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.MyHolder> {
        private ArrayList<CategoryResponse.Category> subCategoryList;

        SubCategoryAdapter(ArrayList<CategoryResponse.Category> subCategoryList) {
            this.subCategoryList = subCategoryList;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyHolder holder, final int position) {
            holder.text_dialog_city.setText(subCategoryList.get(holder.getAdapterPosition()).getTitle());

            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only cat_id changes, so main_cat_id stays the parent and the list can be
                    // reopened. Example: parent 7 with subcategory 12 tapped gives cat_id "12" and
                    // main_cat_id "7", and "12" is sent as category.
                    cat_id = subCategoryList.get(holder.getAdapterPosition()).getCategoryId();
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

    /**
     * Lists the two fixed ad types from the activity's categoryArrayList rather than from a list
     * of its own.
     */
    public class AdsCategoryAdapter extends RecyclerView.Adapter<AdsCategoryAdapter.MyHolder> {
        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyHolder holder, int position) {
            holder.text_dialog_city.setText(categoryArrayList.get(holder.getAdapterPosition()).getTitle());

            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped type becomes ads_category_id, which the upload checks and sends
                    // as the type part.
                    ads_category_id = categoryArrayList.get(holder.getAdapterPosition()).getCategoryId();
                    text_category.setText(categoryArrayList.get(holder.getAdapterPosition()).getTitle());
                    adsCategoryDialog.dismiss();
                    // Type "1" hides both product rows. Other types show only the category row,
                    // and the subcategory row appears after a category with subcategories is
                    // chosen. Switching types does not clear cat_id, so an earlier category
                    // choice is still sent.
                    if (ads_category_id.equals("1")) {
                        layout_p_sub_category.setVisibility(View.GONE);
                        layout_p_category.setVisibility(View.GONE);
                    } else {
                        layout_p_category.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return categoryArrayList.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            /**
             * All three adapters use the same item_city row layout with one text view.
             */
            TextView text_dialog_city;

            MyHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);
            }
        }
    }
}
