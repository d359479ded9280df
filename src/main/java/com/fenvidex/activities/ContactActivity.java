/*
 * Shows a contact page whose title and body come from the server's CMS list, rendered from HTML
 * into two text views. getData runs once on create when a connection is reported. Otherwise a
 * no-internet dialog is shown and no request is made.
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

public class ContactActivity extends AppCompatActivity {

    TextView textView_detail;
    TextView title;
    ImageView imageBack;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        loadingDialog = new LoadingDialog(ContactActivity.this);

        textView_detail = findViewById(R.id.detail);
        title = findViewById(R.id.title);
        imageBack = findViewById(R.id.back);

        imageBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        if (GeneralUtils.isInternetConnected(this))
        {
            getData();
        } else {
            GeneralUtils.NoIntenetDialog(this);
        }
    }

    /**
     * Shows the loading dialog until a callback runs. A null body leaves the views unchanged with
     * no message, while a network failure shows a toast.
     */
    public void getData() {
        loadingDialog.show(getString(R.string.please_wait));
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<CMSResponse> call = service.getCMS();
        call.enqueue(new Callback<CMSResponse>() {
            @Override
            public void onResponse(Call<CMSResponse> call, Response<CMSResponse> response) {
                loadingDialog.hide();
                CMSResponse cmsResponse = response.body();
                if (cmsResponse != null && cmsResponse.getCmsArrayList() != null && cmsResponse.getCmsArrayList().size() > 2) {
                    // Android N and later take the FROM_HTML_MODE_LEGACY flag. Older versions use
                    // the single-argument fromHtml, which has no flags parameter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Always uses the third CMS entry. A list with fewer than three entries
                        // leaves the page empty.
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(2).getTitle(), Html.FROM_HTML_MODE_LEGACY));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(2).getDescription(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        title.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(2).getTitle()));
                        textView_detail.setText(Html.fromHtml(cmsResponse.getCmsArrayList().get(2).getDescription()));
                    }
                }
            }

            @Override
            public void onFailure(Call<CMSResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
