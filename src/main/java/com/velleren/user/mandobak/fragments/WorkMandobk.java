/*
 * Shows the work-with-us screen. It sets the title and back arrow on the activity's shared
 * toolbar, picks a font from the stored language and, when online, asks the server for contacts in
 * that language. The reply goes to the callback built by ClientSupport.show_contacts, which
 * receives the phone, email and whatsapp views, so init must run before the request to bind them.
 * Offline, only a toast appears and the contact views keep their layout content.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;


/**
 * How to join as a driver, with the contacts that get_contacts returns.
 */
public class WorkMandobk extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    View view;
    TextView text, phone, email, whatsapp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_work_mandobk, container, false);
        init();
        if (connectionDetection.isConnected()) {
            Api_Service client = Config.getClient().create(Api_Service.class);
            client.get_contacts(lang).enqueue(ClientSupport.show_contacts(context, phone, email, whatsapp));
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        // The toolbar belongs to the activity, not to this fragment's view, so it is looked up
        // through getActivity. Each screen that opens sets its own title on it.
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.work_with_us));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only en and ar pick a font. Any other language leaves typeface null, and
        // setTypeface(null) keeps the default font.
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        // The body text takes the language font. The contact views keep the layout's font.
        text = view.findViewById(R.id.text);
        text.setTypeface(typeface);
        phone = view.findViewById(R.id.phone);
        email = view.findViewById(R.id.email);
        whatsapp = view.findViewById(R.id.whatsapp);
    }
}
