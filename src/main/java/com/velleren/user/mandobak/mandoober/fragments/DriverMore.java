/*
 * Driver account screen. It fills the name, phone and photo from the driver stored in
 * SharedPrefManager, then fetches the wallet balance from the server when online. Profile,
 * complaints and settings each replace the activity's container fragment and go on the back stack.
 * Logout asks for confirmation and then calls the server. init must run first because it binds
 * every view and reads lang, which both server calls send. The stored user's id identifies the
 * driver in getSettings and logout.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.SettingsResponse;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.fragments.Complains;
import com.velleren.user.mandobak.fragments.SettingsFragment;
import com.velleren.user.mandobak.mandoober.Api_Service;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's account screen: name, phone, image and wallet balance, with links to the profile,
 * complaints, settings and logout.
 */
public class DriverMore extends Fragment {

    View view;
    Context context;
    AppCompatActivity activity1;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    TextView title, name, phone, balance, edit_profile, complains, settings, logout;
    ImageView menu, back, logo;
    String lang;
    Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driver_more, container, false);
        init();
        // The stored user is read without a null check, so this screen expects a driver to be
        // saved already.
        User_response.User user = SharedPrefManager.getInstance(activity1).getUser();
        name.setText(user.getName());
        phone.setText(user.getPhone());
        // A driver with no image keeps the layout's default logo.
        if (user.getImage() != null) {
            Glide.with(activity1).load(user.getImage()).into(logo);
        }
        // Offline, the balance view keeps its layout text and only a toast appears. The rows below
        // still get their listeners.
        if (connectionDetection.isConnected()) {
            getSettings();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }

        edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row replaces the activity's container and adds the transaction to the back
                // stack, so Back returns to this screen.
                fragmentManager.beginTransaction().replace(R.id.container, Edit_Profile.newInstance()).addToBackStack("xyz").commit();
            }
        });
        complains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.beginTransaction().replace(R.id.container, new Complains()).addToBackStack("xyz").commit();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.beginTransaction().replace(R.id.container, new SettingsFragment()).addToBackStack("xyz").commit();
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing no only dismisses the dialog; only yes reaches logout.
                new AlertDialog.Builder(activity1, R.style.MyAlertDialogLanguages)
                        .setMessage(getResources().getString(R.string.logoutt))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), null)
                        .show();
            }
        });
        return view;
    }

    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        // The toolbar is the activity's and shared with other screens, so its title is reset here
        // to the app name and the back arrow is shown.
        toolbar = activity1.findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.app_name));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only en and ar pick a font. Any other value leaves typeface null, and the title keeps
        // the default font.
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
        logo = view.findViewById(R.id.logo);
        name = view.findViewById(R.id.name);
        phone = view.findViewById(R.id.phone);
        balance = view.findViewById(R.id.balance);
        edit_profile = view.findViewById(R.id.edit_profile);
        complains = view.findViewById(R.id.complains);
        settings = view.findViewById(R.id.settings);
        logout = view.findViewById(R.id.logout);
    }

    private void getSettings() {
        Api_Service service = Config.getClient().create(Api_Service.class);
        // Only the balance is read from the settings reply. For example, balance 20 is shown as 20
        // followed by the coin string.
        service.getSettings(SharedPrefManager.getInstance(activity1).getUser().getId(), lang).enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                SettingsResponse response1 = response.body();
                // A null body or a success value other than 1 leaves the balance as it was, with
                // no message.
                if (response1 != null && response1.getSuccess() == 1) {
                    balance.setText(response1.getBalance() + " " + context.getResources().getString(R.string.coin));
                }
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The stored driver is cleared only after the server confirms the logout.
     */
    void logout() {
        Api_Service service = Config.getClient().create(Api_Service.class);
        // The driver id is read from SharedPrefManager when the request is built, before the reply
        // clears the stored user.
        service.logout(SharedPrefManager.getInstance(activity1).getUser().getId(), lang).enqueue(new Callback<Check_Model>() {
            @Override
            public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
                Check_Model response1 = response.body();
                // A null body or a success value other than 1 keeps the driver logged in and shows
                // nothing.
                if (response1 != null && response1.getSuccess() == 1) {
                    SharedPrefManager.getInstance(context).logout();
                    Intent intent = new Intent(activity1, Login_Activity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                    // Back from the login screen cannot return to driver screens. NO_ANIMATION
                    // skips the transition.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<Check_Model> call, Throwable t) {
                // A network failure also leaves the driver logged in, with only the toast.
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
