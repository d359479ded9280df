/*
 * Displays the image list from the Intent in a ViewPager whose pages FullScreenAdapter inflates
 * when the pager asks and removes when it drops them. The close button ends the activity.
 */
package com.fenvidex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fenvidex.R;
import com.fenvidex.model.ProductResponse;

import java.util.ArrayList;

/**
 * Shows a product's pages full screen, from the first one: the list of extra "data". A video
 * page shows the play mark and opens VideoPlayActivity when tapped.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    ArrayList<ProductResponse.Product.ProductImage> images;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        // The list arrives through Java serialization, which is why ProductImage and its enclosing
        // classes implement Serializable.
        images = (ArrayList<ProductResponse.Product.ProductImage>) getIntent().getSerializableExtra("data");

        ViewPager viewPager = findViewById(R.id.viewPager);
        // No current item is set, so the pager opens on page 0.
        viewPager.setAdapter(new FullScreenAdapter());

        ImageView close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public class FullScreenAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so plain identity pairs
            // each key with its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ProductResponse.Product.ProductImage image = images.get(position);
            View page = getLayoutInflater().inflate(R.layout.item_image_viewpager, container, false);
            ImageView imageView = page.findViewById(R.id.imageView);
            // FIT_CENTER scales each image to fit entirely inside the page.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(getApplicationContext()).load(image.getImage())
                    .placeholder(R.drawable.placeholder_img)
                    .error(R.drawable.errorlogo).into(imageView);

            // Only video entries get a click handler; tapping a plain image does nothing.
            if (image.isVideoImage()) {
                page.findViewById(R.id.play).setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), VideoPlayActivity.class)
                                .putExtra("video", image.getVideoString()));
                    }
                });
            }
            // PagerAdapter leaves adding the page to the adapter, so without this the page would
            // never appear.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned for this position.
            container.removeView((View) object);
        }
    }
}
