/*
 * Runs the registration screen. The user enters name, mobile, email and password, and picks a city
 * from a searchable dialog filled from the server. Sign-up validates the form, posts it together
 * with a Firebase instance token, and on success stores the returned profile in preferences and
 * opens MainActivity. The token comes from an asynchronous Firebase callback, and the city id
 * comes from the picker's click handler. The picker's lists are shared between getCity, filter and
 * the inner CityAdapter, so getCity must build them before the adapter or the search filter can
 * read them.
 */
package com.fenvidex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fenvidex.R;
import com.fenvidex.model.CityResponse;
import com.fenvidex.model.SignUpResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {
    EditText text_first_name, text_last_name, text_mobile, text_city, text_email, text_password, text_conf_password;
    TextView btnSignUp, textSignIn, term_condition;
    CheckBox checkbox_privacy;
    ImageView back;
    /**
     * text_city_id is assigned only when a row in the city dialog is tapped. token stays null
     * until the Firebase success listener in onCreate runs.
     */
    String text_city_id, token;
    LoadingDialog loadingDialog;
    Dialog cityDialog;
    /**
     * Holds the complete list from the last city fetch, so each search can start again from every
     * city rather than from the previous matches.
     */
    ArrayList<CityResponse.City> temp;
    /**
     * The list the adapter currently shows. filterList replaces it with each search result, and
     * the search watcher resets it to temp first.
     */
    private ArrayList<CityResponse.City> cityList;
    CityAdapter cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        loadingDialog = new LoadingDialog(this);
        // init must run before the listeners below, because they use the views that init looks up.
        init();

        // The instance token is requested once, when the screen is created. The sign-up map sends
        // whatever token holds at the moment of the tap, which is null if this listener has not
        // fired yet.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                token = instanceIdResult.getToken();
            }
        });

        ImageView img_pass = findViewById(R.id.img_pass);
        ImageView img_conf_pass = findViewById(R.id.img_conf_pass);

        img_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD is exactly what the else branch assigns, so
                // this test detects the toggle's own "shown" state. Any other input type, including
                // the layout's initial one, is treated as hidden and the first tap reveals the text.
                if (text_password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    // Hiding sets TEXT class plus the PASSWORD variation, which never equals the
                    // bare visible variation. The next tap therefore takes the else branch again.
                    text_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    img_pass.setImageResource(R.drawable.ic_lock);
                } else {
                    text_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    img_pass.setImageResource(R.drawable.ic_lock_open);
                }
            }
        });

        img_conf_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the password field. It compares against the value the else branch
                // sets.
                if (text_conf_password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    text_conf_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    img_conf_pass.setImageResource(R.drawable.ic_lock);
                } else {
                    text_conf_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    img_conf_pass.setImageResource(R.drawable.ic_lock_open);
                }
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms checkbox is checked before any field, so with it unticked only the
                // toast appears and no field errors are set.
                if (checkbox_privacy.isChecked()) {
                    // If any of these getText calls returns null, the tap does nothing and shows
                    // no message.
                    if (text_first_name.getText() != null && text_last_name.getText() != null &&
                            text_mobile.getText() != null && text_email.getText() != null &&
                            text_password.getText() != null && text_conf_password.getText() != null) {

                        // The checks run in order and stop at the first failure, so only one field
                        // gets an error per tap. For example, with an empty last name and a bad
                        // email, only the last-name field is marked.
                        if (text_first_name.getText().toString().isEmpty()) {
                            text_first_name.setError("required");
                        }
                        else if (text_last_name.getText().toString().isEmpty()) {
                            text_last_name.setError("required");
                        }
                        else if (text_mobile.getText().toString().isEmpty()) {
                            text_mobile.setError("required");
                        }
                        else if (text_email.getText().toString().isEmpty()) {
                            text_email.setError("required");
                        }
                        else if (!GeneralUtils.validateEmail(text_email.getText().toString())) {
                            text_email.setError("Not Valid");
                        }
                        else if (text_city.getText().toString().isEmpty()) {
                            text_city.setError("required");
                        }
                        else if (text_password.getText().toString().isEmpty()) {
                            text_password.setError("required");
                        }
                        else if (text_conf_password.getText().toString().isEmpty()) {
                            text_conf_password.setError("required");
                        }
                        else if (!text_password.getText().toString().equals(text_conf_password.getText().toString())) {
                            text_conf_password.setError("Not Match");
                        } else {
                            // The keys must match the parameter names the sign-up endpoint
                            // expects.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("fname", text_first_name.getText().toString());
                            map.put("lname", text_last_name.getText().toString());
                            map.put("mobile_no", text_mobile.getText().toString());
                            map.put("city", text_city_id);
                            map.put("email", text_email.getText().toString());
                            map.put("password", text_password.getText().toString());
                            map.put("token", token);

                            // Connectivity is tested only after every field passes, so validation
                            // errors appear even when offline.
                            if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                                signUp(map);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "You must agree to terms and condition ", Toast.LENGTH_LONG).show();
                }
            }
        });

        term_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), TermsActivity.class));
            }
        });
    }

    /**
     * Shows the loading dialog and posts the form asynchronously. Retrofit runs the callbacks on
     * the main thread, so they can update views and start activities directly.
     */
    private void signUp(HashMap<String, String> map) {
        loadingDialog.show(getString(R.string.please_wait));

        ApiClient.getClient().create(ApiService.class).signUp(map).enqueue(new Callback<SignUpResponse>() {
            @Override
            public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                // The dialog is hidden before the body is inspected, so it disappears on every
                // response, including ones that carry no body.
                loadingDialog.hide();

                SignUpResponse signUpResponse = response.body();

                // Retrofit gives a null body for a non-2xx status, and in that case nothing beyond
                // hiding the dialog happens.
                if (signUpResponse != null) {
                    if (signUpResponse.isSuccess()) {
                        // Setting IS_LOGIN and the profile fields lets later screens treat the
                        // user as signed in. The token stored here is the one that was sent with
                        // the request.
                        Preferences.setBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN, true);
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME, signUpResponse.getFname());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_ID, signUpResponse.getUser_id());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME, signUpResponse.getLname());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME, signUpResponse.getFname());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE, signUpResponse.getMobile_no());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_EMAIL, signUpResponse.getEmail());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY, signUpResponse.getCity());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID, signUpResponse.getCity_id());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_PROFILE_IMAGE, signUpResponse.getImage());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE_VISIBILITY, signUpResponse.getPrivacy());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_GENERAL_NOTIFICATION, signUpResponse.getGeneral());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CHAT_NOTIFICATION, signUpResponse.getChat());
                        Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_TOKEN, token);
                        Toast.makeText(getApplicationContext(), signUpResponse.getMessage(), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        // finish removes this screen from the back stack, so pressing back in
                        // MainActivity does not return to registration.
                        finish();
                    } else {
                        // On a rejected sign-up the server's message is shown and the form stays
                        // filled, so the user can edit it and retry.
                        Toast.makeText(getApplicationContext(), signUpResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SignUpResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    /**
     * Binds the views to their fields and sets the listeners that need only those views. onCreate
     * calls it before it adds the other handlers.
     */
    private void init() {
        textSignIn = findViewById(R.id.textSignIn);
        btnSignUp = findViewById(R.id.btnSignUp);
        back = findViewById(R.id.back);
        checkbox_privacy = findViewById(R.id.checkbox_privacy);
        term_condition = findViewById(R.id.term_condition);

        text_first_name = findViewById(R.id.text_first_name);
        text_last_name = findViewById(R.id.text_last_name);
        text_mobile = findViewById(R.id.text_mobile);
        text_email = findViewById(R.id.text_email);
        text_password = findViewById(R.id.text_password);
        text_conf_password = findViewById(R.id.text_conf_password);
        text_city = findViewById(R.id.text_city);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginActivity is started on top of this screen without finishing it.
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        });

        // Every tap on the city field fetches the list again and builds a new dialog, replacing
        // the previous lists and adapter.
        text_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                        getCity();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Downloads the city list and shows it in a dialog with a search box. No dialog opens when the
     * response has no body or an empty list.
     */
    private void getCity() {
        loadingDialog.show(getString(R.string.please_wait));

        ApiClient.getClient().create(ApiService.class).getCity().enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                loadingDialog.hide();
                CityResponse cityResponse = response.body();

                if (cityResponse != null && cityResponse.getCityArrayList() != null && cityResponse.getCityArrayList().size() > 0) {
                    cityDialog = new Dialog(RegisterActivity.this);
                    // The dialog's final size is decided by the attributes applied below. There,
                    // setAttributes sets the width to MATCH_PARENT and the height to WRAP_CONTENT,
                    // overriding the setLayout calls.
                    cityDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    cityDialog.setContentView(R.layout.layout_city_list);
                    cityDialog.setCanceledOnTouchOutside(true);
                    cityDialog.setCancelable(true);

                    if (cityDialog.getWindow() != null) {
                        cityDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

                        layoutParams.copyFrom(cityDialog.getWindow().getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        cityDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        cityDialog.getWindow().setGravity(Gravity.CENTER);

                        // With flags assigned rather than combined, the applied params keep only
                        // FLAG_DIM_BEHIND, with the window behind dimmed by 0.7.
                        layoutParams.dimAmount = 0.7f;
                        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                        cityDialog.getWindow().setAttributes(layoutParams);
                    }

                    cityDialog.show();

                    // These views belong to the dialog's own layout, so they are looked up through
                    // the dialog and not the activity.
                    RecyclerView city_recycler = cityDialog.findViewById(R.id.city_recycler);
                    EditText text_dialog_search = cityDialog.findViewById(R.id.text_dialog_search);

                    // The watcher fires only on later typing on the main thread. By then the lines
                    // below have set cityList, temp and cityAdapter, which filter depends on.
                    text_dialog_search.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Resetting to the full list makes each search independent of the
                            // previous one. With Paris, Parma and Rome, typing "par" leaves two
                            // cities, and deleting back to "pa" searches all three again and still
                            // finds Paris and Parma.
                            cityList = temp;
                            filter(s.toString());
                        }
                    });

                    cityList = cityResponse.getCityArrayList();
                    temp = new ArrayList<>();
                    // temp and cityList point to the same list here. filter later assigns a new
                    // list to cityList, so temp keeps the full set.
                    temp = cityList;
                    cityAdapter = new CityAdapter();
                    city_recycler.setAdapter(cityAdapter);
                }
            }

            @Override
            public void onFailure(Call<CityResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    /**
     * Keeps the cities whose name contains s, ignoring case. An empty s matches every city, so
     * clearing the search box shows the whole list again.
     */
    private void filter(String s) {
        ArrayList<CityResponse.City> filteredList = new ArrayList<>();
        for (CityResponse.City item : cityList) {
            if (item.getCity_name().toLowerCase().contains(s.toLowerCase())) {
                filteredList.add(item);
            }
        }

        cityAdapter.filterList(filteredList);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityHolder> {

        CityAdapter() {}

        @NonNull
        @Override
        public CityAdapter.CityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CityAdapter.CityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CityAdapter.CityHolder holder, int position) {
            // The label and the click handler read from cityList, so rows always reflect the
            // current search result.
            holder.text_dialog_city.setText(cityList.get(holder.getAdapterPosition()).getCity_name());

            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read when the row is tapped, so after filtering it refers to
                    // the filtered list. With the search "ro" leaving only Rome, tapping row 0
                    // stores Rome's id.
                    text_city.setText(cityList.get(holder.getAdapterPosition()).getCity_name());
                    text_city_id = cityList.get(holder.getAdapterPosition()).getCity_id();
                    // Dismissing the dialog ends the selection. A later tap on the city field
                    // builds a fresh dialog.
                    cityDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the cityList field, so the row count changes each time filterList
            // swaps the list.
            return cityList.size();
        }

        void filterList(ArrayList<CityResponse.City> filteredList) {
            cityList = filteredList;

            // The whole list is rebound because the new result can differ from the old one at any
            // position.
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
}
