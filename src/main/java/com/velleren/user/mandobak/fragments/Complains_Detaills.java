/*
 * Shows the message thread of one complaint and posts replies to it. newInstance stores the
 * complaint id in the arguments, onCreate reads it back, and both get_messages and add_message
 * send it, so the fragment must be created through newInstance to have an id. After a reply is
 * accepted, the field is cleared and the whole thread is fetched again. The thread reuses
 * Complains.Complain_Adapter without a fragment manager, so the rows stay plain.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Complain_response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The messages of one complaint and a reply to it. Opened in both roles' main activities.
 */
public class Complains_Detaills extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    View view;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    EditText reply;
    Button send;
    String complaint_id;

    /**
     * The id is kept in the arguments bundle rather than in a field, so Android restores it when
     * it recreates the fragment.
     */
    public static Complains_Detaills newInstance(String complaint_id) {
        Complains_Detaills fragment = new Complains_Detaills();
        Bundle args = new Bundle();
        args.putString("complaint_id", complaint_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, complaint_id stays null and both requests still send it.
        if (getArguments() != null) {
            complaint_id = getArguments().getString("complaint_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_complains_detaills, container, false);
        init();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed; a reply of only spaces counts as empty and only moves focus
                // to the field.
                String text = reply.getText().toString().trim();
                if (text.isEmpty()) {
                    reply.requestFocus();
                } else if (connectionDetection.isConnected()) {
                    add_message(text);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Loads once per view creation; later loads happen only after a successful reply.
        if (connectionDetection.isConnected()) {
            get_messages();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Same setup as the list screen. It needs view inflated first, sets the toolbar title and the
     * back arrow, and picks the en or ar font, leaving it null for any other language.
     */
    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.complaint_details));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        reply = view.findViewById(R.id.reply);
        send = view.findViewById(R.id.send);
        send.setTypeface(typeface);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * Fetches the thread for complaint_id in the current language and installs a new adapter each
     * time.
     */
    void get_messages() {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        client.getMessages(complaint_id, lang).enqueue(new Callback<Complain_response>() {
            @Override
            public void onResponse(Call<Complain_response> call, Response<Complain_response> response) {
                progressBar.setVisibility(View.GONE);
                Complain_response response1 = response.body();
                // Unlike the list screen, an empty thread still installs an adapter, which simply
                // shows no rows; a null body or any other status leaves the old rows in place.
                if (response1 != null && response1.getSuccess() == 1 && response1.getData() != null) {
                    recyclerView.setAdapter(new Complains.Complain_Adapter(context, response1.getData(), null));
                }
            }

            @Override
            public void onFailure(Call<Complain_response> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a reply carrying complaint_id, the stored user's id, the role from
     * Complains.user_type, the text and the language, then posts it through the same add_message
     * call that the list screen uses for new complaints.
     */
    void add_message(String text) {
        Complain_response.Complain complain = new Complain_response.Complain();
        complain.setComplaint_id(complaint_id);
        complain.setClient_id(SharedPrefManager.getInstance(context).getUser().getId());
        complain.setUser_type(Complains.user_type(context));
        complain.setMessage(text);
        complain.setLang(lang);
        // The spinner is shown before the request and hidden on every callback path, including a
        // missing body.
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        client.add_message(complain).enqueue(new Callback<Complain_response>() {
            @Override
            public void onResponse(Call<Complain_response> call, Response<Complain_response> response) {
                progressBar.setVisibility(View.GONE);
                Complain_response response1 = response.body();
                // On success the thread is reloaded, so the new reply appears as the server
                // returns it, not as it was typed.
                if (response1 != null && response1.getSuccess() == 1) {
                    reply.setText("");
                    get_messages();
                } else if (response1 != null) {
                    Toast.makeText(context, response1.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Complain_response> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
