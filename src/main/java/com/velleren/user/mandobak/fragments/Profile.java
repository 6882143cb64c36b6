/*
 * Shows the stored customer's name, phone and picture, and lets them set a new password. The save
 * listener checks the two password fields and the connection; update_password then posts the
 * customer id, the new password and the language. The server's reply decides the toast and whether
 * the fields are cleared. The profile details are read once from SharedPrefManager when the view
 * is made and are not refreshed from the server.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.User_response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The stored customer's name, phone and image, and a password change through update_password.
 */
public class Profile extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title, name, phone;
    ImageView menu, back, logo;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    View view;
    ProgressBar progressBar;
    EditText password, confirm_password;
    Button save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        init();
        User_response.User user = SharedPrefManager.getInstance(activity1).getUser();
        name.setText(user.getName());
        phone.setText(user.getPhone());
        // A null or empty image value skips Glide, leaving the logo with whatever the layout gives
        // it.
        if (user.getImage() != null && !user.getImage().equals("")) {
            Glide.with(activity1).load(user.getImage()).into(logo);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before use, so "  abc " and "abc" count as equal, and a
                // field holding only spaces counts as empty.
                String password_ = password.getText().toString().trim();
                if (password_.isEmpty()) {
                    // An empty password only moves focus to the field, with no message.
                    password.requestFocus();
                } else if (!password_.equals(confirm_password.getText().toString().trim())) {
                    confirm_password.requestFocus();
                    Toast.makeText(context, context.getResources().getString(R.string.password_mismatch), Toast.LENGTH_SHORT).show();
                } else if (connectionDetection.isConnected()) {
                    // A mismatch is reported before the connection is checked, so it is shown even
                    // when offline.
                    update_password(password_);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Relies on the host activity's toolbar ids; typeface stays null for languages other than "en"
     * and "ar", so those views keep the default font.
     */
    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.profile));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        name = view.findViewById(R.id.name);
        phone = view.findViewById(R.id.phone);
        logo = view.findViewById(R.id.logo);
        password = view.findViewById(R.id.password);
        confirm_password = view.findViewById(R.id.confirm_password);
        save = view.findViewById(R.id.save);
        progressBar = view.findViewById(R.id.progressBar);
        name.setTypeface(typeface);
        save.setTypeface(typeface);
    }

    /**
     * The progress bar shown here is hidden again in both callbacks.
     */
    private void update_password(String password_) {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service apiService = Config.getClient().create(Api_Service.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("client_id", SharedPrefManager.getInstance(context).getUser().getId());
        jsonObject.addProperty("password", password_);
        jsonObject.addProperty("lang", lang);
        apiService.update_password(jsonObject).enqueue(new Callback<Check_Model>() {
            @Override
            public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
                progressBar.setVisibility(View.GONE);
                Check_Model response1 = response.body();
                if (response1 != null) {
                    Toast.makeText(context, response1.getMessage(), Toast.LENGTH_SHORT).show();
                    // The fields are cleared only on success 1, so after a refused change the user
                    // can edit and resend; the server's message is shown in both cases.
                    if (response1.getSuccess() == 1) {
                        password.setText("");
                        confirm_password.setText("");
                    }
                } else {
                    // A response with no body, such as an error status that Retrofit reports
                    // through onResponse, gets the same network-error toast as a failure.
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Check_Model> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
