/*
 * Loads the gateway's checkout page from the backend, with the client, amount, payment type and
 * order in the query, then waits in the WebView for the gateway to navigate to its return page.
 * That navigation carries a session id, which check_result sends to the backend with the same
 * values to learn whether the payment went through.
 */
package com.velleren.user.mandobak.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Check_Model;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Card gateway in a WebView. Extras: "total", "type" ("1" an order, "2" a wallet top-up) and
 * "order_id". When the gateway returns to payment-return.php, the result of that session is asked
 * from the server.
 */
public class Payment extends AppCompatActivity {

    String lang, total, type, order_id, client_id;
    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lang = SharedPrefManager.getInstance(this).getLang();
        // Any language other than "ar" is treated as English; applied before setContentView so the
        // layout inflates with the chosen strings.
        Locale locale = new Locale(lang.equals("ar") ? "ar" : "en");
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, displayMetrics);
        setContentView(R.layout.activity_payment);

        total = getIntent().getStringExtra("total");
        type = getIntent().getStringExtra("type");
        order_id = getIntent().getStringExtra("order_id");
        // Read from the stored user and reused in both the checkout address and the result check.
        client_id = SharedPrefManager.getInstance(this).getUser().getId();
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked on each navigation; returning false still lets the WebView load the
                // return page itself, so the check runs alongside it.
                if (url.contains("payment-return.php")) {
                    // getQueryParameter gives null when the return address has no session_id, and
                    // that null is sent as is.
                    check_result(Uri.parse(url).getQueryParameter("session_id"));
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished page, and the spinner is never shown again after this.
                progressBar.setVisibility(View.GONE);
            }
        });
        Uri checkout = Uri.parse(Config.BASE_URL + "checkout.php").buildUpon()
                .appendQueryParameter("client_id", client_id)
                .appendQueryParameter("amount", total)
                .appendQueryParameter("type", type)
                .appendQueryParameter("order_id", order_id == null ? "" : order_id)
                .build();
        webView.loadUrl(checkout.toString());
    }

    /**
     * A paid session shows the server's message and closes the gateway; an unpaid one only shows
     * the message.
     */
    void check_result(String session_id) {
        Api_Service service = Config.getClient().create(Api_Service.class);
        service.check_payment_result(client_id, session_id, order_id, type, total).enqueue(new Callback<Check_Model>() {
            @Override
            public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
                Check_Model result = response.body();
                if (result != null) {
                    Toast.makeText(Payment.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    // Closing returns to the screen that opened the gateway; an unpaid result
                    // keeps the page open so the user can go on in it.
                    if (result.getSuccess() == 1)
                        finish();
                } else {
                    Toast.makeText(Payment.this, getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Check_Model> call, Throwable t) {
                Toast.makeText(Payment.this, getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
