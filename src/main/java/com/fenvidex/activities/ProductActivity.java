/*
 * Shows the products for the category id passed in the launching Intent, as a grid with
 * advertisement cards mixed in. onCreate binds the views, then runs getProductList only when a
 * connection is present. That request's callback builds a list with ad placeholders spread among
 * the products and hands it to ProductAdapter. The adapter fetches an advertisement each time it
 * binds a placeholder and opens a product's detail screen when its card is tapped. A single
 * LoadingDialog is shared by the product request and every ad request, and each callback hides it.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.AdvertiseResponse;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import java.util.ArrayList;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductActivity extends AppCompatActivity {

    LinearLayout layout_no_internet;
    LinearLayout layout_no_data;
    ImageView back;
    TextView header_text;
    RecyclerView recycler_product;
    /**
     * Shown before each request and hidden in that request's callbacks, so an ad bind can reopen
     * it after the product list has loaded.
     */
    LoadingDialog loadingDialog;
    /**
     * Only read by the first ad click handler, which checks it for null before using it.
     */
    ArrayList<AdvertiseResponse.Advertise> listAds;

    /**
     * init must run before the connectivity check, because both branches touch layout_no_internet,
     * which init looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        loadingDialog = new LoadingDialog(this);
        init();
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getProductList();
            layout_no_internet.setVisibility(View.GONE);
        } else {
            layout_no_internet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The query takes the "id" extra from the launching Intent plus the city id and user id from
     * saved preferences, and the result arrives asynchronously through the callback below.
     */
    private void getProductList() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ProductResponse> listCall = apiService.getProduct(getIntent().getStringExtra("id"), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_CITY_ID), Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
        listCall.enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                loadingDialog.hide();
                ProductResponse productResponse = response.body();
                // A null body is ignored, leaving the dialog hidden and the grid empty, with no
                // message shown.
                if (productResponse != null) {
                    if (productResponse.getProductArrayList() != null && productResponse.getProductArrayList().size() > 0) {
                        ArrayList<ProductResponse.Product> list = new ArrayList<>();
                        int adsCounter = 0;
                        // The threshold is drawn again on every pass as 7 plus 0, 2, 4 or 6.
                        // Products 1 to 6 of a run never trigger an ad. At the seventh the draw
                        // must give 0, a one in four chance, for the placeholder to go in before
                        // that product, after which the counter restarts at 0.
                        for (int i = 0; i < productResponse.getProductArrayList().size(); i++) {
                            adsCounter += 1;
                            // Insert an ad placeholder after a random run of products
                            if (adsCounter == 7 + (new Random().nextInt(4) * 2)) {
                                // Product is an inner class, so it needs an enclosing
                                // ProductResponse instance. Only the ads flag is set here, and the
                                // url and image are filled in later when the card binds.
                                ProductResponse.Product placeholder = new ProductResponse().new Product();
                                placeholder.setAds(true);
                                list.add(placeholder);
                                ProductResponse.Product product = productResponse.getProductArrayList().get(i);
                                list.add(product);
                                adsCounter = 0;
                            } else {
                                ProductResponse.Product product = productResponse.getProductArrayList().get(i);
                                list.add(product);
                            }
                        }
                        // The adapter keeps a reference to this list, so the ad callbacks' setUrl
                        // and setImage calls change these same Product objects.
                        ProductAdapter productAdapter = new ProductAdapter(list);
                        recycler_product.setAdapter(productAdapter);
                    } else {
                        // An empty or missing product list shows the no-data layout and hides the
                        // offline one.
                        layout_no_data.setVisibility(View.VISIBLE);
                        layout_no_internet.setVisibility(View.GONE);
                    }
                }
            }

            // On a network failure the dialog is hidden and a toast is shown, but no empty or
            // offline layout is made visible.
            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    /**
     * Besides finding the views, this sets the header from the Intent's "title" extra and routes
     * the back arrow through onBackPressed.
     */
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
        header_text = findViewById(R.id.header_text);
        header_text.setText(getIntent().getStringExtra("title"));
        recycler_product = findViewById(R.id.recycler_product);
    }

    /**
     * Adds nothing, only passing the press on to the default handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows placeholders as full-width ad cards and every other entry as a product card, choosing
     * between them by each Product's ads flag.
     */
    private class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ProductResponse.Product> listData;

        ProductAdapter(ArrayList<ProductResponse.Product> listData) {
            this.listData = listData;
        }

        /**
         * Values passed between getItemViewType and onCreateViewHolder. Any type other than
         * TYPE_ADS inflates a product card.
         */
        int TYPE_ADS = 1, TYPE_PRODUCT = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ADS) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads, parent, false);
                return new AdsViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
                return new MyViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == TYPE_ADS) {
                AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
                ((StaggeredGridLayoutManager.LayoutParams) adsViewHolder.itemView.getLayoutParams()).setFullSpan(true);
                // A new ad request starts, and the dialog shows again, every time this card is
                // bound, including when it scrolls back into view.
                loadingDialog.show(getString(R.string.please_wait));
                ApiService apiService = ApiClient.getClient().create(ApiService.class);
                Call<AdvertiseResponse> advertiseResponseCall = apiService.getAdvertise(getIntent().getStringExtra("id"));
                advertiseResponseCall.enqueue(new Callback<AdvertiseResponse>() {
                    @Override
                    public void onResponse(Call<AdvertiseResponse> call, Response<AdvertiseResponse> response) {
                        loadingDialog.hide();
                        AdvertiseResponse advertiseResponse = response.body();
                        if (advertiseResponse != null) {
                            if (advertiseResponse.isSuccess()) {
                                // Each pass overwrites the placeholder's url and image and starts
                                // a new Glide load into the same view, so the last advertisement
                                // in the response is the one that stays.
                                for (int i = 0; i < advertiseResponse.getAdvertiseArrayList().size(); i++) {
                                    listData.get(position).setUrl(advertiseResponse.getAdvertiseArrayList().get(i).getUrl());
                                    listData.get(position).setImage(advertiseResponse.getAdvertiseArrayList().get(i).getImage());
                                    Glide.with(ProductActivity.this).load(advertiseResponse.getAdvertiseArrayList().get(i).getImage()).into(adsViewHolder.ads_image);
                                }
                                adsViewHolder.ads_image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(listData.get(holder.getAdapterPosition()).getUrl().contains("http")){
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(listData.get(holder.getAdapterPosition()).getUrl()));
                                            startActivity(i);
                                        }else{
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" +listData.get(holder.getAdapterPosition()).getUrl()));
                                            startActivity(i);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AdvertiseResponse> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        loadingDialog.hide();
                    }
                });
                // This runs at once, before the request completes, so it is the click handler
                // until the response arrives, and a tap does nothing while listAds is unset.
                adsViewHolder.ads_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listAds != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(listAds.get(holder.getAdapterPosition()).getUrl()));
                            startActivity(i);
                        }
                    }
                });
            } else {
                // The product's data is read through getAdapterPosition instead of the position
                // parameter. Each text field is set only when its value is non-null.
                MyViewHolder myViewHolder = (MyViewHolder) holder;

                if (listData.get(holder.getAdapterPosition()).getProduct_name() != null) {
                    myViewHolder.text_title.setText(listData.get(holder.getAdapterPosition()).getProduct_name());
                }
                if (listData.get(holder.getAdapterPosition()).getPrice() != null) {
                    // Shows the price string after a rupee sign and a space, without any number
                    // formatting.
                    myViewHolder.text_price.setText(String.format("₹ %s", listData.get(holder.getAdapterPosition()).getPrice()));
                }
                if (listData.get(holder.getAdapterPosition()).getProduct_date() != null) {
                    myViewHolder.text_date.setText(listData.get(holder.getAdapterPosition()).getProduct_date());
                }
                if (listData.get(holder.getAdapterPosition()).getCity_name() != null) {
                    myViewHolder.text_city.setText(listData.get(holder.getAdapterPosition()).getCity_name());
                }
                // With images and no video, every image flagged "1" is loaded into the same view,
                // so the last flagged one wins. A non-empty video shows its thumbnail instead, and
                // so does a product with no image list.
                if (listData.get(holder.getAdapterPosition()).getImageArrayList() != null && listData.get(holder.getAdapterPosition()).getImageArrayList().size() > 0) {
                    for (int i = 0; i < listData.get(holder.getAdapterPosition()).getImageArrayList().size(); i++) {
                        if(listData.get(holder.getAdapterPosition()).getVideo() == null || listData.get(holder.getAdapterPosition()).getVideo().isEmpty()){
                            if (listData.get(holder.getAdapterPosition()).getImageArrayList().get(i).getFlag().equals("1")) {
                                Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getImageArrayList().get(i).getImage()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img).into(myViewHolder.image);
                            }
                        }else {
                            Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getVideo_thumb()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img).into(myViewHolder.image);
                        }
                    }
                } else {
                    Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getVideo_thumb()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img).into(myViewHolder.image);
                }

                myViewHolder.layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Product is passed as a Serializable, and the detail screen reads it back
                        // under the "data" key.
                        startActivity(new Intent(getApplicationContext(), ProductDetailActivity.class).putExtra("data", listData.get(holder.getAdapterPosition())));
                    }
                });
            }

        }

        /**
         * Counts the placeholders too, so it is the number of products plus the number of ads
         * inserted.
         */
        @Override
        public int getItemCount() {
            return listData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the ads flag that only placeholders set to true, so products from the server
            // are expected to leave it false.
            if (listData.get(position).isAds()) {
                return TYPE_ADS;
            } else return TYPE_PRODUCT;
        }

        /**
         * Holds the views of item_product. layout_item is the whole card's click target.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text_title, text_price, text_city, text_date;
            ImageView image;
            ConstraintLayout layout_item;

            MyViewHolder(View itemView) {
                super(itemView);
                text_title = itemView.findViewById(R.id.text_title);
                text_price = itemView.findViewById(R.id.text_price);
                text_city = itemView.findViewById(R.id.text_city);
                image = itemView.findViewById(R.id.image);
                layout_item = itemView.findViewById(R.id.layout_item);
                text_date = itemView.findViewById(R.id.text_date);
            }
        }

        /**
         * Holds the single image view of item_ads, which both the advert image and its click
         * handler use.
         */
        class AdsViewHolder extends RecyclerView.ViewHolder {

            ImageView ads_image;

            AdsViewHolder(View itemView) {
                super(itemView);
                this.ads_image = itemView.findViewById(R.id.ads_image);
            }
        }
    }
}
