/*
 * Hosts three chat lists in a ViewPager2 with matching tabs labelled All, Buying and Selling.
 * ViewPagerFragmentAdapter builds AllChatFragment, BuyerchatFragment or SellerchatFragment by
 * position. TabLayoutMediator labels the tabs using the same positions, so the fragment order and
 * the label order must stay in step.
 */
package com.fenvidex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.fenvidex.R;
import com.fenvidex.fragments.AllChatFragment;
import com.fenvidex.fragments.BuyerchatFragment;
import com.fenvidex.fragments.SellerchatFragment;

public class UserListActivity extends AppCompatActivity {
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        back=findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ViewPager2 viewPagerSignInSignUp = findViewById(R.id.viewPagerSignInSignUp);
        TabLayout TabSignInSignUp = findViewById(R.id.TabSignInSignUp);

        // The adapter has to be set before attach below, because TabLayoutMediator needs the pager
        // to have an adapter when it attaches.
        viewPagerSignInSignUp.setAdapter(new ViewPagerFragmentAdapter(this));

        // With autoRefresh set to true, the tabs are rebuilt whenever the adapter's data changes.
        new TabLayoutMediator(TabSignInSignUp, viewPagerSignInSignUp, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                if (position == 0) {
                    tab.setText("All");
                } else if (position == 1) {
                    tab.setText("Buying");
                } else {
                    // Every position other than 0 and 1 falls here, so with three pages only
                    // position 2 gets this label.
                    tab.setText("Selling");
                }
            }
        }).attach();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class ViewPagerFragmentAdapter extends FragmentStateAdapter {
        ViewPagerFragmentAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A new fragment is created on each call. FragmentStateAdapter calls this whenever it
            // needs the page for that position.
            if (position == 0) {
                return new AllChatFragment();
            } else if (position == 1) {
                return new BuyerchatFragment();
            } else {
                return new SellerchatFragment();
            }
        }



        @Override
        public int getItemCount() {
            // The fixed count of 3 matches the three branches of createFragment and of the tab
            // labels.
            return 3;
        }
    }
}
