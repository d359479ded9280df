/*
 * Runs the app's home screen. It binds views and click handlers, then, when online, fetches
 * categories and a city-based product list through Retrofit and shows them in two RecyclerViews;
 * offline, it shows a no-internet panel instead. The product list gets an advertisement row
 * spliced in after every seventh product, and each such row requests its own advertisement when it
 * is bound. A city picker dialog loads cities and filters them as the user types. The chosen city
 * is saved locally for guests, or sent to the server as a profile update that restarts the
 * activity. Preferences is the shared state throughout: the login flag, the user's details and the
 * chosen city id, which the product request reads.
 */
package com.fenvidex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.fenvidex.R;
import com.fenvidex.model.AdvertiseResponse;
import com.fenvidex.model.CategoryResponse;
import com.fenvidex.model.CityResponse;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.model.SignUpResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every network method here shows loadingDialog before enqueueing its call and hides it in both
 * the success and failure callbacks. Retrofit on Android runs those callbacks on the main thread,
 * so they can touch views directly. Screens that need an account check the IS_LOGIN preference at
 * tap time and open LoginActivity instead when it is false.
 */
public class MainActivity extends AppCompatActivity {

    BottomNavigationView bottomNavigationView;
    RecyclerView category_recycler, recycler_product;
    CardView card_new_message;
    TextView text_sell, sidebar_username, sidebar_mobile, text_login_logout, text_city;
    DrawerLayout menu_layout;
    ImageView menu, arrow_city;
    String text_city_id;
    CircleImageView sidebar_profile;
    LinearLayout layout_search, layout_no_internet, layout_profile,
            layout_ads, layout_company_ads, layout_about, layout_contact_us,
            layout_setting, layout_login_logout;
    ConstraintLayout layout_main;
    SwipeRefreshLayout swipe_container;
    LoadingDialog loadingDialog;
    Dialog cityDialog;
    CityAdapter cityAdapter;
    /**
     * Holds the full city list from the last getCity response. The search watcher copies it back
     * into cityList before each filter pass, so a shorter query widens the results again.
     */
    ArrayList<CityResponse.City> temp;
    /**
     * The list CityAdapter reads for its count, names and ids. It starts as the full response list
     * and is replaced by each filter result.
     */
    private ArrayList<CityResponse.City> cityList;

    /**
     * Makes the new-message card visible when a local broadcast with action "message-event"
     * arrives. That can only happen while the receiver is registered, between onCreate and
     * onDestroy. The card is hidden again only when a signed-in user opens the chat tab.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            card_new_message.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before init and before the first requests, because getCategories and
        // getProductList show it as soon as they are called.
        loadingDialog = new LoadingDialog(MainActivity.this);
        init();
        // Registered after init, so card_new_message is already bound when a broadcast is
        // delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("message-event"));
        // The connectivity check runs once here. Without a connection no request is sent and only
        // the no-internet panel is visible.
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            // init has already run, so for a guest the default city id is in preferences before
            // getProductList reads it.
            getCategories();
            getProductList();
            layout_no_internet.setVisibility(View.GONE);
            layout_main.setVisibility(View.VISIBLE);
        } else {
            layout_no_internet.setVisibility(View.VISIBLE);
            layout_main.setVisibility(View.GONE);
        }
        // Repeats the onCreate check on each pull, re-fetching both lists when online.
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCategories();
                    getProductList();
                    layout_no_internet.setVisibility(View.GONE);
                    layout_main.setVisibility(View.VISIBLE);
                } else {
                    layout_no_internet.setVisibility(View.VISIBLE);
                    layout_main.setVisibility(View.GONE);
                    // Offline, no request runs, so no callback would stop the spinner; it is
                    // stopped here instead.
                    swipe_container.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, LocalBroadcastManager would keep
        // holding the receiver and, through it, this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with MyApplication.activityResumed in onResume, so the two calls bracket the time
        // this screen is in front.
        MyApplication.activityPaused();
    }

    /**
     * Loads the category strip. A null body, which Retrofit gives for a non-2xx response, or an
     * empty list leaves whatever adapter is already set, so a refresh that returns nothing keeps
     * the previous categories on screen.
     */
    private void getCategories() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CategoryResponse> call = apiService.getCategories();
        call.enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                // Online, only the category callbacks stop the swipe spinner. getProductList
                // leaves it as it is.
                swipe_container.setRefreshing(false);
                CategoryResponse categoryResponse = response.body();
                if (null != categoryResponse) {
                    if (null != categoryResponse.getCategoryArrayList() && categoryResponse.getCategoryArrayList().size() > 0) {
                        CategoryAdapter categoryAdapter = new CategoryAdapter(categoryResponse.getCategoryArrayList());
                        category_recycler.setAdapter(categoryAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                loadingDialog.hide();
                swipe_container.setRefreshing(false);
            }
        });
    }

    /**
     * Looks up every view and wires the bottom bar, drawer entries, sell button and city label. It
     * also writes a default city for guests, which the first product request relies on. It runs
     * once per activity instance, from onCreate.
     */
    private void init() {
        bottomNavigationView = findViewById(R.id.bottomNavigationMenu);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                // Returning true marks the tapped item as selected. Home does nothing more because
                // this is the home screen. Any id not listed returns false, so the selection stays
                // as it was.
                switch (item.getItemId()) {
                    case R.id.bottomNavigationHome:
                        return true;
                    case R.id.bottomNavigationSearch:
                        startActivity(new Intent(getApplicationContext(), SearchActivity.class));
                        return true;
                    case R.id.bottomNavigationChat:
                        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
                            // Opening chat is treated as having seen new messages, so the card is
                            // hidden before UserListActivity starts.
                            card_new_message.setVisibility(View.GONE);
                            startActivity(new Intent(getApplicationContext(), UserListActivity.class));
                        } else {
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        }
                        return true;
                }
                return false;
            }
        });

        category_recycler = findViewById(R.id.category_recycler);
        card_new_message = findViewById(R.id.new_message);
        text_sell = findViewById(R.id.text_sell);
        menu_layout = findViewById(R.id.menu_layout);
        menu = findViewById(R.id.menu);
        layout_no_internet = findViewById(R.id.layout_no_internet);
        layout_main = findViewById(R.id.layout_main);
        swipe_container = findViewById(R.id.swipe_container);
        text_city = findViewById(R.id.text_city);
        recycler_product = findViewById(R.id.recycler_product);
        arrow_city = findViewById(R.id.arrow_city);
        layout_search = findViewById(R.id.layout_search);
        layout_profile = findViewById(R.id.layout_profile);
        layout_ads = findViewById(R.id.layout_ads);
        layout_company_ads = findViewById(R.id.layout_company_ads);
        layout_about = findViewById(R.id.layout_about);
        layout_setting = findViewById(R.id.layout_setting);
        layout_contact_us = findViewById(R.id.layout_contact_us);
        layout_login_logout = findViewById(R.id.layout_login_logout);
        text_login_logout = findViewById(R.id.text_login_logout);
        sidebar_profile = findViewById(R.id.sidebar_profile);
        sidebar_username = findViewById(R.id.sidebar_username);
        sidebar_mobile = findViewById(R.id.sidebar_mobile);

        // The sign-in or sign-out label is read only here. Both updateProfile and clearToken
        // finish this activity, so a later instance reads the new login state.
        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
            text_login_logout.setText(getString(R.string.sign_out));
        } else {
            text_login_logout.setText(getString(R.string.sign_in));
        }

        layout_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
            }
        });

        layout_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
                    startActivity(new Intent(getApplicationContext(), MyAdsActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
            }
        });

        layout_company_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
                    startActivity(new Intent(getApplicationContext(), AdvertiseListActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
            }
        });

        layout_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
            }
        });

        layout_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            }
        });

        layout_contact_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ContactActivity.class));
            }
        });

        layout_login_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user gets a non-cancelable confirmation first. A guest is sent
                // straight to LoginActivity.
                if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Are you sure you want to Sign Out?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The server is sent an empty token together with the stored
                                    // user id. Local preferences are wiped only in clearToken's
                                    // response callback.
                                    HashMap<String, String> clearTokenMap = new HashMap<>();
                                    clearTokenMap.put("token", "");
                                    clearTokenMap.put("user_id", Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
                                    clearToken(clearTokenMap);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
            }
        });

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_layout.openDrawer(Gravity.START);
            }
        });

        layout_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SearchActivity.class));
            }
        });

        text_sell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting a product needs an account, so guests go to LoginActivity instead of
                // AddProductActivity.
                if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
                    startActivity(new Intent(getApplicationContext(), AddProductActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
            }
        });

        LinearLayout layout_category = findViewById(R.id.layout_category);
        layout_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This entry opens SubCategoryActivity without the "id" and "title" extras that
                // the category rows pass.
                startActivity(new Intent(getApplicationContext(), SubCategoryActivity.class));
            }
        });

        /* set city name, id */
        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
            // Signed-in users see the city saved from their profile, written by updateProfile or
            // by the login flow.
            text_city.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY));
            text_city_id = Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID);
        } else {
            // For guests, the default city name and id are written on every init. A city a guest
            // picked earlier is therefore replaced by the default whenever the activity is created
            // again.
            Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY, "Junagadh");
            Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID, "101");
            text_city.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY));
            text_city_id = Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID);
        }
        /* on city click listener */
        text_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps on the label or the arrow are ignored without any message.
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCity();
                }
            }
        });
        arrow_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                    getCity();
                }
            }
        });
    }

    /**
     * Refreshes state that other screens may have changed while this one was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // Selecting the Search tab returns true and so leaves Search marked; Home is re-checked
        // here so the bar shows the right tab after returning.
        bottomNavigationView.getMenu().findItem(R.id.bottomNavigationHome).setChecked(true);
        // Each sidebar field is set only when its preference is non-null; otherwise the view keeps
        // its current content. With both names stored, the label reads "Hi, " followed by the
        // first and last name. With only a first name, it shows the bare first name.
        if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_PROFILE_IMAGE) != null) {
            Glide.with(getApplicationContext()).load(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_PROFILE_IMAGE))
                    .error(R.drawable.logo_round).placeholder(R.drawable.placeholder_img).into(sidebar_profile);
        }
        if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME) != null) {
            if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME) != null) {
                sidebar_username.setText(String.format("Hi, %s %s", Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME)));
            } else {
                sidebar_username.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME));
            }
        }
        if (Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE) != null) {
            sidebar_mobile.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_MOBILE));
        }
    }

    /**
     * Fetches the city list and, only if it is non-empty, builds and shows a new picker dialog.
     * Each tap on the city label creates a fresh dialog and overwrites cityDialog, cityList, temp
     * and cityAdapter. A null body or an empty list just hides the loading dialog.
     */
    private void getCity() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CityResponse> call = apiService.getCity();
        call.enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(Call<CityResponse> call, Response<CityResponse> response) {
                loadingDialog.hide();
                CityResponse cityResponse = response.body();
                if (null != cityResponse) {
                    if (null != cityResponse.getCityArrayList() && cityResponse.getCityArrayList().size() > 0) {
                        cityDialog = new Dialog(MainActivity.this);
                        // requireNonNull throws at once if the dialog has no window, rather than
                        // failing later.
                        Objects.requireNonNull(cityDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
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
                            layoutParams.dimAmount = 0.7f;
                            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                            // setAttributes runs last, so the width, height, dim amount and flags
                            // held in layoutParams override the setLayout call just above it.
                            cityDialog.getWindow().setAttributes(layoutParams);
                        }
                        cityDialog.show();
                        // The lookups work because setContentView has already installed
                        // layout_city_list in the dialog.
                        RecyclerView cityRecycler = cityDialog.findViewById(R.id.city_recycler);
                        EditText text_dialog_search = cityDialog.findViewById(R.id.text_dialog_search);
                        // The watcher is attached before the lists are set below. It only fires
                        // when the user types, and by then this callback has finished.
                        text_dialog_search.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Restoring the full list first means every keystroke filters all
                                // cities, not the previous result. Deleting characters therefore
                                // brings cities back.
                                cityList = temp;
                                filter(editable.toString());
                            }
                        });
                        // After these lines, temp and cityList refer to the same list object.
                        // filter never changes that list and only builds new ones, so temp keeps
                        // the full set.
                        cityList = cityResponse.getCityArrayList();
                        temp = new ArrayList<>();
                        temp = cityList;
                        // CityAdapter reads the outer cityList field instead of holding its own
                        // list, so it must be created after cityList is set.
                        cityAdapter = new CityAdapter();
                        cityRecycler.setAdapter(cityAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<CityResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Keeps the cities whose name contains the query, ignoring case by lowercasing both sides. An
     * empty query matches every city. For the query "na", any name with "na", "Na" or "NA"
     * anywhere in it is kept. The result list is new each time, and filterList makes it the
     * adapter's data.
     */
    private void filter(String text) {
        ArrayList<CityResponse.City> filterdNames = new ArrayList<>();
        filterdNames.clear();
        //looping through existing elements
        for (CityResponse.City item : cityList) {
            //if the existing elements contains the search input
            if (item.getCity_name().toLowerCase().contains(text.toLowerCase())) {
                //adding the element to filtered list
                filterdNames.add(item);
            }
        }
        //calling a method of the adapter class and passing the filtered list
        cityAdapter.filterList(filterdNames);
    }

    /**
     * Requests products for the city id stored in preferences, not text_city_id. It then builds
     * the display list with advertisement rows mixed in. As with categories, a null body or an
     * empty list leaves the existing adapter in place.
     */
    private void getProductList() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // A guest's city choice updates this preference, but the list is fetched again only by the
        // next call here, such as a swipe refresh.
        Call<ProductResponse> call = apiService.getRandomProduct(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID));
        call.enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                loadingDialog.hide();
                ProductResponse productResponse = response.body();
                if (null != productResponse) {
                    if (null != productResponse.getProductArrayList() && productResponse.getProductArrayList().size() > 0) {
                        // counter counts the products added since the last ad row and resets to 0
                        // each time an ad row is inserted.
                        int counter = 0;
                        ArrayList<ProductResponse.Product> products = new ArrayList<>();
                        for (int i = 0; i < productResponse.getProductArrayList().size(); i++) {
                            counter++;
                            // Random.nextInt(1) can only return 0, so this test is counter == 7.
                            // With 20 products, products 0 to 5 come first, then an ad, then
                            // products 6 to 12, another ad, and products 13 to 19: 22 rows in all.
                            // Fewer than 7 products means no ad row at all.
                            if (counter == new Random().nextInt(1) * 2 + 7) {
                                // Product is an inner class of ProductResponse, so it needs an
                                // outer instance to be created. The ad row is an otherwise empty
                                // Product flagged with setAds. The adapter uses the flag to pick
                                // the view type, and fills in the url and image once an
                                // advertisement arrives.
                                ProductResponse.Product product = new ProductResponse().new Product();
                                product.setAds(true);
                                products.add(product);
                                counter = 0;
                                // The product that triggered the ad is still added after it, so no
                                // product is dropped.
                                products.add(productResponse.getProductArrayList().get(i));
                            } else {
                                products.add(productResponse.getProductArrayList().get(i));
                            }
                        }
                        ProductAdapter productAdapter = new ProductAdapter(products);
                        recycler_product.setAdapter(productAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    /**
     * Sends the profile fields as multipart text parts. On success, it stores the reply's user
     * data and replaces this activity. A null body only hides the dialog; a body that reports
     * failure shows its message.
     */
    private void updateProfile(HashMap<String, RequestBody> profileMap) {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<SignUpResponse> call = apiService.updateProfile(profileMap, null);
        call.enqueue(new Callback<SignUpResponse>() {
            @Override
            public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                loadingDialog.hide();
                SignUpResponse signUpResponse = response.body();
                if (null != signUpResponse) {
                    // Every returned field is stored, including the newly chosen city. A fresh
                    // MainActivity is then started and this one finished, so init, onResume and
                    // getProductList rebuild the labels and products from the new preferences.
                    if (signUpResponse.isSuccess()) {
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
                        text_city.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY));
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), signUpResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SignUpResponse> call, Throwable t) {
                // A transport failure shows the generic network-error text, not a server message.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    /**
     * With the drawer open, back only closes it. Otherwise a non-cancelable dialog asks before
     * finishing, so back or an outside tap cannot dismiss it; the user must pick Yes or No.
     */
    @Override
    public void onBackPressed() {
        if (menu_layout.isDrawerOpen(Gravity.LEFT)) {
            menu_layout.closeDrawers();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Shows the categories from one response. Tapping a row opens either subcategories or products
     * for that category.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {
        private ArrayList<CategoryResponse.Category> listData;

        CategoryAdapter(ArrayList<CategoryResponse.Category> listData) {
            this.listData = listData;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            if (listData.get(holder.getAdapterPosition()).getTitle() != null) {
                holder.title.setText(listData.get(holder.getAdapterPosition()).getTitle());
            }
            if (listData.get(holder.getAdapterPosition()).getImage() != null && !listData.get(holder.getAdapterPosition()).getImage().isEmpty()) {
                Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getImage())
                        .error(R.drawable.errorlogo)
                        .placeholder(R.drawable.placeholder_img)
                        .into(holder.image);
            }
            // getAdapterPosition is read when the row is tapped, so the listener uses the row's
            // current position rather than the one captured at bind time.
            holder.item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A value of "1" routes to SubCategoryActivity and any other value to
                    // ProductActivity. Both receive the category id and title as the "id" and
                    // "title" extras.
                    if (listData.get(holder.getAdapterPosition()).getIs_sub().equals("1")) {
                        startActivity(new Intent(getApplicationContext(), SubCategoryActivity.class)
                                .putExtra("id", listData.get(holder.getAdapterPosition()).getCategoryId())
                                .putExtra("title", listData.get(holder.getAdapterPosition()).getTitle()));
                    } else {
                        startActivity(new Intent(getApplicationContext(), ProductActivity.class)
                                .putExtra("id", listData.get(holder.getAdapterPosition()).getCategoryId())
                                .putExtra("title", listData.get(holder.getAdapterPosition()).getTitle()));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView image;
            LinearLayout item_layout;

            MyViewHolder(View convertView) {
                super(convertView);
                title = convertView.findViewById(R.id.title);
                image = convertView.findViewById(R.id.image);
                item_layout = convertView.findViewById(R.id.item_layout);
            }
        }
    }

    /**
     * Renders the mixed list built by getProductList. Product rows bind their fields directly. Ad
     * rows span the full grid width and fetch an advertisement each time they are bound.
     */
    private class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ProductResponse.Product> listData;
        /**
         * View type codes. getItemViewType picks them from each item's ads flag, and
         * onCreateViewHolder treats every code other than TYPE_ADS as a product.
         */
        int TYPE_ADS = 1, TYPE_PRODUCT = 2;

        ProductAdapter(ArrayList<ProductResponse.Product> listData) {
            this.listData = listData;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_ADS) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads, parent, false);
                return new AdsViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
                return new MyViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            if (holder.getItemViewType() != TYPE_ADS) {
                final MyViewHolder h = ((MyViewHolder) holder);
                if (listData.get(holder.getAdapterPosition()).getProduct_name() != null) {
                    h.text_title.setText(listData.get(holder.getAdapterPosition()).getProduct_name());
                }
                if (listData.get(holder.getAdapterPosition()).getPrice() != null) {
                    // The price string is shown after a rupee sign and a space, exactly as the
                    // server sent it.
                    h.text_price.setText(String.format("₹ %s", listData.get(holder.getAdapterPosition()).getPrice()));
                }
                if (listData.get(holder.getAdapterPosition()).getProduct_date() != null) {
                    h.text_date.setText(listData.get(holder.getAdapterPosition()).getProduct_date());
                }
                if (listData.get(holder.getAdapterPosition()).getCity_name() != null) {
                    h.text_city.setText(listData.get(holder.getAdapterPosition()).getCity_name());
                }
                // Every image with flag "1" is loaded into the same ImageView, and Glide cancels
                // an earlier load into a target when a new one starts, so the last flagged image
                // is the one shown. If no image is flagged, no load starts for this row.
                if (listData.get(holder.getAdapterPosition()).getImageArrayList() != null
                        && listData.get(holder.getAdapterPosition()).getImageArrayList().size() > 0) {
                    for (int i = 0; i < listData.get(holder.getAdapterPosition()).getImageArrayList().size(); i++) {
                        if (listData.get(holder.getAdapterPosition()).getImageArrayList().get(i).getFlag().equals("1")) {
                            Glide.with(getApplicationContext())
                                    .load(listData.get(holder.getAdapterPosition()).getImageArrayList().get(i).getImage())
                                    .error(R.drawable.errorlogo)
                                    .placeholder(R.drawable.placeholder_img)
                                    .into(h.image);
                        }
                    }

                }
                h.layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole Product goes to ProductDetailActivity under the "data" extra,
                        // read at click time by getAdapterPosition.
                        startActivity(new Intent(getApplicationContext(), ProductDetailActivity.class)
                                .putExtra("data", listData.get(holder.getAdapterPosition())));
                    }
                });
            } else {
                final AdsViewHolder h = ((AdsViewHolder) holder);
                // Setting full span makes an ad row cover every column of the
                // StaggeredGridLayoutManager, so it appears as a banner between products. The cast
                // depends on the recycler using that layout manager.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                // A new advertisement request starts every time an ad row is bound, including when
                // a recycled row scrolls back into view and is bound again.
                loadingDialog.show(getString(R.string.please_wait));
                ApiService apiService = ApiClient.getClient().create(ApiService.class);
                Call<AdvertiseResponse> call = apiService.getAdvertise("0");
                call.enqueue(new Callback<AdvertiseResponse>() {
                    @Override
                    public void onResponse(Call<AdvertiseResponse> call, Response<AdvertiseResponse> response) {
                        loadingDialog.hide();
                        AdvertiseResponse advertiseResponse = response.body();
                        if (null != advertiseResponse && advertiseResponse.isSuccess()) {
                            if (null != advertiseResponse.getAdvertiseArrayList() && advertiseResponse.getAdvertiseArrayList().size() > 0) {
                                for (int i = 0; i < advertiseResponse.getAdvertiseArrayList().size(); i++) {
                                    // Each pass overwrites the url and image on the item at the
                                    // bind-time position and reloads the same ImageView. The last
                                    // advertisement in the response is therefore the one kept and
                                    // shown.
                                    listData.get(position).setUrl(advertiseResponse.getAdvertiseArrayList().get(i).getUrl());
                                    listData.get(position).setImage(advertiseResponse.getAdvertiseArrayList().get(i).getImage());
                                    Glide.with(MainActivity.this).load(advertiseResponse.getAdvertiseArrayList().get(i).getImage()).into(h.ads_image);
                                }
                                // The click handler is attached only after a successful response
                                // with at least one advertisement. Before that, tapping the banner
                                // does nothing.
                                h.ads_image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (listData.get(holder.getAdapterPosition()).getUrl().contains("http")) {
                                            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(listData.get(holder.getAdapterPosition()).getUrl()));
                                            startActivity(openURL);
                                        } else {
                                            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + listData.get(holder.getAdapterPosition()).getUrl()));
                                            startActivity(openURL);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AdvertiseResponse> call, Throwable t) {
                        // A failed advertisement request shows a toast each time the row is bound
                        // while offline.
                        Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        loadingDialog.hide();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (listData.get(position).isAds()) {
                return TYPE_ADS;
            } else {
                return TYPE_PRODUCT;
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text_title, text_price, text_city, text_date;
            ImageView image;
            ConstraintLayout layout_item;

            MyViewHolder(View convertView) {
                super(convertView);
                text_title = convertView.findViewById(R.id.text_title);
                text_price = convertView.findViewById(R.id.text_price);
                text_city = convertView.findViewById(R.id.text_city);
                image = convertView.findViewById(R.id.image);
                layout_item = convertView.findViewById(R.id.layout_item);
                text_date = convertView.findViewById(R.id.text_date);
            }
        }

        class AdsViewHolder extends RecyclerView.ViewHolder {
            ImageView ads_image;

            AdsViewHolder(View convertView) {
                super(convertView);
                ads_image = convertView.findViewById(R.id.ads_image);
            }
        }
    }

    /**
     * Shows the outer cityList. It holds no list of its own, so getCity and filterList change what
     * it displays by replacing that field.
     */
    public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityHolder> {

        @NonNull
        @Override
        public CityAdapter.CityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new CityHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CityAdapter.CityHolder holder, final int position) {
            // Positions refer to cityList as it is now, which is the filtered list while a search
            // is active.
            holder.text_dialog_city.setText(cityList.get(holder.getAdapterPosition()).getCity_name());
            holder.text_dialog_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, RequestBody> profileMap = new HashMap<>();
                    // The stored name and email are sent together with the selected city id. The
                    // selected city's name is not sent; updateProfile takes it from the server
                    // reply instead.
                    profileMap.put("user_id", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID)));
                    profileMap.put("fname", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_FIRS_NAME)));
                    profileMap.put("lname", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_LAST_NAME)));
                    profileMap.put("email", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_EMAIL)));
                    profileMap.put("city", RequestBody.create(MediaType.parse("text/plain"), cityList.get(holder.getAdapterPosition()).getCity_id()));
                    if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                        // A signed-in user's choice goes to the server. A guest's choice is saved
                        // only in preferences and shown on the label, without refetching products.
                        if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {
                            updateProfile(profileMap);
                        } else {
                            Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY, cityList.get(holder.getAdapterPosition()).getCity_name());
                            Preferences.setStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID, cityList.get(holder.getAdapterPosition()).getCity_id());
                            text_city.setText(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY));
                            text_city_id = Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                    // The dialog closes in every branch, including offline, so a failed choice
                    // needs another tap on the city label.
                    cityDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return cityList.size();
        }

        /**
         * Replaces the whole backing list, which is why a full notifyDataSetChanged is used.
         * getItemCount then returns the filtered size.
         */
        void filterList(ArrayList<CityResponse.City> filterdNames) {
            cityList = filterdNames;
            notifyDataSetChanged();
        }

        class CityHolder extends RecyclerView.ViewHolder {
            TextView text_dialog_city;

            CityHolder(View convertView) {
                super(convertView);
                text_dialog_city = convertView.findViewById(R.id.text_dialog_city);
            }
        }
    }

    /**
     * Any server response, successful or not, clears all preferences, opens LoginActivity and
     * finishes this screen. A network failure only hides the dialog and leaves the user signed in
     * locally.
     */
    void clearToken(HashMap<String, String> tokenMap) {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.updateDeviceToken(tokenMap);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                Preferences.clear(MainActivity.this);
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }
}
