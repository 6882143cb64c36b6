/*
 * Fragment screen offering two choices: start a new order or open saved addresses. Each choice
 * replaces the fragment in R.id.container and adds the change to the back stack under "xyz".
 * onCreateView inflates the layout and then calls init(), which must run first because it sets
 * activity1, context and fragmentManager for later steps. init also sets up the host activity's
 * toolbar: app-name title, visible back button, support action bar, and a font chosen by the saved
 * language. A row of five dots marks the current step, with the second one active.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;

public class AddPickUpAddress extends Fragment {
    ConnectionDetection connectionDetection;
    AppCompatActivity activity1;
    Context context;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    TextView title;
    ImageView menu,back;
    View view;
  Button new_order,saved;
    ImageView[] dots;
    LinearLayout linearLayout;
    String lang;
    Typeface typeface;
    TextView txt4;
    String pick_up_address;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_add_pickup_address, container, false);
        init();

        txt4=view.findViewById(R.id.txt4);
        // A missing bundle, a missing key, or a null value all leave txt4 with its layout text;
        // only a non-null "pick_up_address" switches it to the enter_des string.
        if(getArguments()!=null){
            pick_up_address=getArguments().getString("pick_up_address");
            if(pick_up_address!=null){
                txt4.setText(activity1.getResources().getString(R.string.enter_des));
            }
        }

        new_order=view.findViewById(R.id.new_order);
          saved=view.findViewById(R.id.saved);
         linearLayout = view.findViewById(R.id.dotslayout);
          // Index 1 is zero-based, so of five dots the second is drawn active.
          createDots(1);


        new_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addToBackStack lets the back button return to this screen instead of leaving it.
                fragmentManager.beginTransaction().replace(R.id.container, Complete_Order.newInstance(null, null)).addToBackStack("xyz").commit();
            }
        });
        saved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                My_address fragment = new My_address(null);
                // The arguments bundle carries a single entry whose key and value are both "more".
                Bundle bundle = new Bundle();
                bundle.putString("more", "more");
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });
        return view;
    }
    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection=new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        // The toolbar comes from the activity layout, not this fragment's view. The activity must
        // therefore provide R.id.toolbar with toolbar_title1, menu and back children, since each
        // is used right away.
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.app_name));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);

        // lang must be non-null for equals. Any value other than "en" or "ar" leaves typeface
        // null, and setTypeface(null) then uses the default font.
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
    }
    private void createDots(int current_position) {
        // If the layout has no dotslayout view, no dots are drawn.
        if (linearLayout != null) {
            // Clearing first stops a repeated call from appending a second set of dots.
            linearLayout.removeAllViews();
            int size=5;
            dots = new ImageView[size];
            for (int i = 0; i < size; i++) {
                dots[i] = new ImageView(activity1 );
                if (i == current_position) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(activity1 , R.drawable.dot_shape));
                } else {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(activity1 , R.drawable.inactive_dots));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so the 8-pixel gap looks different on screens of
                // different density.
                params.setMargins(8, 0, 8, 0);
                linearLayout.addView(dots[i], params);
            }
        }
    }
}
