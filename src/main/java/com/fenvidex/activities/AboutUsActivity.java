/*
 * Shows an information page whose title and HTML body come from the CMS endpoint. onCreate binds
 * the views and calls getData only when a connection is available; otherwise a no-internet dialog
 * appears and the page stays empty. getData shows a loading dialog, fetches the CMS list
 * asynchronously and fills the two text views from its second entry.
 */
package com.fenvidex.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.R;
import com.fenvidex.model.CMSResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutUsActivity extends AppCompatActivity {

    ImageView imageBack;
    TextView textView_detail, title;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        loadingDialog = new LoadingDialog(AboutUsActivity.this);
        imageBack = findViewById(R.id.back);
        textView_detail = findViewById(R.id.detail);
        title = findViewById(R.id.title);

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        if (GeneralUtils.isInternetConnected(AboutUsActivity.this)) {
            getData();
        } else {
            GeneralUtils.NoIntenetDialog(AboutUsActivity.this);
        }
    }

    /**
     * Must run after onCreate has bound the views and created loadingDialog, because both
     * callbacks use them.
     */
    public void getData() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CMSResponse> call = apiService.getCMS();

        call.enqueue(new Callback<CMSResponse>() {
            @Override
            public void onResponse(Call<CMSResponse> call, Response<CMSResponse> response) {
                loadingDialog.hide();
                CMSResponse cmsResponse = response.body();
                // Index 1 is read, so the list needs at least two entries; a missing body, a null
                // list or a shorter one leaves the texts unchanged with no message shown.
                if (cmsResponse != null && cmsResponse.getCmsArrayList() != null && cmsResponse.getCmsArrayList().size() > 1) {
                    // The overload that takes a flag exists only from API 24 (N); older versions
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(1).getTitle(), Html.FROM_HTML_MODE_LEGACY));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(1).getDescription(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(1).getTitle()));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(1).getDescription()));

                    }

                }
            }

            @Override
            public void onFailure(Call<CMSResponse> call, Throwable t) {
                // Only transport or parsing failures reach here; HTTP error replies go to
                // onResponse with a null body instead.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    /**
     * Adds nothing to the default back handling; the back image's click listener routes through
     * it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
