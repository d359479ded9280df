/*
 * Shows one product's details: price, title, city, description, date, seller name, and the
 * seller's mobile when allowed, plus a swipeable image pager. The product comes either as a
 * Serializable "data" extra, which fills the views at once, or, when the screen is opened from a
 * link, from a server call made with the link's product_id query parameter. Both paths fill the
 * same views and set the shared id and product fields. The chat and share listeners read those
 * fields later, so they act on whichever path has completed. ImagePagerAdapter turns the image
 * list into pager pages and opens a full-screen viewer on tap.
 */
package com.fenvidex.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenvidex.R;
import com.fenvidex.model.ProductResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.LoadingDialog;
import com.fenvidex.utilities.Preferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductDetailActivity extends AppCompatActivity {

    /**
     * Product id used in the share message; set from the extra product or by a successful
     * getDataProduct call.
     */
    String id;
    /**
     * Product whose details are shown; the chat dialog reads its id, seller and name when starting
     * ChatActivity.
     */
    ProductResponse.Product product;
    ImageView back;
    TextView text_price, text_title, text_city, text_date, textDescription, user_name, user_mobile;
    LinearLayout layout_chat;

    CircleImageView user_image;
    ImageView share;

    LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        // Must run right after setContentView, because every listener and setText below uses the
        // views it looks up.
        init();

        // Created before any branch so getDataProduct can show it while the request is in flight.
        loadingDialog = new LoadingDialog(this);

        back.setOnClickListener(v -> onBackPressed());

        Intent intent = getIntent();
        // This is read before the branch so the chat dialog below can use it; a link sets it in
        // getDataProduct. While it is null, confirming that dialog starts no chat and only closes
        // this screen.
        product = (ProductResponse.Product) getIntent().getSerializableExtra("data");
        if (intent != null && intent.getData() != null) {
            // Opened from a shared product link: load the product from the server
            Uri uri = intent.getData();
            String productId = uri.getQueryParameter("product_id");
            getDataProduct(productId);
        } else {

            // In this branch the product came from the extra, so the share id is taken from it
            // directly.
            id = product.getProduct_id();
            RequestOptions options = new RequestOptions()
                    .centerInside()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.placeholder_img);

            options.error(R.drawable.logo_round);
            if (product != null) {

                text_price.setText(String.format("%s %s", getString(R.string.rs), product.getPrice()));
                text_title.setText(product.getProduct_name());
                text_city.setText(product.getCity_name());

                textDescription.setText(product.getDescription());

                user_name.setText(String.format("%s %s", product.getProductSeller().getFname(), product.getProductSeller().getLname()));
                text_date.setText(product.getProduct_date());

                // The seller's mobile is shown only when the privacy value is exactly "1". Any
                // other value hides the view entirely rather than leaving it blank.
                if (product.getProductSeller().getPrivacy().equals("1")) {
                    user_mobile.setText(product.getProductSeller().getMobile());
                } else {
                    user_mobile.setVisibility(View.GONE);
                }

                ArrayList<ProductResponse.Product.ProductImage> imageArrayList;
                // A missing image list becomes an empty list, so the video entry below still has a
                // list to join.
                imageArrayList = product.getImageArrayList() != null ? product.getImageArrayList() : new ArrayList<>();
                // A non-empty video thumbnail is added as one extra page after the images. It is
                // flagged as a video, so the adapter shows the play icon on it. For example, 3
                // images plus a thumbnail give 4 pages.
                if (product.getVideo_thumb() != null) {
                    if (!product.getVideo_thumb().isEmpty()) {
                        ProductResponse productResponse = new ProductResponse();
                        ProductResponse.Product.ProductImage productImage = productResponse.new Product().new ProductImage();
                        productImage.setImage(product.getVideo_thumb());
                        productImage.setVideoImage(true);
                        productImage.setVideoString(product.getVideo());

                        imageArrayList.add(productImage);
                    }
                }

                if (imageArrayList != null) {
                    // The pager and indicator are set up only when there is at least one page;
                    // with none, the layout's default pager state stays.
                    if (imageArrayList.size() > 0) {
                        ViewPager viewPager = findViewById(R.id.imageViewPager);
                        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(imageArrayList);
                        viewPager.setAdapter(pagerAdapter);
                        CircleIndicator indicator = findViewById(R.id.indicator);
                        indicator.setViewPager(viewPager);
                        // Registering the indicator as an observer keeps its dots in step if the
                        // adapter's data set changes.
                        pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
                    }
                }

            }
        }

        layout_chat.setOnClickListener(view -> {
            // Users who are not logged in go straight to LoginActivity; only logged-in users see
            // the safety dialog.
            if (Preferences.getBooleanPreference(getApplicationContext(), ConstantsUtils.IS_LOGIN)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // setCancelable(false) means back or an outside touch cannot dismiss the dialog.
                // The user must press Ok or Cancel, and Cancel has no listener, so it only closes
                // the dialog.
                builder.setTitle("Alert").
                        setMessage("* Do not give money or product in advance.  \n" +
                                "* Keep message and discussion in app. \n" +
                                "* Report Suspicious users to Us.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> {
                            if (product != null) {
                                // ChatActivity receives the product id, the seller id as "id", the
                                // product name as "title", and the seller's first and last name
                                // joined by a space.
                                startActivity(new Intent(getApplicationContext(), ChatActivity.class)
                                        .putExtra("product_id", product.getProduct_id())
                                        .putExtra("id", product.getProductSeller().getSellerId())
                                        .putExtra("title", product.getProduct_name())
                                        .putExtra("username", product.getProductSeller().getFname() + " " + product.getProductSeller().getLname()));
                            }
                            finish();
                        })
                        .setNegativeButton("Cancel", null);
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        });

        share.setOnClickListener(v -> {
            // Any exception while building or starting the chooser is caught and ignored, so the
            // screen stays as it was.
            try {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Make Your Mark");
                // The share text is a product-detail address ending in the current id. If the id
                // is still null, string concatenation appends the text "null".
                String shareMessage = "http://service.example/MYM/Service/get_product_detail?product_id=" + id;
                shareIntent.putExtra(android.content.Intent.EXTRA_COMPONENT_NAME, id);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "choose one"));
            } catch (Exception e) {
            }
        });
    }


    /**
     * Fetches a product by id through ApiService.productDetail on Retrofit's async queue. Only the
     * first element of the returned product list is used. It fills the same views as the
     * extra-based path in onCreate, and also sets the id and product fields so sharing and chat
     * work afterwards.
     */
    private void getDataProduct(String id) {

        loadingDialog.show(getString(R.string.please_wait));

        ApiService retrofitInterface = ApiClient.getClient().create(ApiService.class);
        retrofitInterface.productDetail(id).enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                // The dialog is hidden as soon as any response arrives, before the body is
                // checked. A null body leaves the screen open with its views unfilled.
                loadingDialog.hide();
                ProductResponse jsonResponse = response.body();
                if (jsonResponse != null) {
                    if (jsonResponse.isSuccess()) {
                        // Storing the id and product lets the share and chat listeners, set up
                        // earlier in onCreate, use the fetched product.
                        ProductDetailActivity.this.id = jsonResponse.getProductArrayList().get(0).getProduct_id();
                        ProductDetailActivity.this.product = jsonResponse.getProductArrayList().get(0);
                        text_price.setText(String.format("%s %s", getString(R.string.rs), jsonResponse.getProductArrayList().get(0).getPrice()));
                        text_title.setText(jsonResponse.getProductArrayList().get(0).getProduct_name());
                        text_city.setText(jsonResponse.getProductArrayList().get(0).getCity_name());
                        textDescription.setText(jsonResponse.getProductArrayList().get(0).getDescription());
                        // Seller name and mobile are filled only when a seller object is present.
                        // Otherwise those views keep their layout defaults.
                        if (jsonResponse.getProductArrayList().get(0).getProductSeller() != null) {
                            user_name.setText(String.format("%s %s", jsonResponse.getProductArrayList().get(0).getProductSeller().getFname(), jsonResponse.getProductArrayList().get(0).getProductSeller().getLname()));

                            if (jsonResponse.getProductArrayList().get(0).getProductSeller().getPrivacy().equals("1")) {
                                user_mobile.setText(jsonResponse.getProductArrayList().get(0).getProductSeller().getMobile());
                            } else {
                                user_mobile.setVisibility(View.GONE);
                            }

                        }

                        text_date.setText(jsonResponse.getProductArrayList().get(0).getProduct_date());
                        ArrayList<ProductResponse.Product.ProductImage> imageArrayList;
                        imageArrayList = jsonResponse.getProductArrayList().get(0).getImageArrayList() != null ? jsonResponse.getProductArrayList().get(0).getImageArrayList() : new ArrayList<>();

                        if (jsonResponse.getProductArrayList().get(0).getVideo_thumb() != null) {
                            if (!jsonResponse.getProductArrayList().get(0).getVideo_thumb().isEmpty()) {
                                ProductResponse productResponse = new ProductResponse();
                                ProductResponse.Product.ProductImage productImage = productResponse.new Product().new ProductImage();
                                productImage.setImage(jsonResponse.getProductArrayList().get(0).getVideo_thumb());
                                productImage.setVideoImage(true);
                                productImage.setVideoString(jsonResponse.getProductArrayList().get(0).getVideo());

                                imageArrayList.add(productImage);
                            }
                        }


                        if (imageArrayList != null) {
                            if (imageArrayList.size() > 0) {

                                ViewPager viewPager = findViewById(R.id.imageViewPager);
                                ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(imageArrayList);
                                viewPager.setAdapter(pagerAdapter);
                                CircleIndicator indicator = findViewById(R.id.indicator);
                                indicator.setViewPager(viewPager);
                                pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

                            }
                        }

                    } else {
                        // When the server reports no success, the screen closes rather than
                        // showing empty details.
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                // On a network failure the user sees a toast and the screen closes, so no
                // half-filled detail view stays open.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                ProductDetailActivity.this.finish();
                loadingDialog.hide();
            }
        });

    }

    /**
     * Binds the view fields from activity_product_detail; layout_chat and share are needed for
     * their listeners in onCreate.
     */
    private void init() {
        back = findViewById(R.id.back);
        text_price = findViewById(R.id.text_price);
        text_title = findViewById(R.id.text_title);
        text_city = findViewById(R.id.text_city);
        textDescription = findViewById(R.id.textDescription);
        layout_chat = findViewById(R.id.layout_chat);
        user_image = findViewById(R.id.user_image);
        user_name = findViewById(R.id.user_name);
        user_mobile = findViewById(R.id.user_mobile);
        text_date = findViewById(R.id.text_date);
        share = findViewById(R.id.share);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Pager adapter over product images, where the video thumbnail, if any, appears as one more
     * image flagged as video. Each page is inflated on demand and removed again in destroyItem.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private ArrayList<ProductResponse.Product.ProductImage> images;

        ImagePagerAdapter(ArrayList<ProductResponse.Product.ProductImage> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            // The page count is the list size at call time, so the video entry added in onCreate
            // or getDataProduct is counted.
            return images.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the page's key object.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent and then added to the container below, since the pager
            // handles the page's placement.
            View view = getLayoutInflater().inflate(R.layout.item_image_viewpager, null);
            ImageView imageView = view.findViewById(R.id.imageView);
            ImageView play = view.findViewById(R.id.play);

            // Glide shows placeholder_img while loading and errorlogo if the image cannot be
            // loaded.
            Glide.with(getApplicationContext()).load(images.get(position).getImage())
                    .error(R.drawable.errorlogo)
                    .placeholder(R.drawable.placeholder_img).into(imageView);

            // The play overlay appears only on the entry marked as video, so ordinary images never
            // show it.
            if (images.get(position).isVideoImage()) {
                play.setVisibility(View.VISIBLE);
            } else {
                play.setVisibility(View.GONE);
            }

            // Tapping any page opens FullScreenImageActivity with the whole list as the "data"
            // extra, not just the tapped image.
            imageView.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), FullScreenImageActivity.class)
                    .putExtra("data", images)));
            container.addView(view);
            // The page view itself is the key object, which isViewFromObject matches by identity.
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
