/*
 * Shows the subcategories of one category and lets the user open the product list of any of them.
 * The category comes from the launching Intent's "id" and "title" extras. onCreate calls init to
 * bind the views, then fetches the subcategories only when GeneralUtils reports a connection, and
 * otherwise shows the no-internet layout. The Retrofit callback fills the recycler with a
 * SubCategoryAdapter. Tapping a row starts ProductActivity with that row's category id and title
 * under the same two extra keys.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.R;
import com.fenvidex.model.CategoryResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubCategoryActivity extends AppCompatActivity {

    RecyclerView sub_category_recycler;
    LoadingDialog loadingDialog;
    TextView header_text;
    LinearLayout layout_no_internet;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Created before getSubCategory runs, because that method shows the dialog at once and
        // both callbacks hide it.
        loadingDialog = new LoadingDialog(SubCategoryActivity.this);
        // Must run before the connectivity check, since both branches set the visibility of
        // layout_no_internet, which init looks up.
        init();
        if (GeneralUtils.isInternetConnected(getApplicationContext())) {
            getSubCategory();
            layout_no_internet.setVisibility(View.GONE);
        } else {
            layout_no_internet.setVisibility(View.VISIBLE);
        }


    }

    private void getSubCategory() {
        loadingDialog.show(getString(R.string.please_wait));
        // The category id is read from the "id" extra at call time and passed to getSubCategories
        // as given.
        Call<CategoryResponse> responseCall = ApiClient.getClient().create(ApiService.class)
                .getSubCategories(getIntent().getStringExtra("id"));

        responseCall.enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                loadingDialog.hide();
                CategoryResponse categoryResponse = response.body();
                // Retrofit gives a null body for a non-2xx status, and then no adapter is set, so
                // the list stays as it was.
                if (categoryResponse != null) {
                    SubCategoryAdapter adapter = new SubCategoryAdapter(categoryResponse.getCategoryArrayList());
                    sub_category_recycler.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                // Hides the dialog and does nothing else.
                loadingDialog.hide();
            }
        });
    }

    private void init() {
        back = findViewById(R.id.back);
        layout_no_internet = findViewById(R.id.layout_no_internet);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sub_category_recycler = findViewById(R.id.sub_category_recycler);

        header_text = findViewById(R.id.header_text);
        // The header shows the "title" extra that came with the launching Intent.
        header_text.setText(getIntent().getStringExtra("title"));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds one row per category in the response list, in order, and turns each row into a link to
     * that category's products.
     */
    private class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.MyViewHolder> {
        private ArrayList<CategoryResponse.Category> listData;

        SubCategoryAdapter(ArrayList<CategoryResponse.Category> listData) {
            this.listData = listData;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sub_category, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // A null title skips setText and leaves whatever text the row already had.
            if (listData.get(holder.getAdapterPosition()).getTitle() != null)
                holder.text_title.setText(listData.get(holder.getAdapterPosition()).getTitle());


            // The position is read again with getAdapterPosition when the click happens, not when
            // the row was bound.
            holder.item_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same "id" and "title" keys that this activity reads, so
                    // ProductActivity receives the subcategory's id and title.
                    startActivity(new Intent(getApplicationContext(),
                            ProductActivity.class).putExtra("id", listData.get(holder.getAdapterPosition())
                            .getCategoryId()).
                            putExtra("title", listData.get(holder.getAdapterPosition())
                                    .getTitle()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text_title;
            LinearLayout item_card;

            MyViewHolder(View itemView) {
                super(itemView);
                text_title = itemView.findViewById(R.id.text_title);
                item_card = itemView.findViewById(R.id.item_card);
            }
        }

    }
}
