/*
 * Runs a password reset in two server calls with a local check between them. On opening, send_code
 * asks the server to send a code to the phone and keeps the code the reply carries. The confirm
 * button then compares the typed code with that kept code before update_password sends the new
 * password for client_id. Success clears the task and restarts at Login_Activity.
 */
package com.velleren.user.mandobak.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.Verify_Model;
import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Second step of a password reset, opened by Forget_Pass with the extras "phone" and "client_id".
 * A code is sent to the phone; when the entered code matches, the new password is saved and the
 * user goes back to the login screen.
 */
public class Phone_verfication extends AppCompatActivity {

    Typeface typeface;
    EditText code, password;
    /**
     * sent_code stays null until send_code gets a successful reply; code_ and password_ hold the
     * trimmed inputs of the last confirm tap.
     */
    String lang, phone, client_id, sent_code, code_, password_;
    ConnectionDetection connectionDetection;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout inflates in the stored
        // language; anything other than "ar" is English.
        lang = SharedPrefManager.getInstance(Phone_verfication.this).getLang();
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
        setContentView(R.layout.activity_phone_verfication);
        // Both extras come from Forget_Pass; phone is where the code goes, and client_id is whose
        // password changes.
        phone = getIntent().getStringExtra("phone");
        client_id = getIntent().getStringExtra("client_id");
        code = findViewById(R.id.code);
        password = findViewById(R.id.password);
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        Button confirm = findViewById(R.id.confirm);
        code.setTypeface(typeface);
        password.setTypeface(typeface);
        confirm.setTypeface(typeface);
        connectionDetection = new ConnectionDetection(getApplicationContext());
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // Runs on every onCreate, so a recreated screen asks for a fresh code and replaces
        // sent_code when the reply comes.
        send_code();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code_ = code.getText().toString().trim();
                password_ = password.getText().toString().trim();
                // Checks go in order: empty code, empty password, then a code that differs from
                // sent_code. If send_code failed, sent_code is null and every code is reported
                // wrong, as equals(null) is false.
                if (code_.isEmpty()) {
                    code.requestFocus();
                } else if (password_.isEmpty()) {
                    password.requestFocus();
                } else if (!code_.equals(sent_code)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_code), Toast.LENGTH_SHORT).show();
                } else {
                    // Only reached when the typed code matches the one the server returned.
                    update_password();
                }
            }
        });
    }

    private void send_code() {
        if (connectionDetection.isConnected()) {
            // The spinner appears only when a request is actually sent, so the offline branch
            // below has nothing to hide.
            progressBar.setVisibility(View.VISIBLE);
            Api_Service apiService = Config.getClient().create(Api_Service.class);
            // The reply carries the code itself, which the confirm button compares locally.
            Call<Verify_Model> call = apiService.verifyPhone(phone, lang, "");
            call.enqueue(new Callback<Verify_Model>() {
                @Override
                public void onResponse(Call<Verify_Model> call, Response<Verify_Model> response) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (response != null && response.body() != null) {
                        // Any other success value shows the server's message and leaves sent_code
                        // as it was.
                        if (response.body().getSuccess() == 1) {
                            sent_code = response.body().getCode();
                        } else {
                            Toast.makeText(getApplicationContext(), response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A null body, as Retrofit gives for an HTTP error status, counts as a
                        // network error.
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Verify_Model> call, Throwable t) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Offline, no code is requested, so sent_code stays null and confirm reports every
            // code as wrong until the screen is opened again.
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    }

    private void update_password() {
        // Shown before the connectivity check, so the offline branch hides it again.
        progressBar.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (connectionDetection.isConnected()) {
            Api_Service apiService = Config.getClient().create(Api_Service.class);
            JsonObject jsonObject = new JsonObject();
            // The account is named by the client_id extra; the phone is not sent with the new
            // password.
            jsonObject.addProperty("client_id", client_id);
            jsonObject.addProperty("password", password_);
            jsonObject.addProperty("lang", lang);
            Call<Check_Model> call = apiService.update_password(jsonObject);
            call.enqueue(new Callback<Check_Model>() {
                @Override
                public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (response != null && response.body() != null) {
                        // Only success 1 leaves the screen; other values show the server's message
                        // so the user can try again.
                        if (response.body().getSuccess() == 1) {
                            Intent in = new Intent(Phone_verfication.this, Login_Activity.class);
                            // NEW_TASK with CLEAR_TASK drops this screen, Forget_Pass and
                            // everything else in the task, so Login_Activity starts as the only
                            // screen and back from it leaves the app.
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(in);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Check_Model> call, Throwable t) {
                    // A transport failure keeps the typed values, so confirm can be pressed again.
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    }
}
