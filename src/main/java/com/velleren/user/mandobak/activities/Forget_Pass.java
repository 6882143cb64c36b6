/*
 * Checks a phone number against the server and, if the server accepts it, moves on to phone
 * verification. onCreate applies the saved language to the resources before inflating the layout,
 * then picks a matching font and text alignment. The button handler validates the input and calls
 * check. check shows the progress bar, hides the keyboard and, when online, posts the number to
 * check_exist. A success of 0 shows the server's message in a popup; any other value opens
 * Phone_verfication with the phone and the returned client_id.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Login_response;
import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Forget_Pass extends AppCompatActivity {

    Typeface typeface;
    EditText email;
    /**
     * email_ holds the trimmed input from the last click and is read by check, so it must be set
     * before check runs.
     */
    String lang,email_,password_;
    CheckBox driver;
    ConnectionDetection connectionDetection;
    ProgressBar progressBar;
    PopupWindow popupWindow;

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark status bar icons are available only from API 23.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        lang= SharedPrefManager.getInstance(Forget_Pass.this).getLang();
        // Any saved value other than ar falls back to the English locale.
        if (lang.equals("ar")) {
            Locale locale = new Locale("ar");
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(new Locale("ar"));
            }
        } else {
            Locale locale = new Locale("en");
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(new Locale("en"));
            }
        }
        // The locale is applied before setContentView so the inflated layout takes its strings
        // from the chosen language.
        setContentView(R.layout.activity_forget__pass);
        email=findViewById(R.id.email);
        // The font is chosen only for exactly en or ar. With any other value, typeface stays null
        // and the widgets keep their default font.
        if(lang.equals("en")){
            typeface = Typeface.createFromAsset(getAssets(), "fonts/amaranth.regular.ttf");
            email.setGravity(Gravity.LEFT);
        }
        if(lang.equals("ar")){
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
            email.setGravity(Gravity.RIGHT);
        }
        Button login=findViewById(R.id.login);
        email.setTypeface(typeface);
        login.setTypeface(typeface);
        driver=findViewById(R.id.driver);
        connectionDetection=new ConnectionDetection(getApplicationContext());
        progressBar=findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text of the email field is what check sends as the phone value. An empty
                // trimmed value only moves focus back to the field and sends nothing.
                email_=email.getText().toString().trim();
                if(email_.isEmpty()||email_.length()==0||email_.equals("")||email_== null){
                    email.requestFocus();
                }else{
                    check();
                }
            }
        });

    }

    private void check() {
        // The progress bar is hidden again on every outcome: a response, a failure, or no
        // connection.
        progressBar.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // ConnectionDetection only decides whether to try the request; a request that then fails
        // still ends in onFailure.
        if (connectionDetection.isConnected()) {

            Api_Service apiService = Config.getClient().create(Api_Service.class);
            JsonObject jsonObject=new JsonObject();
            jsonObject.addProperty("phone",email_);
            jsonObject.addProperty("lang",lang);
            // type is sent as the fixed string 1 on every check.
            jsonObject.addProperty("type","1");
            Call<Login_response> call = apiService.check_exist(jsonObject);
            call.enqueue(new Callback<Login_response>() {
                @Override
                public void onResponse(Call<Login_response> call, Response<Login_response> response) {
                    progressBar.setVisibility(View.INVISIBLE);

                    // Retrofit gives a null body for non-2xx responses, so server errors fall
                    // through to the network-error toast below.
                    if(response!=null && response.body()!=null){
                        // A success of 0 keeps the user on this screen and shows the server's
                        // message. Any other value, not only 1, goes on to verification.
                        if (response.body().getSuccess()==0){
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View popupView = inflater.inflate(R.layout.message_popup, null);
                            // The popup is full-screen and focusable, so it takes touch and back
                            // input until OK dismisses it.
                            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                            TextView txt=popupView.findViewById(R.id.text);
                            txt.setTypeface(typeface);
                            txt.setText(response.body().getMessage());
                            Button ok=popupView.findViewById(R.id.ok);

                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popupWindow.dismiss();
                                }
                            });
                            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        }else {
                            Intent in=new Intent(Forget_Pass.this,Phone_verfication.class);
                            in.putExtra("phone",email_);
                            // The next screen receives both the entered phone and the client_id
                            // returned by the server.
                            in.putExtra("client_id",response.body().getClient_id());
                            startActivity(in);
                        }

                    }else{
                        Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.networkerror),Toast.LENGTH_SHORT).show();

                    }
                }
                @Override
                public void onFailure(Call<Login_response> call, Throwable t) {
                    // Called for I/O or conversion errors. It shows the same toast as an empty
                    // body does and hides the progress bar.
                    Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.networkerror),Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }else{
            Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.networkerror),Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
