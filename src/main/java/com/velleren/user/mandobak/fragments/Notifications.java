/*
 * Fetches the signed-in user's notifications from the server and shows them in a list, or shows a
 * message and image when there are none. onCreateView inflates the layout and runs init to find
 * the views and set up the shared toolbar. It then calls get_Notifications only when a connection
 * is present, and otherwise shows a network-error toast. The request runs asynchronously, and its
 * callbacks update the spinner, the list and the empty-state views.
 */
package com.velleren.user.mandobak.fragments;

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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.adapters.Notifications_Adapter;
import com.velleren.user.mandobak.beans.Notifications_Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Notifications extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;

    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    View view;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ImageView image;
    TextView message;

    public Notifications() {

    }

    public static Notifications newInstance(String param1, String param2) {
        Notifications fragment = new Notifications();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notifications, container, false);
        init();
        // Without a connection only a toast appears, and the list stays empty.
        if (connectionDetection.isConnected()) {
            get_Notifications();
        } else {
            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Needs view already inflated. Sets the activity toolbar title to the notifications string,
     * shows the back button and applies the language's font to the title and message.
     */
    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.notifications));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only "en" and "ar" choose a font.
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
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
    }


    /**
     * Shows the spinner and enqueues the request for the stored user's id and language; both
     * callbacks hide the spinner again.
     */
    private void get_Notifications() {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        Call<Notifications_Response> call = client.get_Notifcations(SharedPrefManager.getInstance(context).getUser().getId(), lang);
        call.enqueue(new Callback<Notifications_Response>() {
            @Override
            public void onResponse(Call<Notifications_Response> call, Response<Notifications_Response> response) {
                Notifications_Response response1 = response.body();
                progressBar.setVisibility(View.GONE);
                // A null body or a success value other than 1 leaves the list and the empty-state
                // views unchanged.
                if (response1 != null) {
                    if (response1.getSuccess() == 1) {

                        // A null or empty list counts as having no notifications and shows the
                        // empty-state message and image.
                        if (response1.getNotifications()!=null&&response1.getNotifications().size() > 0) {
                            message.setVisibility(View.GONE);
                            image.setVisibility(View.GONE);
                            Notifications_Adapter adapter = new Notifications_Adapter(context, response1.getNotifications());
                            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                            recyclerView.setLayoutManager(layoutManager);
                            // Adds a vertical divider between rows, once for each successful call.
                            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            recyclerView.setAdapter(adapter);

                        }
                        else {
                            message.setVisibility(View.VISIBLE);
                            image.setVisibility(View.VISIBLE);
                        }
                    }
                }


            }


            @Override
            public void onFailure(Call<Notifications_Response> call, Throwable t) {
                // On failure only a fixed toast is shown, and the empty-state views keep their
                // current visibility.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity1, "خطأ حاول مجددا", Toast.LENGTH_SHORT).show();
            }
        });

    }


}
