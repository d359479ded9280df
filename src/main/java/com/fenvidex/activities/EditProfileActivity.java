/*
 * Loads the stored profile from Preferences into the form and lets the user pick a city from a
 * server list and a new photo from the camera or gallery. It then sends everything as one
 * multipart request. The name and email fields, the shown city and text_city_id all start from
 * Preferences. A row tap in the city dialog replaces both the city name and text_city_id, and a
 * picked photo sets imagePath only after it has been compressed on a worker thread. Save checks
 * the fields in order before updateProfile runs, and a successful reply is written back to
 * Preferences before the screen closes.
 */
package com.fenvidex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.CityResponse;
import com.fenvidex.model.SignUpResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.ImageCompressor;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the signed-in user's names, email, city and photo. The saved profile goes back into
 * Preferences, where ProfileActivity reads it in onResume.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Request codes that tie the camera and gallery results to onActivityResult and the camera
     * permission answer to onRequestPermissionsResult; the first two must stay distinct because
     * onActivityResult picks the source path by comparing against REQUEST_TAKE_PHOTO.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int SELECT_PICTURE = 102;
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    ImageView back;
    CircleImageView user_profile_photo;
    EditText text_first_name, text_last_name, text_email, text_city;
    TextView btnSave;
    LoadingDialog loadingDialog;
    /**
     * Kept as a field so a row click inside CityAdapter can dismiss it; each showCityDialog call
     * replaces it with a new dialog.
     */
    Dialog cityDialog;
    /** The city id sent as "city"; imagePath stays null until a new photo is picked. */
    String text_city_id, currentPhotoPath, imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // One loading dialog is shared by both network calls: each call shows it before enqueueing
        // and hides it in both callbacks.
        loadingDialog = new LoadingDialog(this);

        back = findViewById(R.id.back);
        user_profile_photo = findViewById(R.id.user_profile_photo);
        text_first_name = findViewById(R.id.text_first_name);
        text_last_name = findViewById(R.id.text_last_name);
        text_email = findViewById(R.id.text_email);
        text_city = findViewById(R.id.text_city);
        btnSave = findViewById(R.id.btnSave);

        // The form starts from the stored values, so saving without edits sends the same profile
        // back to the server.
        text_first_name.setText(Preferences.getStringPreference(this, ConstantsUtils.USER_FIRS_NAME));
        text_last_name.setText(Preferences.getStringPreference(this, ConstantsUtils.USER_LAST_NAME));
        text_email.setText(Preferences.getStringPreference(this, ConstantsUtils.USER_EMAIL));
        text_city.setText(Preferences.getStringPreference(this, ConstantsUtils.USER_CITY));
        // This id, not the name shown in text_city, is what updateProfile sends as "city"; only a
        // tap on a row in the city dialog changes it.
        text_city_id = Preferences.getStringPreference(this, ConstantsUtils.USER_CITY_ID);
        // Loads the stored photo URL; if the load fails, the round logo is shown instead.
        Glide.with(getApplicationContext()).load(Preferences.getStringPreference(this, ConstantsUtils.USER_PROFILE_IMAGE))
                .error(R.drawable.logo_round)
                .placeholder(R.drawable.placeholder_img).into(user_profile_photo);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The city list is fetched again on every tap, and only when a connection is reported;
        // offline, only a toast appears.
        text_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCity();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });

        user_profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImage();
            }
        });

        // Checks run top to bottom, so an empty first name hides a bad email until it is filled.
        // The email format is tested only once the field is non-empty. The connection is checked
        // last, so an offline user still sees field errors first.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing field gets an error, as on the sign-up screen.
                if (text_first_name.getText().toString().isEmpty()) {
                    text_first_name.setError("required");
                } else if (text_last_name.getText().toString().isEmpty()) {
                    text_last_name.setError("required");
                } else if (text_email.getText().toString().isEmpty()) {
                    text_email.setError("required");
                } else if (!GeneralUtils.validateEmail(text_email.getText().toString())) {
                    text_email.setError("Not Valid");
                } else if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    updateProfile();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Wraps a string as a text/plain RequestBody, which Retrofit sends as-is instead of passing it
     * through its converter, so the server receives the raw text of each field.
     */
    private RequestBody textPart(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private void updateProfile() {
        // Part names are the form fields the server reads: user_id comes from Preferences, the
        // names and email from the form, and city from text_city_id.
        HashMap<String, RequestBody> partMap = new HashMap<>();
        partMap.put("user_id", textPart(Preferences.getStringPreference(this, ConstantsUtils.USER_ID)));
        partMap.put("fname", textPart(text_first_name.getText().toString()));
        partMap.put("lname", textPart(text_last_name.getText().toString()));
        partMap.put("email", textPart(text_email.getText().toString()));
        partMap.put("city", textPart(text_city_id));
        // Passed to the call as null when no photo was picked on this screen.
        MultipartBody.Part imagePart = null;
        if (imagePath != null) {
            // The local file path doubles as the part's file name.
            imagePart = MultipartBody.Part.createFormData("image", imagePath,
                    RequestBody.create(MediaType.parse("image/*"), new File(imagePath)));
        }

        loadingDialog.show(getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).updateProfile(partMap, imagePart).enqueue(new Callback<SignUpResponse>() {
            @Override
            public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                loadingDialog.hide();
                // Retrofit gives a null body for a non-2xx or unparsable reply; then nothing is
                // shown and the screen stays open with the user's input intact.
                SignUpResponse profile = response.body();
                if (profile != null) {
                    // The server's message is shown whether or not the update succeeded.
                    Toast.makeText(getApplicationContext(), profile.getMessage(), Toast.LENGTH_LONG).show();
                    if (profile.isSuccess()) {
                        // The same keys sign-in stores, except the messaging token.
                        String[][] values = {
                                {ConstantsUtils.USER_FIRS_NAME, profile.getFname()},
                                {ConstantsUtils.USER_ID, profile.getUser_id()},
                                {ConstantsUtils.USER_LAST_NAME, profile.getLname()},
                                {ConstantsUtils.USER_MOBILE, profile.getMobile_no()},
                                {ConstantsUtils.USER_EMAIL, profile.getEmail()},
                                {ConstantsUtils.USER_CITY, profile.getCity()},
                                {ConstantsUtils.USER_CITY_ID, profile.getCity_id()},
                                {ConstantsUtils.USER_PROFILE_IMAGE, profile.getImage()},
                                {ConstantsUtils.USER_MOBILE_VISIBILITY, profile.getPrivacy()},
                                {ConstantsUtils.USER_GENERAL_NOTIFICATION, profile.getGeneral()},
                                {ConstantsUtils.USER_CHAT_NOTIFICATION, profile.getChat()}};
                        Preferences.setBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN, true);
                        // Each row is a key followed by its value. The values come from the reply,
                        // not the form, so what the server returns (for example a new image URL)
                        // is what later screens read.
                        for (String[] value : values) {
                            Preferences.setStringPreference(getApplicationContext(), value[0], value[1]);
                        }
                        // Closing only on success means a rejected update leaves the form as
                        // typed, ready for another try.
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<SignUpResponse> call, Throwable t) {
                loadingDialog.hide();
                // A transport failure only reports a network error; the form and any picked photo
                // are kept.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getCity() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiClient.getClient().create(ApiService.class).getCity().enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                loadingDialog.hide();
                CityResponse cityResponse = response.body();
                // A null body, a missing list or an empty list opens no dialog and shows no
                // message.
                if (cityResponse != null && cityResponse.getCityArrayList() != null && cityResponse.getCityArrayList().size() > 0) {
                    showCityDialog(cityResponse.getCityArrayList());
                }
            }

            @Override
            public void onFailure(Call<CityResponse> call, Throwable t) {
                // A failed fetch only hides the loading dialog; the city field stays as it was.
                loadingDialog.hide();
            }
        });
    }

    /**
     * Searchable city list; every keystroke filters the full list by a case-insensitive substring.
     */
    private void showCityDialog(final ArrayList<CityResponse.City> cities) {
        cityDialog = new Dialog(this);
        cityDialog.setContentView(R.layout.layout_city_list);
        cityDialog.show();
        // Makes the dialog as wide as the screen and as tall as its content.
        cityDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final RecyclerView city_recycler = cityDialog.findViewById(R.id.city_recycler);
        // The list starts unfiltered; the search box below narrows it.
        city_recycler.setAdapter(new CityAdapter(cities));
        EditText text_dialog_search = cityDialog.findViewById(R.id.text_dialog_search);
        text_dialog_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable query) {
                // Filters the original cities list, not the previous matches, so deleting
                // characters widens the result again. An empty query matches every city because
                // any string contains "". For example, the query "an" keeps every name containing
                // "an", "AN" or "An".
                ArrayList<CityResponse.City> matches = new ArrayList<>();
                for (CityResponse.City city : cities) {
                    if (city.getCity_name().toLowerCase().contains(query.toString().toLowerCase())) {
                        matches.add(city);
                    }
                }
                // A new adapter per keystroke replaces the whole list, not just the rows that
                // changed.
                city_recycler.setAdapter(new CityAdapter(matches));
            }
        });
    }

    /**
     * An inner (non-static) class so a row tap can write straight into the activity's text_city,
     * text_city_id and cityDialog.
     */
    public class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<CityResponse.City> cities;

        CityAdapter(ArrayList<CityResponse.City> cities) {
            this.cities = cities;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created; it
            // holds no view references, and onBindViewHolder looks the row's TextView up on each
            // bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final CityResponse.City city = cities.get(position);
            TextView text_dialog_city = holder.itemView.findViewById(R.id.text_dialog_city);
            text_dialog_city.setText(city.getCity_name());
            text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name and the id are set together so the shown city and the id sent on
                    // save stay in step.
                    text_city.setText(city.getCity_name());
                    text_city_id = city.getCity_id();
                    cityDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return cities.size();
        }
    }

    /**
     * Offers two sources: item 0 is the camera and any other index is the gallery.
     */
    private void addImage() {
        new AlertDialog.Builder(this)
                .setTitle("Profile Image")
                .setItems(new CharSequence[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The gallery path asks for no permission here; the camera path checks
                        // CAMERA first, and if it is not granted, it asks and continues in
                        // onRequestPermissionsResult.
                        if (which != 0) {
                            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                                    .setType("image/*"), "Select Picture"), SELECT_PICTURE);
                        } else if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(EditProfileActivity.this,
                                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    }
                }).show();
    }

    /**
     * The camera writes into a new file under the app's Pictures directory, whose path
     * onActivityResult reads from currentPhotoPath.
     */
    private void openCamera() {
        try {
            // createTempFile adds a unique part between the prefix and ".jpg", so repeated shots
            // never reuse a file; the file sits in the app's own external Pictures directory.
            File photoFile = File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg",
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // Stored because the camera writes to the given URI instead of returning the image, so
            // onActivityResult has only this path to find the photo.
            currentPhotoPath = photoFile.getAbsolutePath();
            // The authority must match the FileProvider declared for the app; otherwise
            // getUriForFile throws and the catch below reports no camera.
            Uri photoUri = FileProvider.getUriForFile(getApplicationContext(), "com.fenvidex.provider", photoFile);
            // The grant flags let the camera app write the photo through the content URI.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_TAKE_PHOTO);
        } catch (Exception e) {
            // Catches any failure: the file cannot be created, the URI cannot be built, or no app
            // handles the capture intent.
            Toast.makeText(getApplicationContext(), "No camera available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the permission request was interrupted; then neither the
        // camera nor a toast follows.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The picked photo (a gallery pick is first copied to a file) is compressed off the main
     * thread, then shown and kept for the upload.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick and any unrelated request code leave the current photo and imagePath
        // unchanged.
        if (resultCode != RESULT_OK || (requestCode != REQUEST_TAKE_PHOTO && requestCode != SELECT_PICTURE)) {
            return;
        }
        // The URI is read on the main thread before the worker starts; a camera result does not
        // use it.
        final Uri pickedUri = data != null ? data.getData() : null;
        // Copying a gallery pick and compressing the image run off the main thread so the screen
        // stays responsive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String compressed = null;
                try {
                    // The camera case reads the file the capture wrote to currentPhotoPath; the
                    // gallery case first resolves the picked URI to a file path.
                    compressed = ImageCompressor.compress(requestCode == REQUEST_TAKE_PHOTO ? currentPhotoPath
                            : GeneralUtils.getFilePath(getApplicationContext(), pickedUri));
                } catch (Exception e) {
                    // An unreadable pick leaves the current photo in place.
                }
                final String result = compressed;
                // Views and imagePath are touched only back on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            // imagePath changes only on success, so a failed pick still uploads
                            // any photo picked earlier.
                            imagePath = result;
                            // The preview shows the compressed file, which is exactly what
                            // updateProfile will upload.
                            Glide.with(getApplicationContext()).load(new File(result)).into(user_profile_photo);
                        } else {
                            Toast.makeText(getApplicationContext(), "Could not read the image", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
