/*
 * Loads CMS content from the server and shows the first entry's title and description, rendered
 * from HTML. onCreate binds the views and makes back finish the screen. It then calls getData only
 * when online, and otherwise shows the GeneralUtils no-internet dialog. getData keeps the loading
 * dialog up until one of the two callbacks runs.
 */
package com.fenvidex.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class TermsActivity extends AppCompatActivity {

    LoadingDialog loadingDialog;
    TextView textView_detail, title;
    ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        loadingDialog = new LoadingDialog(this);
        textView_detail = findViewById(R.id.detail);
        title = findViewById(R.id.title);
        imageBack = findViewById(R.id.back);

        // Back finishes this screen directly instead of going through onBackPressed.
        imageBack.setOnClickListener(view -> finish());

        if (GeneralUtils.isInternetConnected(this)) {
            getData();
        } else {
            GeneralUtils.NoIntenetDialog(this);
        }


    }

    public void getData() {
        loadingDialog.show(getString(R.string.please_wait));

        Call<CMSResponse> responseCall = ApiClient.getClient().create(ApiService.class).getCMS();
        responseCall.enqueue(new Callback<CMSResponse>() {
            @Override
            public void onResponse(@NonNull Call<CMSResponse> call, @NonNull Response<CMSResponse> response) {
                loadingDialog.hide();
                CMSResponse cmsResponse = response.body();
                // Guards get(0) against a null body, a null list and an empty list. Any entries
                // after the first are ignored.
                if (cmsResponse != null && cmsResponse.getCmsArrayList() != null && cmsResponse.getCmsArrayList().size() > 0) {
                    // From API 24 (N), fromHtml takes a mode flag. Older releases only have the
                    // one-argument form used in the else branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(0).getTitle(), Html.FROM_HTML_MODE_LEGACY));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(0).getDescription(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(0).getTitle()));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(0).getDescription()));
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<CMSResponse> call, @NonNull Throwable t) {

                // A failed request shows a long toast and then hides the dialog, leaving both text
                // views unchanged.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();

            }
        });
    }
}
