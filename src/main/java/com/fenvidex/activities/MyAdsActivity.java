/*
 * Lists the signed-in user's own ads and lets them delete an ad or open it for editing. getMyAds
 * requests products by the USER_ID held in Preferences and, when the list is non-empty, installs a
 * new ProductAdapter over it; an empty or missing list shows the no-data layout instead. The
 * adapter binds each row and sends delete taps to deleteProduct, which, once the server confirms,
 * removes the item from the same list object the adapter holds and notifies that adapter. Because
 * of this shared list and the shared productAdapter field, a delete only works on the list from
 * the latest successful load.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.CommonResponse;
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

public class MyAdsActivity extends AppCompatActivity {

    ImageView back;
    RecyclerView recycler_ads;
    LoadingDialog loadingDialog;
    LinearLayout layout_no_internet, layout_no_data;
    /**
     * Replaced with a new instance on each successful load; deleteProduct notifies whatever
     * instance is stored here, so it has to be the one backing the list on screen.
     */
    ProductAdapter productAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ads);
        loadingDialog = new LoadingDialog(this);
        // init has to run first because the click listener and the visibility calls below use the
        // views it looks up.
        init();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // With no connection no request is made and the no-internet layout is shown in place of
        // the list.
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getMyAds();
            layout_no_internet.setVisibility(View.GONE);
        } else {
            layout_no_internet.setVisibility(View.VISIBLE);
        }
    }

    private void getMyAds() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ProductResponse> call = apiService.getUserProduct(Preferences.getStringPreference
                (getApplicationContext(), ConstantsUtils.USER_ID));
        call.enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                loadingDialog.hide();
                ProductResponse productResponse = response.body();
                // A null body (non-success HTTP status) leaves the list and both status layouts as
                // they were.
                if (productResponse != null) {
                    if (productResponse.getProductArrayList() != null
                            && productResponse.getProductArrayList().size() > 0) {
                        // A fresh adapter is built over the response's own list, so later removals
                        // in deleteProduct change that list directly.
                        productAdapter = new ProductAdapter(productResponse.getProductArrayList());
                        recycler_ads.setAdapter(productAdapter);
                        layout_no_data.setVisibility(View.GONE);
                    } else {
                        layout_no_data.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                // Transport failures show a message only; the no-data layout is not shown.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    private void init() {
        back = findViewById(R.id.back);
        recycler_ads = findViewById(R.id.recycler_ads);
        layout_no_internet = findViewById(R.id.layout_no_internet);
        layout_no_data = findViewById(R.id.layout_no_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again when the user comes back from
        // EditProductActivity, so the list is fetched here to reflect edits made there.
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getMyAds();
            layout_no_internet.setVisibility(View.GONE);
        } else {
            layout_no_internet.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {
        /**
         * The same list object that getMyAds received; deleteProduct removes items from it, which
         * changes what getItemCount reports.
         */
        private ArrayList<ProductResponse.Product> listData;

        ProductAdapter(ArrayList<ProductResponse.Product> data) {
            this.listData = data;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_product, parent, false);
            return new MyViewHolder(view);
        }

        //binding the data in each row as we have to display that based in position
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Each field is set only when present; a missing value leaves whatever text the
            // recycled row showed before.
            if (listData.get(holder.getAdapterPosition()).getProduct_name() != null) {
                holder.text_title.setText(listData.get(holder.getAdapterPosition()).getProduct_name());
            }
            if (listData.get(holder.getAdapterPosition()).getPrice() != null) {
                holder.text_price.setText(listData.get(holder.getAdapterPosition()).getPrice());
            }
            if (listData.get(holder.getAdapterPosition()).getCity_name() != null) {
                holder.text_city.setText(listData.get(holder.getAdapterPosition()).getCity_name());
            }
            if (listData.get(holder.getAdapterPosition()).getProduct_date() != null) {
                holder.text_date.setText(listData.get(holder.getAdapterPosition()).getProduct_date());
            }


            // With a non-empty image list, each pass of the loop loads into the same ImageView, so
            // the last load wins. If the ad has a video, every pass loads the same video
            // thumbnail.
            if (listData.get(holder.getAdapterPosition()).getImageArrayList() != null &&
                    listData.get(holder.getAdapterPosition()).getImageArrayList().size() > 0) {
                for (int j = 0; j < listData.get(holder.getAdapterPosition()).getImageArrayList().size(); j++) {
                    if (!((listData.get(holder.getAdapterPosition()).getVideo() == null) ||
                            (listData.get(holder.getAdapterPosition()).getVideo().isEmpty()))) {
                        Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getVideo_thumb())
                                .error(R.drawable.errorlogo)
                                .placeholder(R.drawable.placeholder_img)
                                .into(holder.image);
                    } else {
                        // Without a video, only images flagged "1" are loaded; with flags "0",
                        // "1", "1" the third image is the one left showing.
                        if (listData.get(holder.getAdapterPosition()).getImageArrayList().get(j).getFlag().equals("1")) {

                            Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getImageArrayList().get(j).getImage())
                                    .error(R.drawable.errorlogo)
                                    .placeholder(R.drawable.placeholder_img)
                                    .into(holder.image);
                        }
                    }
                }
            } else {
                // An ad with no image list falls back to its video thumbnail, with the error and
                // placeholder drawables applied as above.
                Glide.with(getApplicationContext()).load(listData.get(holder.getAdapterPosition()).getVideo_thumb())
                        .error(R.drawable.errorlogo)
                        .placeholder(R.drawable.placeholder_img)
                        .into(holder.image);
            }


            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id and position are read at click time, so a row that has moved after an
                    // earlier delete still deletes its current item.
                    deleteProduct(listData.get(holder.getAdapterPosition()).getProduct_id(), holder.getAdapterPosition(), listData);
                }
            });

            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // EditProductActivity receives the product id under the "id" extra.
                    startActivity(new Intent(getApplicationContext(), EditProductActivity.class)
                            .putExtra("id", listData.get(holder.getAdapterPosition()).getProduct_id()));
                }
            });


            // Tapping the card has no effect yet; the listener body is empty.
            holder.item_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        //counts how many items you wants to display in your recycler view at run time
        @Override
        public int getItemCount() {
            return listData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text_title, text_price, text_city, text_date;
            ImageView image, edit, delete;
            CardView item_card;


            /**
             * Each view is looked up once here so that binding a recycled row does not search the
             * layout again.
             */
            MyViewHolder(View itemView) {
                super(itemView);

                text_title = itemView.findViewById(R.id.text_title);
                text_price = itemView.findViewById(R.id.text_price);
                text_city = itemView.findViewById(R.id.text_city);
                image = itemView.findViewById(R.id.image);
                item_card = itemView.findViewById(R.id.item_card);
                edit = itemView.findViewById(R.id.edit);
                delete = itemView.findViewById(R.id.delete);
                text_date = itemView.findViewById(R.id.text_date);

            }
        }
    }

    /**
     * Asks the server to delete the ad and, only after it reports success, removes the item at
     * position from data and updates the adapter. Data must be the list the current adapter holds,
     * or the notifications would not match what is shown.
     */
    private void deleteProduct(String id, int position, ArrayList<ProductResponse.Product> data) {
        loadingDialog.show(getString(R.string.please_wait));

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.deleteProduct(id);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        // Example: with 5 items and position 1, the list shrinks to 4, and rows 1
                        // to 3 (count 4 - 1 = 3) are told they changed so their positions are
                        // rebound.
                        data.remove(position);
                        productAdapter.notifyItemRemoved(position);
                        productAdapter.notifyItemRangeChanged(position, data.size() - position);
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                        productAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // A failed delete request only hides the dialog; the row stays in the list and no
                // message is shown.
                loadingDialog.hide();
            }
        });
    }
}
