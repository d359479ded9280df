/*
 * Lets the user build a product listing (category, optional sub-category, title, description,
 * price, city, images and an optional video) and posts it to the server as one multipart request.
 * Taps on the city, category and sub-category rows fetch lists through ApiService and show them in
 * dialogs; each dialog's adapter writes the choice back into the activity's fields (text_city_id,
 * cat_id, main_cat_id) and text views. Camera or gallery images are compressed on AsyncTasks and
 * appended to the static imageList, which RecyclerViewImageAdapter shows and where one image can
 * be flagged as featured. A category must be picked before its sub-categories can be fetched. The
 * upload button validates the form and then hands the text parts to Upload, which adds the image,
 * video and thumbnail parts.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.R;
import com.fenvidex.model.CategoryResponse;
import com.fenvidex.model.CityResponse;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.model.ImageModel;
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
import java.io.OutputStream;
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

/**
 * Holds the whole add-product screen, with its pickers, media capture and upload. Its state lives
 * in plain fields that the nested adapters and callbacks write directly, so a choice made in a
 * dialog shows up at upload time only through these fields.
 */
public class AddProductActivity extends AppCompatActivity {
    /**
     * Result code for a camera photo, matched in onActivityResult; the photo is already written to
     * currentPhotoPath by then.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    /**
     * Result code for gallery image picks, which may come back as a single Uri or as ClipData with
     * several items.
     */
    private static final int SELECT_PICTURE = 102;
    RecyclerView images_recycler;
    private String currentPhotoPath;
    LoadingDialog loadingDialog;
    /**
     * Keeps the full city list from the latest getCity response. The search box restores cityList
     * from it before each filter, so filtering starts from every city again and not from the
     * previous result.
     */
    ArrayList<CityResponse.City> temp;
    /**
     * cat_id is the value sent as "category": the top-level category id, replaced by the
     * sub-category id when one is chosen. main_cat_id keeps the top-level id and is the parent
     * passed to getSubCategories. Both start empty.
     */
    String cat_id = "", main_cat_id = "";
    ImageView back, add_Image, add_video, imageVideo,removeVideo;
    TextView videoString;
    ConstraintLayout videoViewLayout;
    LinearLayout layout_category, layout_city, layout_p_sub_category;
    Dialog cityDialog, categoryDialog, subCategoryDialog;
    EditText text_product_category, text_product_sub_category, text_product_title, text_product_desc, text_product_price, text_city;
    SubCategoryAdapter subCategoryAdapter;
    TextView btnUpload;
    private ArrayList<CityResponse.City> cityList;
    CityAdapter cityAdapter;
    CategoryAdapter categoryAdapter;
    /**
     * Request codes for recording a video and for picking one; onActivityResult tells the two
     * video sources apart by them.
     */
    private final static int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 201;
    private final static int GALLERY_SELECT_VIDEO_REQUEST_CODE = 202;
    private ProgressBar progressBar;
    private Uri fileUri;
    /**
     * Static so the static compress tasks and the static image adapter can reach it without an
     * activity reference. init clears it, so each new screen starts with no images. Upload reads
     * it for the image parts and featured flags.
     */
    private static ArrayList<ImageModel> imageList = new ArrayList<>();
    /**
     * Id of the chosen city, sent as "city". Only a tap in the city dialog sets it.
     */
    String text_city_id;
    /**
     * Records which button started the permission request, so onRequestPermissionsResult can
     * resume with the video chooser or the image chooser.
     */
    boolean isVideo = false;
    /**
     * Null means no video is attached. It is set from a recording or a gallery pick, and cleared
     * by the remove button.
     */
    String videoPath = null;
    /**
     * Path of the JPEG thumbnail written during Upload.
     */
    String thumbPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        loadingDialog = new LoadingDialog(AddProductActivity.this);
        init();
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
        add_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVideo = false;
                // Only CAMERA is checked, but storage permissions are asked for together with it
                // under request code 200. requestPermissions exists only from API 23, so on older
                // versions a missing camera permission leads to no prompt and no chooser.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200);
                    }
                } else {
                    addImage();
                }
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so only one message
                // appears per tap. For example, an empty title with an empty price marks only the
                // title field.
                if (text_product_category.getText() != null && text_product_sub_category.getText() != null && text_product_title.getText() != null && text_product_desc.getText() != null && text_product_price.getText() != null && text_city.getText() != null) {
                    if (text_product_category.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select category", Toast.LENGTH_LONG).show();
                    } else if (layout_p_sub_category.getVisibility() == View.VISIBLE && text_product_sub_category.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select sub category", Toast.LENGTH_LONG).show();
                    } else if (text_product_title.getText().toString().isEmpty()) {
                        text_product_title.setError("required");
                    } else if (text_product_desc.getText().toString().isEmpty()) {
                        text_product_desc.setError("required");
                    } else if (text_product_price.getText().toString().isEmpty()) {
                        text_product_price.setError("required");
                    } else if (text_city.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select city", Toast.LENGTH_LONG).show();
                    } else {
                        // A listing needs at least one image or one video. Featured-image rules
                        // are checked later, inside Upload.
                        if (videoPath == null && imageList.size() == 0) {
                            Toast.makeText(getApplicationContext(), "minimum one image require or video", Toast.LENGTH_LONG).show();
                        } else {
                            // Each text field becomes a text/plain part keyed by the form field
                            // name the server reads. The user id comes from stored preferences.
                            HashMap<String, RequestBody> hashMap = new HashMap<>();
                            hashMap.put("user_id", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID)));
                            hashMap.put("pname", RequestBody.create(MediaType.parse("text/plain"), text_product_title.getText().toString()));
                            hashMap.put("price", RequestBody.create(MediaType.parse("text/plain"), text_product_price.getText().toString()));
                            // If a sub-category was picked, cat_id holds its id; otherwise it
                            // holds the top-level category id.
                            hashMap.put("category", RequestBody.create(MediaType.parse("text/plain"), cat_id));
                            hashMap.put("description", RequestBody.create(MediaType.parse("text/plain"), text_product_desc.getText().toString()));
                            hashMap.put("city", RequestBody.create(MediaType.parse("text/plain"), text_city_id));
                            if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                                Upload(hashMap);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                }
            }
        });
    }


    /**
     * Builds the file parts and sends the listing. For each image it adds an "image[]" part and a
     * matching "1" or "0" flag at the same index, and counts the flags set to "1" in
     * isDefaultImage. For example, with three images where the second is featured, the flags are
     * "0","1","0" and isDefaultImage becomes 1.
     */
    private void Upload(HashMap<String, RequestBody> hashMap) {
        ArrayList<MultipartBody.Part> partList = new ArrayList<>();
        ArrayList<RequestBody> image_is_feature = new ArrayList<>();
        MultipartBody.Part vidoeFileToUpload = null;
        MultipartBody.Part thumbFileToUpload = null;
        int isDefaultImage = 0;

        for (int i = 0; i < imageList.size(); i++) {
            File file = new File(imageList.get(i).getImage());
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
            // The part's filename is the full stored path of the compressed image, not just its
            // last segment.
            MultipartBody.Part part = MultipartBody.Part.createFormData("image[]", imageList.get(i).getImage(), requestBody);

            // The checkbox handler in RecyclerViewImageAdapter clears every flag before setting
            // the tapped one. This count is therefore 1 after any checkbox tap and 0 if none was
            // tapped.
            if (imageList.get(i).isImage_status()) {
                image_is_feature.add(RequestBody.create(MediaType.parse("text/plain"), "1"));
                isDefaultImage++;
            } else {
                image_is_feature.add(RequestBody.create(MediaType.parse("text/plain"), "0"));

            }
            partList.add(part);
        }

        // The thumbnail is taken from the video at upload time and written as a JPEG through
        // saveBitmap; only that file's path is sent. A video with no readable frame sends none.
        if (videoPath != null && !videoPath.isEmpty()) {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumbnail != null) {
                thumbPath = saveBitmap(thumbnail);
            }
        }
        // When no thumbnail was written, an empty "thumb_file" part with an empty filename is
        // still added, so the call always carries a thumbnail field.
        if (thumbPath != null && !thumbPath.isEmpty()) {
            File file = new File(thumbPath);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
            thumbFileToUpload = MultipartBody.Part.createFormData("thumb_file", file.getName(), requestBody);
        } else {
            thumbFileToUpload = MultipartBody.Part.createFormData("thumb_file", "", RequestBody.create(MediaType.parse("image/*"), ""));
        }


        // The video goes as video/mp4 under "video" with its own file name. Without a video an
        // empty part of the same name is sent in its place.
        if (videoPath != null && !videoPath.isEmpty()) {
            File file = new File(videoPath);
            RequestBody requestBody = RequestBody.create(MediaType.parse("video/mp4"), file);
            vidoeFileToUpload = MultipartBody.Part.createFormData("video", file.getName(), requestBody);
        } else {
            vidoeFileToUpload = MultipartBody.Part.createFormData("video", "", RequestBody.create(MediaType.parse("video/mp4"), ""));
        }

        // Both branches send the same request. It is sent only when an image is flagged
        // featured, or, with a video, when there are no images; otherwise a toast asks for a
        // default image.
        if (videoPath == null) {
            if (isDefaultImage != 0) {
                // The loading dialog opens before the call is queued. Both callbacks hide it, so
                // it does not outlive the request.
                loadingDialog.show(getString(R.string.please_wait));
                Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).uploadProduct(hashMap, partList, image_is_feature,vidoeFileToUpload,thumbFileToUpload);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        loadingDialog.hide();
                        // Retrofit gives a null body for non-2xx responses and for empty bodies.
                        // In that case the dialog only closes and no message is shown.
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.isSuccess()) {
                                Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                                // On success the app returns to MainActivity and this screen
                                // finishes, so the back button does not return to the filled-in
                                // form.
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        // Reached on transport errors or when the response cannot be converted;
                        // the user sees the generic network error string.
                        Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        loadingDialog.hide();
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), "Please select default image", Toast.LENGTH_LONG).show();
            }
        } else {
            // With a video attached, the upload goes ahead either with no images or with a
            // featured image. For example, a video plus two images and no checkbox tapped gives
            // isDefaultImage 0 and size 2, so the toast shows instead.
            if (isDefaultImage != 0 || imageList.size() == 0) {
                loadingDialog.show(getString(R.string.please_wait));
                Call<CommonResponse> call = ApiClient.getClient().create(ApiService.class).uploadProduct(hashMap, partList, image_is_feature,vidoeFileToUpload,thumbFileToUpload);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        loadingDialog.hide();
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.isSuccess()) {
                                Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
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
            } else {
                Toast.makeText(getApplicationContext(), "Please select default image", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Finds every view that onCreate's listeners and the pickers use, and wires the back, video
     * preview, remove-video and add-video buttons. It must run before onCreate attaches its
     * listeners, because those listeners use these fields.
     */
    private void init() {
        progressBar = findViewById(R.id.progress_bar);
        back = findViewById(R.id.back);
        images_recycler = findViewById(R.id.images_recycler);
        btnUpload = findViewById(R.id.btnUpload);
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
        // Drops images left in the static list by an earlier instance of this screen.
        imageList.clear();
        text_city = findViewById(R.id.text_city);
        text_product_title = findViewById(R.id.text_product_title);
        text_product_desc = findViewById(R.id.text_product_desc);
        text_product_price = findViewById(R.id.text_product_price);
        text_product_category = findViewById(R.id.text_product_category);
        text_product_sub_category = findViewById(R.id.text_product_sub_category);

        add_video = findViewById(R.id.add_video);
        videoString = findViewById(R.id.videoString);
        imageVideo = findViewById(R.id.imageVideo);
        videoViewLayout = findViewById(R.id.videoViewLayout);
        removeVideo = findViewById(R.id.removeVideo);
        imageVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the video whose path onActivityResult stored in videoString together with
                // videoPath.
                startActivity(new Intent(getApplicationContext(), VideoPlayActivity.class)
                        .putExtra("video", videoString.getText().toString()));
            }
        });
        removeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the preview and nulling videoPath is enough to detach the video. Upload
                // and the image-or-video check both test videoPath.
                videoViewLayout.setVisibility(View.GONE);
                videoPath = null;

            }
        });

        add_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the permission check, so that a grant in onRequestPermissionsResult
                // opens the video chooser.
                isVideo = true;
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200);
                    }
                } else {
                    AddVideo();
                }
            }
        });
    }

    /**
     * Offers recording or a gallery pick. Item 0 records with the camera, any other item picks
     * from the gallery, and each path starts a result handled in onActivityResult.
     */
    private void AddVideo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Product Image");
        CharSequence[] options = new CharSequence[]{"Record From Camera", "Select From Gallery"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getApplicationContext() != null && intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                            try {
                                fileUri = Uri.fromFile(getOutputMediaFile());
                                if (null != fileUri) {
                                    Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.fenvidex.provider", new File(fileUri.getPath()));
                                    // In MediaStore, a quality value of 1 asks the camera for high
                                    // quality, where 0 means low.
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
                            if (null != fileUri) {
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
                            }
                        }
                    }
                } else {
                    // From API 23 the picker uses ACTION_GET_CONTENT filtered to video types.
                    // Older versions pick from the external video MediaStore.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        builder.create().show();
    }


    /**
     * Returns a path in the public Pictures directory, under MYM/Images/Originals, named VID_
     * followed by the local time as yyyyMMdd_HHmmss and .mp4. The directory is created if it is
     * missing. The method does not check whether creation worked, and it creates no file; the
     * camera app writes it.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MYM/Images/Originals");
        try {
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator
                + "VID_" + timeStamp + ".mp4");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the loader, fetches cities, and on a non-empty list builds a dimmed dialog with a
     * search box and a list. An empty or null list only hides the loader, so nothing opens.
     */
    private void getCity() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).getCity().enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                loadingDialog.hide();
                CityResponse cityResponse = response.body();
                if (cityResponse != null && cityResponse.getCityArrayList() != null && cityResponse.getCityArrayList().size() > 0) {
                    cityDialog = new Dialog(AddProductActivity.this);
                    // The width and height set here are later replaced by setAttributes with the
                    // copied params. The final window is the full width of the screen and as tall
                    // as its content, centered.
                    cityDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cityDialog.setContentView(R.layout.layout_city_list);
                    cityDialog.setCanceledOnTouchOutside(true);
                    cityDialog.setCancelable(true);
                    if (cityDialog.getWindow() != null) {
                        cityDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                        wmlp.copyFrom(cityDialog.getWindow().getAttributes());
                        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        cityDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cityDialog.getWindow().setGravity(Gravity.CENTER);
                        wmlp.dimAmount = 0.7f;
                        // Assigning flags replaces the copied window flags with FLAG_DIM_BEHIND
                        // alone. A dimAmount of 0.7 darkens the screen behind the dialog by 70
                        // percent.
                        wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        cityDialog.getWindow().setAttributes(wmlp);
                    }
                    cityDialog.show();
                    RecyclerView city_recycler = cityDialog.findViewById(R.id.city_recycler);
                    EditText text_dialog_search = cityDialog.findViewById(R.id.text_dialog_search);
                    // Only afterTextChanged does work. It resets cityList to the full list and
                    // then filters, so deleting characters brings back cities that an earlier,
                    // longer query had hidden.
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
                    // temp ends up as the same list object as cityList, and the new ArrayList is
                    // discarded. Filtering assigns new lists to cityList without changing this
                    // one, so temp stays the full response.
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
     * Keeps the cities whose name contains the query, ignoring case. For example, "FIELD" keeps
     * "Northfield". An empty query keeps every city, because every string contains "".
     */
    private void filter(String text) {
        ArrayList<CityResponse.City> filteredList = new ArrayList<>();
        for (CityResponse.City item : cityList) {
            if (item.getCity_name().toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }
        cityAdapter.filterList(filteredList);
    }

    /**
     * Same flow as getCity for top-level categories, without a search box. The adapter gets its
     * own reference to the response list.
     */
    private void getCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).getCategories().enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                if (categoryResponse != null && categoryResponse.getCategoryArrayList() != null && categoryResponse.getCategoryArrayList().size() > 0) {
                    categoryDialog = new Dialog(AddProductActivity.this);
                    categoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    categoryDialog.setContentView(R.layout.layout_category_list);
                    categoryDialog.setCanceledOnTouchOutside(true);
                    categoryDialog.setCancelable(true);
                    if (categoryDialog.getWindow() != null) {
                        categoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                        wmlp.copyFrom(categoryDialog.getWindow().getAttributes());
                        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        categoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        categoryDialog.getWindow().setGravity(Gravity.CENTER);
                        wmlp.dimAmount = 0.7f;
                        wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        categoryDialog.getWindow().setAttributes(wmlp);
                    }
                    categoryDialog.show();
                    RecyclerView category_recycler = categoryDialog.findViewById(R.id.category_recycler);
                    categoryAdapter = new CategoryAdapter(categoryResponse.getCategoryArrayList());
                    category_recycler.setAdapter(categoryAdapter);
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Fetches children of main_cat_id and shows them in the same dialog layout as categories. A
     * tap there overwrites cat_id only.
     */
    private void getSubCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).getSubCategories(main_cat_id).enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                if (categoryResponse != null && categoryResponse.getCategoryArrayList() != null && categoryResponse.getCategoryArrayList().size() > 0) {
                    subCategoryDialog = new Dialog(AddProductActivity.this);
                    subCategoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    subCategoryDialog.setContentView(R.layout.layout_category_list);
                    subCategoryDialog.setCanceledOnTouchOutside(true);
                    subCategoryDialog.setCancelable(true);
                    if (subCategoryDialog.getWindow() != null) {
                        subCategoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                        wmlp.copyFrom(subCategoryDialog.getWindow().getAttributes());
                        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        subCategoryDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        subCategoryDialog.getWindow().setGravity(Gravity.CENTER);
                        wmlp.dimAmount = 0.7f;
                        wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        subCategoryDialog.getWindow().setAttributes(wmlp);
                    }

                    subCategoryDialog.show();
                    RecyclerView category_recycler = subCategoryDialog.findViewById(R.id.category_recycler);
                    subCategoryAdapter = new SubCategoryAdapter(categoryResponse.getCategoryArrayList());
                    category_recycler.setAdapter(subCategoryAdapter);
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 200 is shared by the image and video buttons; isVideo decides which chooser
        // opens after a grant.
        if (requestCode == 200) {
            if (grantResults.length > 0) {
                // The last result is for CAMERA, the permission checked before asking; storage
                // write may be always denied on newer Android.
                if (grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
                } else {
                    if (isVideo) {
                        AddVideo();
                    } else {
                        addImage();
                    }
                }
            }
        }
    }

    /**
     * Reads the activity's cityList directly instead of holding its own copy, so filterList works
     * by replacing that field and refreshing.
     */
    public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityHolder> {
        @Override
        public CityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new CityHolder(view);
        }

        @Override
        public void onBindViewHolder(CityHolder holder, int position) {
            // Uses the holder's current adapter position, so the row's name and the city chosen on
            // tap follow the list as it is filtered.
            holder.text_dialog_city.setText(cityList.get(holder.getAdapterPosition()).getCity_name());
            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores both the id sent on upload and the name shown in the form, then
                    // closes the dialog.
                    text_city_id = cityList.get(holder.getAdapterPosition()).getCity_id();
                    text_city.setText(cityList.get(holder.getAdapterPosition()).getCity_name());
                    cityDialog.dismiss();
                }
            });

        }

        @Override
        public int getItemCount() {
            return cityList.size();
        }

        /**
         * Swaps the activity's list for the filtered one and redraws every row.
         */
        void filterList(ArrayList<CityResponse.City> filteredList) {
            cityList = filteredList;
            notifyDataSetChanged();
        }

        public class CityHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            public CityHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);

            }
        }
    }

    /**
     * Lists top-level categories. A tap sets the category fields and shows or hides the
     * sub-category row, depending on whether the category reports children.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyHolder> {
        private ArrayList<CategoryResponse.Category> categoryList;

        CategoryAdapter(ArrayList<CategoryResponse.Category> categoryList) {
            this.categoryList = categoryList;

        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            holder.text_dialog_city.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An is_sub value of "1" shows the sub-category row and clears any earlier
                    // sub-category text, so validation asks for a new pick. For example, picking a
                    // parent with id 5 sets cat_id and main_cat_id to 5 until a sub-category
                    // replaces cat_id.
                    if (categoryList.get(holder.getAdapterPosition()).getIs_sub().equals("1")) {
                        layout_p_sub_category.setVisibility(View.VISIBLE);
                        text_product_category.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
                        cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        main_cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        text_product_sub_category.setText(null);
                    } else {
                        // Without sub-categories the row is hidden, so validation skips it, and
                        // the top-level id is the one uploaded.
                        layout_p_sub_category.setVisibility(View.GONE);
                        text_product_category.setText(categoryList.get(holder.getAdapterPosition()).getTitle());
                        cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();
                        main_cat_id = categoryList.get(holder.getAdapterPosition()).getCategoryId();

                    }

                    categoryDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return categoryList.size();
        }

        public class MyHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            public MyHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);

            }
        }
    }

    /**
     * Lists the children of main_cat_id. A pick writes only cat_id and the sub-category text;
     * main_cat_id stays, so reopening the list fetches the same parent's children.
     */
    public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.MyHolder> {
        private ArrayList<CategoryResponse.Category> subCategoryList;

        SubCategoryAdapter(ArrayList<CategoryResponse.Category> subCategoryList) {
            this.subCategoryList = subCategoryList;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            holder.text_dialog_city.setText(subCategoryList.get(holder.getAdapterPosition()).getTitle());
            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

        public class MyHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            public MyHolder(View itemView) {
                super(itemView);
                text_dialog_city = itemView.findViewById(R.id.text_dialog_city);

            }
        }
    }

    /**
     * Routes each result by request code. Camera and gallery images go to a compress task, and
     * videos update videoPath and the preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera wrote the photo to currentPhotoPath, which createImageFile set before
            // launch, so the returned Intent is not needed here.
            CompressImageTask compressImageTask = new CompressImageTask(AddProductActivity.this, images_recycler, progressBar);
            compressImageTask.execute(currentPhotoPath);
        } else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            // A single pick arrives in getData(). Several picks, which openGallery allows from API
            // 23, arrive as ClipData instead.
            String realPath = null;
            if (getApplicationContext() != null) {
                if (data.getData() != null) {
                    Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    if (selectedImageUri.toString().startsWith("content")) {
                        Cursor cursor = getApplicationContext().getContentResolver().query(selectedImageUri, projection, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            realPath = cursor.getString(columnIndex);
                            cursor.close();
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            realPath = selectedImageUri.getPath();
                        }
                    }
                    // A null path means the Uri gave no file path. The stream is decoded and
                    // written out as a JPEG by saveBitmap, and that copy is compressed. Any
                    // exception drops the image silently.
                    if (realPath == null) {
                        try {
                            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(selectedImageUri);
                            if (inputStream != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                if (bitmap != null) {
                                    realPath = saveBitmap(bitmap);
                                    CompressImageTask compressImageTask = new CompressImageTask(AddProductActivity.this, images_recycler, progressBar);
                                    compressImageTask.execute(realPath);
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        CompressImageTask compressImageTask = new CompressImageTask(AddProductActivity.this, images_recycler, progressBar);
                        compressImageTask.execute(realPath);
                    }

                } else if (data.getClipData() != null) {
                    // Each selected item is resolved the same way as a single pick and collected,
                    // and then a chain of tasks compresses them one after another.
                    ArrayList<File> tempFileList = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri imageUri = clipData.getItemAt(i).getUri();
                        String[] projection = {MediaStore.Images.Media.DATA};
                        if (imageUri.toString().startsWith("content")) {
                            Cursor cursor = getApplicationContext().getContentResolver().query(imageUri, projection, null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                realPath = cursor.getString(columnIndex);
                                if (realPath != null && !realPath.isEmpty()) {
                                    tempFileList.add(new File(realPath));
                                }
                                cursor.close();
                            } else {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                realPath = imageUri.getPath();
                                if (realPath != null && !realPath.isEmpty()) {
                                    tempFileList.add(new File(realPath));
                                }
                            }
                        } else {
                            realPath = imageUri.getPath();
                            if (realPath != null && !realPath.isEmpty()) {
                                tempFileList.add(new File(realPath));
                            }
                        }
                        // realPath is reassigned on every branch of each iteration, so null here
                        // means only this item gave no path, and it falls back to decoding the
                        // stream into a saved JPEG.
                        if (realPath == null) {
                            try {
                                InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(imageUri);
                                if (inputStream != null) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                    if (bitmap != null) {
                                        realPath = saveBitmap(bitmap);
                                        if (realPath != null && !realPath.isEmpty()) {
                                            tempFileList.add(new File(realPath));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else if (realPath.isEmpty()) {
                            tempFileList.add(new File(realPath));
                        }
                    }

                    // Starts the chain at index 0, with the batch size as the stop marker, when
                    // any item gave a file.
                    if (tempFileList.size() > 0) {
                        CompressMultipleImageTask compressMultipleImageTask = new CompressMultipleImageTask(AddProductActivity.this, tempFileList.size(), 0, tempFileList, progressBar, images_recycler);
                        compressMultipleImageTask.execute(tempFileList.get(0).getAbsolutePath());
                    }
                }
            }
        }else if(requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK) {
                // fileUri is the file made in AddVideo before recording. Its path becomes both the
                // preview path and the upload path.
                if (fileUri.getPath() != null) {
                    videoString.setText(fileUri.getPath());
                    videoPath =  fileUri.getPath();
                    if (videoPath != null && !videoPath.isEmpty()) {
                        videoViewLayout.setVisibility(View.VISIBLE);
                        // createVideoThumbnail returns null when no frame can be read, and
                        // setImageBitmap(null) then leaves the preview empty.
                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        imageVideo.setImageBitmap(thumbnail);

                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "User cancelled video recording", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Failed to record video", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == GALLERY_SELECT_VIDEO_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK) {
                // The Uri is resolved to a file path by GeneralUtils.getFilePath. Any exception
                // leaves videoPath and the preview as they were.
                Uri selectedVideoUri = data.getData();
                try {
                    String path = GeneralUtils.getFilePath(AddProductActivity.this, selectedVideoUri);
                    if (selectedVideoUri != null) {
                        videoString.setText(path);
                        videoPath =  path;
                        if (videoPath != null && !videoPath.isEmpty()) {
                            videoViewLayout.setVisibility(View.VISIBLE);
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            imageVideo.setImageBitmap(thumbnail);

                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Offers the camera or the gallery for a product image. Item 0 opens the camera; any other
     * item opens the gallery.
     */
    private void addImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Product Image");
        CharSequence[] options = new CharSequence[]{"Camera", "Gallery"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });
        builder.create().show();
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext() != null && takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.fenvidex.provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (getApplicationContext() != null && takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes an empty .jpg in this app's external Pictures directory. createTempFile inserts random
     * digits between the JPEG_<timestamp>_ prefix and the suffix, so photos taken in the same
     * second get different names. It returns null only when the context is null.
     */
    private File createImageFile() throws IOException {
        File image = null;
        if (getApplicationContext() != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            currentPhotoPath = image.getAbsolutePath();
        }
        return image;
    }

    /**
     * From API 23 the picker allows several images at once, and they come back as ClipData. Older
     * versions use a single-item MediaStore pick.
     */
    private void openGallery() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        } else {
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named IMG_ plus the current epoch milliseconds in
     * the public Pictures folder, under MYM/Images/Originals. Write errors are only logged, and
     * the path is returned either way.
     */
    private String saveBitmap(Bitmap bitmap) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MYM/Images/Originals");
        try {
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/MYM/Images/Originals";
        File file = new File(extStorageDirectory, "IMG_" + System.currentTimeMillis() + ".jpg");
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }


    /**
     * Compresses a batch one file at a time. Each task's onPostExecute starts the task for the
     * next index, so results join imageList in selection order. For example, with three files the
     * tasks run at positions 0, 1 and 2, and only position 2, equal to totalSize - 1, attaches the
     * adapter and hides the progress bar.
     */
    private static class CompressMultipleImageTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<ProgressBar> progressBarWeakReference;
        private final WeakReference<RecyclerView> imageRecyclerViewWeakReference;
        /**
         * totalSize is the batch size and position is this task's index into tempFileList; the two
         * together decide whether to end the chain or continue it.
         */
        int totalSize, position;
        ArrayList<File> tempFileList;

        CompressMultipleImageTask(Activity activity, int totalSize, int listPosition, ArrayList<File> tempFileList, ProgressBar progressBar, RecyclerView recyclerView) {
            activityWeakReference = new WeakReference<>(activity);
            progressBarWeakReference = new WeakReference<>(progressBar);
            imageRecyclerViewWeakReference = new WeakReference<>(recyclerView);
            this.totalSize = totalSize;
            this.position = listPosition;
            this.tempFileList = tempFileList;
        }

        @Override
        protected void onPreExecute() {
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String filePath = null;
            if (strings.length != 0 && strings[0] != null) {
                // Runs off the main thread. The path returned by ImageCompressor.compress becomes
                // the image entry, even when it is null.
                filePath = ImageCompressor.compress(strings[0]);
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            ImageModel model = new ImageModel();
            model.setImage(filePath);
            // onPostExecute runs on the main thread, so the static list is changed only there, in
            // the order the chain finishes.
            imageList.add(model);
            if (position == totalSize - 1) {
                RecyclerViewImageAdapter recyclerViewImageAdapter = new RecyclerViewImageAdapter(activityWeakReference.get());
                imageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
                imageRecyclerViewWeakReference.get().setAdapter(recyclerViewImageAdapter);
                progressBarWeakReference.get().setVisibility(View.GONE);

            } else {
                position = position + 1;
                // The next task gets the same file list and the next index. Its size matches
                // totalSize, because the list does not change during the chain.
                CompressMultipleImageTask compressMultipleImageTask = new CompressMultipleImageTask(activityWeakReference.get(), tempFileList.size(), position, tempFileList, progressBarWeakReference.get(), imageRecyclerViewWeakReference.get());
                compressMultipleImageTask.execute(tempFileList.get(position).getAbsolutePath());
            }
        }
    }

    /**
     * Compresses one image, whether from the camera or a single gallery pick, appends it to
     * imageList, and rebuilds the image list view.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<RecyclerView> imageRecyclerViewWeakReference;
        private WeakReference<ProgressBar> progressBarWeakReference;

        CompressImageTask(Activity activity, RecyclerView recyclerView, ProgressBar progressBar) {
            activityWeakReference = new WeakReference<>(activity);
            imageRecyclerViewWeakReference = new WeakReference<>(recyclerView);
            progressBarWeakReference = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPreExecute() {
            progressBarWeakReference.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String filePath = null;
            if (strings.length != 0 && strings[0] != null) {
                filePath = ImageCompressor.compress(strings[0]);
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            progressBarWeakReference.get().setVisibility(View.GONE);
            ImageModel model = new ImageModel();
            model.setImage(filePath);
            imageList.add(model);
            // A new adapter is set after each image, so the list redraws from the full static
            // imageList.
            RecyclerViewImageAdapter recyclerViewImageAdapter = new RecyclerViewImageAdapter(activityWeakReference.get());
            imageRecyclerViewWeakReference.get().setVisibility(View.VISIBLE);
            imageRecyclerViewWeakReference.get().setAdapter(recyclerViewImageAdapter);
        }
    }


    /**
     * Shows every entry of the static imageList with a remove button and a featured checkbox. Both
     * controls change the list's models directly, which Upload reads later.
     */
    public static class RecyclerViewImageAdapter extends RecyclerView.Adapter<RecyclerViewImageAdapter.ViewHolder> {
        private LayoutInflater mInflater;

        RecyclerViewImageAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.layout_image_remove, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Decodes the full image file on every bind. If decoding fails, for example because
            // the path is null, the profile drawable is shown instead.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(holder.getAdapterPosition()).getImage(), options);
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageResource(R.drawable.ic_profile);
            }


            holder.remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position given at bind time, and the full refresh that follows
                    // rebinds every row with current positions.
                    imageList.remove(position);
                    notifyDataSetChanged();
                }
            });
            // The checkbox mirrors the model's featured flag on each bind, so recycled rows do not
            // keep another image's checked state.
            if (imageList.get(position).isImage_status()) {
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(false);
            }
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes the choice single: every flag is cleared, then the tapped row's flag
                    // is set, and the refresh unchecks the other boxes. Upload sends this flag as
                    // "1" for the featured image.
                    for (int i = 0; i < imageList.size(); i++) {
                        imageList.get(i).setImage_status(false);
                    }
                    imageList.get(holder.getAdapterPosition()).setImage_status(true);
                    notifyDataSetChanged();

                }
            });


        }

        @Override
        public int getItemCount() {
            return imageList.size();
        }


        /**
         * Holds the thumbnail, remove button and featured checkbox of one row.
         */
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
}
