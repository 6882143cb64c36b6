/*
 * Offers Arabic or English and switches the app when the other one is picked. The current language
 * from SharedPrefManager decides which radio button starts checked. The listeners then store the
 * newly chosen code and recreate the host activity, which rebuilds this fragment with the new
 * value.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;

/**
 * Language choice. The chosen "ar" or "en" is stored and the host activity is recreated, so it
 * applies the language to its locale and layout direction.
 */
public class SettingsFragment extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    Typeface typeface;
    String lang;
    Context context;
    View view;
    RadioButton arabic, english;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        init();
        // Any stored value other than "ar" shows English as checked.
        arabic.setChecked(lang.equals("ar"));
        english.setChecked(!lang.equals("ar"));
        // Listeners are attached after the initial setChecked calls so that setting the starting
        // state does not count as a user choice and recreate the activity.
        arabic.setOnCheckedChangeListener(language("ar"));
        english.setOnCheckedChangeListener(language("en"));
        return view;
    }

    /**
     * Returns a listener bound to one language code. Unchecking also fires it but is ignored, and
     * picking the language already in use does nothing, so only a real change stores the code and
     * recreates. Example: with lang "ar", checking English stores "en" and recreates, while
     * checking Arabic again does nothing.
     */
    CompoundButton.OnCheckedChangeListener language(final String new_lang) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !new_lang.equals(lang)) {
                    SharedPrefManager.getInstance(activity1).setLang(new_lang);
                    activity1.recreate();
                }
            }
        };
    }

    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.settings));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        arabic = view.findViewById(R.id.arabic);
        english = view.findViewById(R.id.english);
    }
}
