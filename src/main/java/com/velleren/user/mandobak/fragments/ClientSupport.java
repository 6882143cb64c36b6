/*
 * Builds the support screen from four separate requests sent together in onCreateView: contacts,
 * questions, about text and terms, all in the saved language. Each reply fills only its own views,
 * so the replies can arrive in any order without affecting one another. init must run first,
 * because it sets the context, the connection check, the language and the view references that
 * both the requests and the callbacks use. When offline, no request is sent and one network error
 * toast is shown.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.velleren.user.mandobak.beans.About_Response;
import com.velleren.user.mandobak.beans.Info_response;
import com.velleren.user.mandobak.beans.Questions_Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Support: the contacts, the common questions, the about text and the terms, each from its own
 * request.
 */
public class ClientSupport extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    View view;
    TextView phone, email, whatsapp, about, terms;
    LinearLayout questions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_client_support, container, false);
        init();
        if (connectionDetection.isConnected()) {
            // One client interface is created per screen and shared by all four calls below.
            Api_Service client = Config.getClient().create(Api_Service.class);
            client.get_contacts(lang).enqueue(show_contacts(context, phone, email, whatsapp));
            // Only the contacts callback reports a transport failure; this one and the about and
            // terms callbacks stay silent, and their views keep the layout's text.
            client.get_Questions(lang).enqueue(new Callback<Questions_Response>() {
                @Override
                public void onResponse(Call<Questions_Response> call, Response<Questions_Response> response) {
                    Questions_Response response1 = response.body();
                    if (response1 != null && response1.getSuccess() == 1 && response1.getData() != null) {
                        // Clearing first keeps a repeated reply from doubling the list, because
                        // every reply builds new views.
                        questions.removeAllViews();
                        for (Questions_Response.Question question : response1.getData()) {
                            TextView text = new TextView(context);
                            // The question and the answer share one TextView, split by a line
                            // break; a null part would print as the word null through string
                            // concatenation.
                            text.setText(question.getQuestion() + "\n" + question.getAnswer());
                            // The padding is in pixels: 8 above and 8 below each pair, and none at
                            // the sides.
                            text.setPadding(0, 8, 0, 8);
                            questions.addView(text);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Questions_Response> call, Throwable t) {
                }
            });
            client.get_About(lang).enqueue(text_of(about));
            client.get_Terms(lang).enqueue(text_of(terms));
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /** Shows the app's contacts from get_contacts; WorkMandobk shows them too. */
    static Callback<Info_response> show_contacts(final Context context, final TextView phone, final TextView email, final TextView whatsapp) {
        // The method is static and takes its views as parameters instead of reading fields, so any
        // caller can pass its own three TextViews.
        return new Callback<Info_response>() {
            @Override
            public void onResponse(Call<Info_response> call, Response<Info_response> response) {
                Info_response response1 = response.body();
                // The three fields update together only when success is 1 and data exists;
                // otherwise the views keep their previous text.
                if (response1 != null && response1.getSuccess() == 1 && response1.getData() != null) {
                    phone.setText(response1.getData().getPhone());
                    email.setText(response1.getData().getEmail());
                    whatsapp.setText(response1.getData().getWhatsapp());
                }
            }

            @Override
            public void onFailure(Call<Info_response> call, Throwable t) {
                // This toast appears only on a transport failure; a reply whose success is not 1
                // changes nothing and shows nothing.
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Builds a callback that writes a reply's data string into the given view; the about request
     * and the terms request each get their own instance, bound to a different TextView. Failures
     * are ignored, and a success value other than 1 leaves the view as it was.
     */
    Callback<About_Response> text_of(final TextView textView) {
        return new Callback<About_Response>() {
            @Override
            public void onResponse(Call<About_Response> call, Response<About_Response> response) {
                About_Response response1 = response.body();
                if (response1 != null && response1.getSuccess() == 1) {
                    textView.setText(response1.getData());
                }
            }

            @Override
            public void onFailure(Call<About_Response> call, Throwable t) {
            }
        };
    }

    /**
     * Reads the toolbar views from the activity and the content views from the inflated view, so
     * view must already be set by onCreateView. A typeface is chosen only for en or ar; any other
     * language leaves it null.
     */
    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.support));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        phone = view.findViewById(R.id.phone);
        email = view.findViewById(R.id.email);
        whatsapp = view.findViewById(R.id.whatsapp);
        about = view.findViewById(R.id.about);
        terms = view.findViewById(R.id.terms);
        questions = view.findViewById(R.id.questions);
    }
}
