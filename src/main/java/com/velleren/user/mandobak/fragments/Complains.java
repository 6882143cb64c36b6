/*
 * Lists the signed-in user's complaints and sends new ones. onCreateView inflates the view, runs
 * init, wires the send button, then loads the list if online. Sending goes through add_message,
 * which on success clears the field and calls get_complains again, so the list always comes from
 * the server rather than being edited locally. The static user_type and the nested
 * Complain_Adapter are shared with Complains_Detaills, which uses the adapter without a fragment
 * manager to show plain message rows.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Complain_response;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's complaints and a form for a new one. Used by both roles: user_type is "2" for a
 * driver and "1" for a customer. A row opens Complains_Detaills.
 */
public class Complains extends Fragment {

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
    TextView no_data;
    EditText complaint;
    Button send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_complains, container, false);
        init();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a message of only spaces counts as empty; an empty
                // message just moves focus to the field and sends nothing.
                String text = complaint.getText().toString().trim();
                if (text.isEmpty()) {
                    complaint.requestFocus();
                } else if (connectionDetection.isConnected()) {
                    // No complaint_id is set here, unlike the reply built in Complains_Detaills,
                    // which carries one.
                    Complain_response.Complain complain = new Complain_response.Complain();
                    // The stored user's id becomes the client id of the new complaint.
                    complain.setClient_id(SharedPrefManager.getInstance(context).getUser().getId());
                    complain.setUser_type(user_type(context));
                    complain.setMessage(text);
                    complain.setLang(lang);
                    add_message(complain);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (connectionDetection.isConnected()) {
            get_complains();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Reads the role from SharedPrefManager on each call instead of caching it, so this screen and
     * Complains_Detaills both follow the currently stored role.
     */
    static String user_type(Context context) {
        return SharedPrefManager.getInstance(context).isDriver() ? "2" : "1";
    }

    /**
     * Needs view to be inflated already. It keeps the fragment manager that the rows use to open
     * details, and it looks up the toolbar in the activity rather than in this fragment's layout.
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
        title.setText(context.getResources().getString(R.string.complaints));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        recyclerView = view.findViewById(R.id.recycler);
        // The layout manager is set before any adapter arrives, so the list can render as soon as
        // get_complains sets one.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        no_data = view.findViewById(R.id.no_data);
        complaint = view.findViewById(R.id.complaint);
        send = view.findViewById(R.id.send);
        send.setTypeface(typeface);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * Fetches all complaints for the user id, language and role, and installs a new adapter on
     * each call, so a reload after sending shows the new entry without merging lists.
     */
    void get_complains() {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        client.get_complains(SharedPrefManager.getInstance(context).getUser().getId(), lang, user_type(context)).enqueue(new Callback<Complain_response>() {
            @Override
            public void onResponse(Call<Complain_response> call, Response<Complain_response> response) {
                progressBar.setVisibility(View.GONE);
                Complain_response response1 = response.body();
                // A list is shown only for success 1 with at least one item; an empty list, a null
                // body or a failed status all show the no-data label.
                if (response1 != null && response1.getSuccess() == 1 && response1.getData() != null && response1.getData().size() > 0) {
                    no_data.setVisibility(View.GONE);
                    recyclerView.setAdapter(new Complain_Adapter(context, response1.getData(), fragmentManager));
                } else {
                    no_data.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<Complain_response> call, Throwable t) {
                // A transport failure hides the spinner but leaves the list and the label as they
                // were.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts one message. On success it clears the field and reloads through get_complains; a
     * rejected post shows the server's message, and a missing body ends with only the spinner
     * hidden.
     */
    void add_message(Complain_response.Complain complain) {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        client.add_message(complain).enqueue(new Callback<Complain_response>() {
            @Override
            public void onResponse(Call<Complain_response> call, Response<Complain_response> response) {
                progressBar.setVisibility(View.GONE);
                Complain_response response1 = response.body();
                if (response1 != null && response1.getSuccess() == 1) {
                    complaint.setText("");
                    get_complains();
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

    /**
     * Rows of complaints or of one complaint's messages: the text and the date. With a fragment
     * manager, a row opens that complaint's messages.
     */
    static class Complain_Adapter extends RecyclerView.Adapter<Complain_Adapter.Holder> {
        Context context;
        List<Complain_response.Complain> list;
        FragmentManager fragmentManager;

        Complain_Adapter(Context context, List<Complain_response.Complain> list, FragmentManager fragmentManager) {
            this.context = context;
            this.list = list;
            this.fragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(context).inflate(R.layout.complain_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Declared final so the click listener below can capture this row's complaint.
            final Complain_response.Complain complain = list.get(position);
            holder.text.setText(complain.getMessage());
            holder.date.setText(complain.getDate());
            // A listener is attached only when a manager was given; Complains_Detaills passes
            // null, so its message rows cannot be clicked.
            if (fragmentManager != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces whatever is in R.id.container with the details screen and
                        // records the step on the back stack, so Back returns to this list.
                        fragmentManager.beginTransaction().replace(R.id.container, Complains_Detaills.newInstance(complain.getComplaint_id())).addToBackStack("xyz").commit();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The list is never null here, because both callers check getData() for null before
            // building the adapter.
            return list.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            TextView text, date;

            /**
             * Looks up both views once per holder, so binding only has to set text.
             */
            Holder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.text);
                date = itemView.findViewById(R.id.date);
            }
        }
    }
}
