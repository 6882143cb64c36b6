/*
 * Driver notification list, loaded once when the view is created if the device is online. init
 * binds the toolbar, the views and the language font. get_Notifications then fetches the stored
 * driver's notifications in that language and either fills the RecyclerView through
 * Notifications_Adapter or shows the empty image and message. The spinner is shown before the
 * request and hidden in both callbacks.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.adapters.Notifications_Adapter;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.pojos.Notifications_Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's notifications from the server, with an image and a message when there are none.
 */
public class Notifications extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title, message;
    ImageView menu, back, image;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    View view;
    ProgressBar progressBar;
    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notifications, container, false);
        init();
        // There is no retry offline. The toast is shown, and the list, image and message stay as
        // the layout has them.
        if (connectionDetection.isConnected()) {
            get_Notifications();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        toolbar = activity1.findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.notifications));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only en and ar pick a font. Other values leave typeface null, so the title and the
        // message keep the default font.
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        recyclerView = view.findViewById(R.id.recycler);
        message = view.findViewById(R.id.message);
        image = view.findViewById(R.id.image);
        message.setTypeface(typeface);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }

    private void get_Notifications() {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        // The driver id is read from the stored user when the request is built.
        Call<Notifications_Response> call = client.get_Notifcations(SharedPrefManager.getInstance(context).getUser().getId(), lang);
        call.enqueue(new Callback<Notifications_Response>() {
            @Override
            public void onResponse(Call<Notifications_Response> call, Response<Notifications_Response> response) {
                Notifications_Response response1 = response.body();
                progressBar.setVisibility(View.GONE);
                // A null body or a success value other than 1 only hides the spinner; neither the
                // list nor the empty state appears.
                if (response1 != null && response1.getSuccess() == 1) {
                    if (response1.getNotifications() != null && response1.getNotifications().size() > 0) {
                        message.setVisibility(View.GONE);
                        image.setVisibility(View.GONE);
                        // The layout manager is attached here rather than in init, only once there
                        // are rows to show.
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(new Notifications_Adapter(context, response1.getNotifications()));
                    } else {
                        // With success 1 but a null or empty list, the image and message are shown
                        // instead of rows.
                        message.setVisibility(View.VISIBLE);
                        image.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<Notifications_Response> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Hiding the spinner on failure stops it from spinning with no reply; nothing else
                // on the screen changes besides the toast.
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
