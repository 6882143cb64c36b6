/*
 * Decides at launch between skipping to a role's main screen and showing the login form. The form
 * path applies the stored language, checks the two fields, and sends phone, password and language
 * to one of two login services chosen by the driver box. On success it stores the returned user
 * and role, then opens the matching main screen. That stored user and role are what the next
 * launch reads to skip the form.
 */
package com.velleren.user.mandobak.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.mandoober.activity.DriverMainActivity;
import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launcher. Logs a customer or, with the driver box checked, a driver in by phone and password.
 * A stored user skips the form and goes straight to the main screen of the stored role.
 */
public class Login_Activity extends AppCompatActivity {

    Typeface typeface;
    EditText phone, password;
    /**
     * phone_ and password_ hold the trimmed field values read on the last login tap and are what
     * login() sends.
     */
    String lang, phone_, password_;
    CheckBox driver;
    ConnectionDetection connectionDetection;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getUser never returns null, so only the id decides; a null or empty id means nobody is
        // logged in.
        String id = SharedPrefManager.getInstance(Login_Activity.this).getUser().getId();
        if (id != null && !id.equals("")) {
            open_main(SharedPrefManager.getInstance(Login_Activity.this).isDriver());
            // Returns before setContentView, so no view field is set on this path; open_main has
            // already started the next screen and finished this one.
            return;
        }

        lang = SharedPrefManager.getInstance(Login_Activity.this).getLang();
        // The locale is applied before setContentView so the layout inflates with strings of the
        // stored language; any value other than "ar" falls to English.
        if (lang.equals("ar")) {
            Locale locale = new Locale("ar");
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            configuration.setLayoutDirection(new Locale("ar"));
        } else {
            Locale locale = new Locale("en");
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            configuration.setLayoutDirection(new Locale("en"));
        }
        setContentView(R.layout.activity_login);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.password);
        // Alignment follows reading direction: left for English, right for Arabic.
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/amaranth.regular.ttf");
            phone.setGravity(Gravity.LEFT);
            password.setGravity(Gravity.LEFT);
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
            phone.setGravity(Gravity.RIGHT);
            password.setGravity(Gravity.RIGHT);
        }
        Button login = findViewById(R.id.login);
        TextView forget = findViewById(R.id.forget);
        driver = findViewById(R.id.driver);
        phone.setTypeface(typeface);
        password.setTypeface(typeface);
        login.setTypeface(typeface);
        forget.setTypeface(typeface);
        driver.setTypeface(typeface);
        // Uses the application context, so the checker does not hold this activity.
        connectionDetection = new ConnectionDetection(getApplicationContext());
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login_Activity.this, Forget_Pass.class));
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a field of only spaces counts as empty.
                phone_ = phone.getText().toString().trim();
                password_ = password.getText().toString().trim();
                // The first empty field gets focus and nothing is sent; the phone field is checked
                // first.
                if (phone_.isEmpty()) {
                    phone.requestFocus();
                } else if (password_.isEmpty()) {
                    password.requestFocus();
                } else {
                    login();
                }
            }
        });
    }

    private void login() {
        // The spinner is shown before the connectivity check, so every exit path below hides it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (connectionDetection.isConnected()) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("phone", phone_);
            jsonObject.addProperty("password", password_);
            jsonObject.addProperty("lang", lang);
            // Captured once so the callback stores and opens the role that was sent, even if the
            // box is toggled while the request runs.
            final boolean is_driver = driver.isChecked();
            Call<User_response> call;
            // Both service interfaces expose login with the same argument and reply type, so one
            // Call and one callback serve either role.
            if (is_driver) {
                call = Config.getClient().create(com.velleren.user.mandobak.mandoober.Api_Service.class).login(jsonObject);
            } else {
                call = Config.getClient().create(Api_Service.class).login(jsonObject);
            }
            call.enqueue(new Callback<User_response>() {
                @Override
                public void onResponse(Call<User_response> call, Response<User_response> response) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Retrofit gives a null body for an HTTP error status, which falls to the
                    // generic network error.
                    if (response != null && response.body() != null) {
                        // Only success 1 logs in; any other value shows the server's message and
                        // leaves the form in place.
                        if (response.body().getSuccess() == 1) {
                            // User and role are stored before leaving, so the next launch skips
                            // the form and opens this same role.
                            SharedPrefManager.getInstance(getApplicationContext()).userLogin(response.body().getUser());
                            SharedPrefManager.getInstance(getApplicationContext()).setDriver(is_driver);
                            open_main(is_driver);
                        } else {
                            Toast.makeText(getApplicationContext(), response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<User_response> call, Throwable t) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by the launch shortcut and a successful login.
     */
    private void open_main(boolean is_driver) {
        Intent in;
        if (is_driver) {
            in = new Intent(Login_Activity.this, DriverMainActivity.class);
        } else {
            in = new Intent(Login_Activity.this, MainActivity.class);
        }
        startActivity(in);
        // Finishing removes the login screen, so back from the main screen does not return to it.
        finish();
    }
}
