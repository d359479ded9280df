/*
 * Shows the seller-side chat list for the signed-in user. When the view is created, the fragment
 * checks connectivity and then requests the user's chat partners using the user id stored in
 * preferences. It keeps only the rows whose flag is "seller" and shows them through the inner
 * adapter. Tapping a row opens ChatActivity with that row's product, id, title and user name. The
 * response callback depends on listData, loadingDialog and the views set in onCreateView, so
 * onCreateView must assign them before getUserList runs.
 */
package com.fenvidex.fragments;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.activities.ChatActivity;
import com.fenvidex.model.UserResponse;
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

public class SellerchatFragment extends Fragment {


    private UserAdapter userAdapter;
    private RecyclerView recycler_user;
    private LinearLayout layout_no_data;
    /**
     * Holds only the rows that passed the seller filter. The adapter keeps this same list object,
     * not a copy, so adding to it changes what the adapter reports as its count.
     */
    private ArrayList<UserResponse.User> listData;
    /**
     * Shown when the request starts and hidden in both onResponse and onFailure, so it closes on
     * every outcome of the call.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_sellerchat, container, false);
        // The dialog and the list are created here, before getUserList, because the request and
        // its callback use both of them.
        loadingDialog=new LoadingDialog(getActivity());
        listData=new ArrayList<>();
        recycler_user=view.findViewById(R.id.recycler_user);
        layout_no_data=view.findViewById(R.id.layout_no_data);
        // This layout is only toggled once, at creation, so it is kept local rather than stored in
        // a field.
        LinearLayout layout_no_internet=view.findViewById(R.id.layout_no_internet);
        // A connectivity check needs a Context. With no activity, nothing is requested and neither
        // status layout is changed.
        if (getActivity()!=null) {
            if (GeneralUtils.isInternetConnected(getActivity())) {
                getUserList();
                layout_no_internet.setVisibility(View.GONE);
            }
            else { layout_no_internet.setVisibility(View.VISIBLE); }
        }
        return view;
    }

    /**
     * Enqueues an asynchronous POST. ApiClient posts callbacks to the main looper, so the callback
     * methods below can touch views directly.
     */
    private void getUserList() {
        loadingDialog.show(getString(R.string.please_wait));
        Call<UserResponse> call = ApiClient.getClient().create(ApiService.class)
                .getChatUserList(Preferences.getStringPreference(getActivity(), ConstantsUtils.USER_ID));
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserResponse> call, @NonNull Response<UserResponse> response) {
                // The dialog is hidden first so it closes on every response path. On a non-2xx
                // status Retrofit gives a null body, and then nothing else on screen changes.
                loadingDialog.hide();
                UserResponse userResponse = response.body();
                if (userResponse != null) {
                    // A missing or empty list from the server goes straight to the no-data layout,
                    // without running the filter.
                    if (userResponse.getUserArrayList() != null && userResponse.getUserArrayList().size() > 0) {
                        // Only chats flagged as seller chats are shown here
                        for(int i=0;i<userResponse.getUserArrayList().size();i++){
                            // The match is exact and case-sensitive. If the flags are "seller",
                            // "x" and "seller", two rows are added; a row flagged "Seller" is
                            // dropped.
                            if(userResponse.getUserArrayList().get(i).getFlage().equals("seller")){
                                listData.add(userResponse.getUserArrayList().get(i));
                            }
                        }
                        // The adapter is attached only when at least one row survives the filter.
                        // If every row is filtered out, the RecyclerView is left without an
                        // adapter and the no-data layout is shown.
                        if(listData.size()>0) {
                            userAdapter = new UserAdapter(listData);
                            recycler_user.setAdapter(userAdapter);
                            layout_no_data.setVisibility(View.GONE);
                        } else {
                            layout_no_data.setVisibility(View.VISIBLE);
                        }
                    } else {
                        layout_no_data.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<UserResponse> call, @NonNull Throwable t) {
                loadingDialog.hide();
                // The toast needs a Context, so it is skipped when the fragment is no longer
                // attached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * This is an inner, non-static class so that it can call the fragment's getActivity and
     * startActivity.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.MyViewHolder> {
        private ArrayList<UserResponse.User> listData;
        UserAdapter(ArrayList<UserResponse.User> listData) {
            this.listData = listData;
        }

        @NonNull
        @Override
        public UserAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final UserAdapter.MyViewHolder holder, int position) {

            // Each field falls back to an empty string when it is null, so a recycled holder does
            // not keep text from a row it showed earlier.
            if (listData.get(holder.getAdapterPosition()).getName() != null) {
                holder.user_name.setText(listData.get(holder.getAdapterPosition()).getName());
            } else {
                holder.user_name.setText("");
            }

            if (listData.get(holder.getAdapterPosition()).getPname() != null) {
                holder.product_name.setText(listData.get(holder.getAdapterPosition()).getPname());
            } else {
                holder.product_name.setText("");
            }
            // A null or empty image skips Glide loading. The else branch clears any Glide request
            // still pending on this view before setting the placeholder, so an earlier load cannot
            // finish onto a reused row.
            if (listData.get(holder.getAdapterPosition()).getImage() != null && !listData.get(holder.getAdapterPosition()).getImage().isEmpty()) {
                if (getActivity() != null) {
                    Glide.with(getActivity())
                            .load(listData.get(holder.getAdapterPosition()).getImage())
                            .error(R.drawable.errorlogo)
                            .placeholder(R.drawable.placeholder_img)
                            .into(holder.image_user);
                }
            } else {
                Glide.with(holder.image_user).clear(holder.image_user);
                holder.image_user.setImageResource(R.drawable.placeholder_img);
            }
            holder.layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is tapped, not when it is bound. The four
                    // values go to ChatActivity under the keys product_id, id, title and username.
                    startActivity(new Intent(getActivity(), ChatActivity.class)

                            .putExtra("product_id", listData.get(holder.getAdapterPosition()).getProduct())
                            .putExtra("id", listData.get(holder.getAdapterPosition()).getId())
                            .putExtra("title", listData.get(holder.getAdapterPosition()).getPname())
                            .putExtra("username", listData.get(holder.getAdapterPosition()).getName())
                    );
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count is the size of the filtered list, so only seller rows are ever bound.
            return listData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView image_user;
            TextView product_name,user_name;
            LinearLayout layout_item;

            MyViewHolder(View itemView) {
                super(itemView);
                image_user = itemView.findViewById(R.id.image_user);
                product_name = itemView.findViewById(R.id.product_name);
                user_name = itemView.findViewById(R.id.user_name);
                layout_item = itemView.findViewById(R.id.layout_item);
            }
        }

    }
    }
