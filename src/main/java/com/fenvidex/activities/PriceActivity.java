/*
 * Shows one page of text fetched from the server. onCreate checks connectivity and either calls
 * getData or opens the no-internet dialog. getData loads the CMS list through Retrofit and renders
 * the title and description of a single entry as HTML into the two text views. Back finishes the
 * activity.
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

public class PriceActivity extends AppCompatActivity {

    ImageView imageBack;
    LoadingDialog loadingDialog;
    TextView textView_detail, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);
        // Shown by getData before the request and hidden in both callbacks.
        loadingDialog = new LoadingDialog(PriceActivity.this);

        imageBack = findViewById(R.id.back);
        textView_detail = findViewById(R.id.detail);
        title = findViewById(R.id.title);

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Without a connection no request is made, and the text views keep their layout contents.
        if (GeneralUtils.isInternetConnected(PriceActivity.this)) {
            getData();
        } else {
            GeneralUtils.NoIntenetDialog(PriceActivity.this);
        }
    }


    public void getData() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CMSResponse> call = apiService.getCMS();
        call.enqueue(new Callback<CMSResponse>() {
            @Override
            public void onResponse(@NonNull Call<CMSResponse> call, @NonNull Response<CMSResponse> response) {
                loadingDialog.hide();

                CMSResponse cmsResponse = response.body();
                // A null body, a missing list or one with fewer than four entries hides the dialog
                // and leaves both text views unchanged.
                if (cmsResponse != null && cmsResponse.getCmsArrayList() != null && cmsResponse.getCmsArrayList().size() > 3) {
                    // Html.fromHtml with a flags argument only exists from API 24 (N); older
                    // devices use the single-argument form, which parses the same legacy way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Always reads the fourth CMS entry (index 3). A list with fewer than four
                        // entries leaves the page empty.
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(3).
                                getTitle(), Html.FROM_HTML_MODE_LEGACY));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(3).
                                getDescription(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(3).
                                getTitle()));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(3).
                                getDescription()));
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<CMSResponse> call, @NonNull Throwable t) {
                // On transport failure a generic message is shown and the page stays as laid out.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }


}
