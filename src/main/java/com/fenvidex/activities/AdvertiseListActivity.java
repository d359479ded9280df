/*
 * Shows the signed-in user's advertisements in a list loaded from the server by user id, with
 * actions to add, edit, open pricing and delete. getAds runs when the screen is created and again
 * on each resume while a connection is reported, so the list reloads whenever the screen returns
 * to the front, for example after the add or edit screen. Each non-empty load builds a fresh
 * AdsAdapter over the response's own list. A row's delete button calls deleteAds, which removes
 * the row from that same list only after the server reports success. The loading dialog is shown
 * before each request and hidden in both callbacks.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.AdvertiseResponse;
import com.fenvidex.model.CommonResponse;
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

public class AdvertiseListActivity extends AppCompatActivity {
    ImageView back;
    TextView pricing;
    TextView text_add_ads;
    RecyclerView recycler_ads;
    /**
     * Replaced on every non-empty load; deleteAds notifies whichever adapter is current when its
     * response arrives.
     */
    AdsAdapter adsAdapter;
    /**
     * Created before any request so that getAds and deleteAds can show and hide it.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(AdvertiseListActivity.this);
        setContentView(R.layout.activity_advertise_list);

        text_add_ads = findViewById(R.id.text_add_ads);
        recycler_ads = findViewById(R.id.recycler_ads);
        back = findViewById(R.id.back);
        pricing = findViewById(R.id.pricing);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without a connection no request is made and the list stays empty; no message is shown
        // here.
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getAds();
        }
        text_add_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), AddAdvertiseActivity.class));
            }
        });
        pricing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), PriceActivity.class));
            }
        });
    }

    /**
     * Requests the current user's ads with the user id stored in preferences. Only a body holding
     * a non-empty list replaces the adapter. A null body, a missing or empty list, or a failed
     * call leaves the recycler as it was. A failure only hides the dialog and shows no message.
     */
    private void getAds() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<AdvertiseResponse> call = apiService.getUserAdvertise(
                Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
        call.enqueue(new Callback<AdvertiseResponse>() {
            @Override
            public void onResponse(Call<AdvertiseResponse> call, Response<AdvertiseResponse> response) {
                // Hidden before the body is checked, so the dialog closes even when an HTTP error
                // leaves no body.
                loadingDialog.hide();
                AdvertiseResponse advertiseResponse = response.body();
                if (advertiseResponse != null) {
                    if (advertiseResponse.getAdvertiseArrayList() != null) {
                        if (advertiseResponse.getAdvertiseArrayList().size() > 0) {
                            adsAdapter = new AdsAdapter(advertiseResponse.getAdvertiseArrayList());
                            recycler_ads.setAdapter(adsAdapter);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AdvertiseResponse> call, Throwable t) {
                loadingDialog.hide();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes back to the front, so changes made in
        // AddAdvertiseActivity appear in the list.
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getAds();
        }
    }

    /**
     * Binds each Advertise to an item_user_ads row. It stores the reference it is given, so
     * deleteAds can remove from this same list and then notify this adapter.
     */
    private class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.MyViewHolder> {
        private ArrayList<AdvertiseResponse.Advertise> listData;
        private AdsAdapter(ArrayList<AdvertiseResponse.Advertise> listData) {
            this.listData = listData;
        }

        @NonNull
        @Override
        public AdsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AdsAdapter.MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_ads, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AdsAdapter.MyViewHolder holder, int position) {

            // Each text field is set only when its value is non-null. The image is loaded only for
            // a non-empty URL, with Glide showing the placeholder while loading and errorlogo if
            // loading fails.
            if (listData.get(holder.getAdapterPosition()).getUrl() != null) {
                holder.text_urls.setText(listData.get(holder.getAdapterPosition()).getUrl());
            }
            if (listData.get(holder.getAdapterPosition()).getStart_date() != null) {
                holder.text_start_date.setText(listData.get(holder.getAdapterPosition()).getStart_date());
            }
            if (listData.get(holder.getAdapterPosition()).getEnd_date()  != null) {
                holder.text_end_date.setText(listData.get(holder.getAdapterPosition()).getEnd_date());
            }
            if (listData.get(holder.getAdapterPosition()).getImage()  != null && !listData.get(holder.getAdapterPosition()).getImage().isEmpty()) {
                Glide.with(getApplicationContext())
                        .load(listData.get(holder.getAdapterPosition()).getImage()).error(R.drawable.errorlogo).placeholder(R.drawable.placeholder_img)
                        .into(holder.image);
            }

            // The position is read when the button is tapped, not when the row is bound, so it
            // matches the row's current place after earlier deletions have shifted it.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAds(listData.get(holder.getAdapterPosition()).getAdvertise_id(),holder.getAdapterPosition(),listData);
                }
            });
            // Passes the row's stored values, including advertise_id, as extras to
            // AddAdvertiseActivity.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getApplicationContext(), AddAdvertiseActivity.class)
                            .putExtra("advertise_id",listData.get(holder.getAdapterPosition()).getAdvertise_id())
                    .putExtra("advertise_type",listData.get(holder.getAdapterPosition()).getAdvertise_type())
                    .putExtra("cat_id",listData.get(holder.getAdapterPosition()).getCat_id())
                    .putExtra("cat_name",listData.get(holder.getAdapterPosition()).getCat_name())
                    .putExtra("sub_cat_id",listData.get(holder.getAdapterPosition()).getCat_id())
                    .putExtra("sub_cat_name",listData.get(holder.getAdapterPosition()).getCat_name())
                    .putExtra("url",listData.get(holder.getAdapterPosition()).getUrl())
                    .putExtra("start_date",listData.get(holder.getAdapterPosition()).getStart_date())
                    .putExtra("image",listData.get(holder.getAdapterPosition()).getImage())
                    .putExtra("end_date",listData.get(holder.getAdapterPosition()).getEnd_date()));
                }
            });

            // Set without a null check, unlike the fields above.
            holder.text_status.setText(listData.get(holder.getAdapterPosition()).getStatus());
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text_urls;
            TextView text_start_date;
            TextView text_end_date;
            TextView text_status;
            ImageView image;
            ImageView edit;
            ImageView delete;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                text_urls = itemView.findViewById(R.id.text_urls);
                text_start_date = itemView.findViewById(R.id.text_start_date);
                text_end_date = itemView.findViewById(R.id.text_end_date);
                image = itemView.findViewById(R.id.image);
                edit = itemView.findViewById(R.id.edit);
                delete = itemView.findViewById(R.id.delete);
                text_status = itemView.findViewById(R.id.text_status);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the server to delete one ad, and removes it locally only when the body's success flag
     * is set. position and listData are captured at tap time. The list is the adapter's own, so
     * removing from it and notifying adsAdapter keeps the view in step. A body with success false
     * shows the server's message. A null body shows nothing. A network failure shows the generic
     * network error.
     */
    private void deleteAds(String advertise_id, final int position,
                           final ArrayList<AdvertiseResponse.Advertise> listData) {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.deleteAdvertise(advertise_id);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                loadingDialog.hide();
                CommonResponse commonResponse = response.body();
                if (commonResponse != null) {
                    if (commonResponse.isSuccess()) {
                        // Example: with three rows and position 1 tapped, the list drops to two
                        // items, the removal is animated, and rows from position 1 onward are
                        // rebound so their positions refresh.
                        listData.remove(position);
                        adsAdapter.notifyItemRemoved(position);
                        adsAdapter.notifyItemRangeChanged(position, listData.size());
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                        adsAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                loadingDialog.hide();
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }
}
