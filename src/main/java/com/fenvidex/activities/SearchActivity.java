/*
 * Lets the user type a query, sends it with the stored city id to the product search endpoint, and
 * lists the matching products; tapping one opens a detail screen. onCreate calls init before
 * attaching the search listeners, because both listeners read textSearch, which init assigns. A
 * search starts from the search icon or the keyboard's search action, and only when a connection
 * is reported. search then puts a fresh ProductAdapter on the list for each non-empty result, or
 * shows the no-data layout instead. The inner adapter binds each product's text fields and picks
 * either an image or a video thumbnail for its picture.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {
    ImageView back;
    AppCompatEditText textSearch;
    LinearLayout layout_no_internet, layout_no_data;
    RecyclerView recycler_product;
    LoadingDialog loadingDialog;
    ProductAdapter productAdapter;
    ImageView search_img;
    /**
     * Each response with a body first resets this to an empty list, and it becomes the response's
     * own list only when that list has items; the new adapter then shares that same list.
     */
    ArrayList<ProductResponse.Product> list = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        back = findViewById(R.id.back);
        search_img = findViewById(R.id.search_img);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadingDialog = new LoadingDialog(SearchActivity.this);

        // init must run before the listeners below are attached, since they dereference textSearch
        // and it stays null until init looks it up.
        init();

        search_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon searches only for two or more characters, so "ab" is sent but "a" is
                // ignored; the keyboard action below has no length check. With no connection
                // nothing happens and no message is shown.
                if (textSearch.getText().toString().length() > 1) {
                    if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                        GeneralUtils.hideKeyboard(SearchActivity.this);
                        search();
                    }
                }
            }
        });


        textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (GeneralUtils.isInternetConnected(getApplicationContext())) {
                        GeneralUtils.hideKeyboard(SearchActivity.this);
                        search();
                    }
                    // The search action is reported as handled even when offline, so the editor
                    // does not run its default action; other actions return false and keep their
                    // default handling.
                    return true;
                }
                return false;
            }
        });
    }

    private void search() {
        // The query is sent exactly as typed, without trimming, together with the city id from
        // preferences. Retrofit runs the call asynchronously and delivers its callbacks on the
        // main thread on Android, which is why they can update views directly.
        Call<ProductResponse> call = ApiClient.getClient().create(ApiService.class).getSearchedProduct(Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID), textSearch.getText().toString());
        call.enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                list = new ArrayList<>();
                ProductResponse productResponse = response.body();
                // A response without a body, such as an HTTP error, leaves the current results and
                // the visibility of both layouts unchanged.
                if (productResponse != null) {
                    if (productResponse.getProductArrayList() != null && productResponse.getProductArrayList().size() > 0) {
                        list = productResponse.getProductArrayList();
                        // A new adapter is built for each result rather than updating the old one,
                        // so the list and its scroll position start over with every search.
                        productAdapter = new ProductAdapter(list);
                        recycler_product.setAdapter(productAdapter);
                        recycler_product.setVisibility(View.VISIBLE);
                        layout_no_data.setVisibility(View.GONE);
                    } else {
                        layout_no_data.setVisibility(View.VISIBLE);
                        recycler_product.setVisibility(View.GONE);
                    }
                }
            }

            // On failure, a network error shows and the previous results and visibility stay as
            // they were.
            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        layout_no_internet = findViewById(R.id.layout_no_internet);
        layout_no_data = findViewById(R.id.layout_no_data);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recycler_product = findViewById(R.id.recycler_product);
        textSearch = findViewById(R.id.textSearch);
        textSearch.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {
        private ArrayList<ProductResponse.Product> listData;

        ProductAdapter(ArrayList<ProductResponse.Product> listdata) {
            this.listData = listdata;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View listItem = layoutInflater.inflate(R.layout.item_product, parent, false);
            return new MyViewHolder(listItem);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            // Each field reads the product at holder.getAdapterPosition() rather than the position
            // argument. A null field leaves the view's text as it was, which for a recycled holder
            // is the text of the product it showed before.
            if (listData.get(holder.getAdapterPosition()).getProduct_name() != null) {
                holder.text_title.setText(listData.get(holder.getAdapterPosition()).getProduct_name());
            }

            if (listData.get(holder.getAdapterPosition()).getPrice() != null) {
                // Puts the rupee sign and a period before the price; for example, a price of "250"
                // is shown as "₹. 250".
                holder.text_price.setText(String.format("\u20b9. %s", listData.get(holder.getAdapterPosition()).getPrice()));
            }

            if (listData.get(holder.getAdapterPosition()).getProduct_date() != null) {
                holder.text_date.setText(listData.get(holder.getAdapterPosition()).getProduct_date());
            }

            if (listData.get(holder.getAdapterPosition()).getCity_name() != null) {
                holder.text_city.setText(listData.get(holder.getAdapterPosition()).getCity_name());
            }

            // With a non-empty video, the video thumbnail is loaded. Otherwise each image flagged
            // "1" is loaded in turn, so when several carry the flag the last one is what stays
            // shown. An empty image list falls back to the video thumbnail, and a null list loads
            // nothing, leaving whatever the holder showed before.
            if (listData.get(holder.getAdapterPosition()).getImageArrayList() != null) {
                if (listData.get(holder.getAdapterPosition()).getImageArrayList().size() > 0) {
                    for (int i = 0; i < listData.get(holder.getAdapterPosition()).getImageArrayList().size(); i++) {
                        if (listData.get(holder.getAdapterPosition()).getVideo() == null || listData.get(holder.getAdapterPosition()).getVideo().isEmpty()) {
                            if (listData.get(holder.getAdapterPosition()).getImageArrayList().get(i).getFlag().equals("1")) {
                                Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getImageArrayList().get(i).getImage()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img).into(holder.image);
                            }
                        } else {
                            Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getVideo_thumb()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img).into(holder.image);
                        }
                    }
                } else {
                    Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getVideo_thumb()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img).into(holder.image);
                }
            }


            holder.layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole product under the "data" key. The position is read at click
                    // time, so it matches the holder's current place in the list.
                    startActivity(new Intent(getApplicationContext(), ProductDetailActivity.class)
                            .putExtra("data", listData.get(holder.getAdapterPosition())));
                }
            });
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        /**
         * Looks up the row's views once, when the row is inflated, so that binding doesn't have to
         * search the view hierarchy again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView text_title, text_price, text_city, text_date;
            public ConstraintLayout layout_item;
            ImageView image;

            MyViewHolder(View itemView) {
                super(itemView);
                this.text_title = itemView.findViewById(R.id.text_title);
                this.text_price = itemView.findViewById(R.id.text_price);
                this.text_city = itemView.findViewById(R.id.text_city);
                this.image = itemView.findViewById(R.id.image);
                this.layout_item = itemView.findViewById(R.id.layout_item);
                this.text_date = itemView.findViewById(R.id.text_date);
            }
        }
    }
}
