/*
 * Shows the courier's home screen and watches the courier's Firebase node "driver_locations/<id>"
 * for a pending order. When that node's has_order equals 1, getOrders fetches the orders over
 * Retrofit and keeps the first one in order, which the saved button later passes to
 * Map.newInstance. If the same response has verify "0", a full-screen popup shows the server
 * message, and its OK button calls logout, which clears the session and restarts at the login
 * screen. The Firebase listener is attached in onCreateView and removed in onDestroyView.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.pojos.Orders_Response;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Home extends Fragment {

    AppCompatActivity activity1;
    Button new_order, saved;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    Context context;
    Toolbar toolbar;
    TextView title, txt4;
    Typeface typeface;
    String lang, pick_up_address;
    View view;
    ImageView back, menu;
    PopupWindow popupWindow;
    /**
     * The first order from the latest getOrders response; it stays null until has_order has
     * triggered a successful fetch, and is passed to Map in that state too.
     */
    Orders_Response.Order_Model order;
    /**
     * Reference and listener are kept together so onDestroyView can detach exactly the listener
     * that checkOrder attached.
     */
    DatabaseReference driverRef;
    ValueEventListener orderListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_driver_home, container, false);
        init();
        txt4 = view.findViewById(R.id.txt4);
        // When the fragment is opened with a "pick_up_address" argument, the prompt text changes
        // to the destination prompt.
        if (getArguments() != null) {
            pick_up_address = getArguments().getString("pick_up_address");
            if (pick_up_address != null) {
                txt4.setText(activity1.getResources().getString(R.string.enter_des));

            }
        }
        new_order = view.findViewById(R.id.new_order);
        saved = view.findViewById(R.id.saved);
        // checkOrder runs after init because it reads the user id through activity1, which init
        // assigns.
        checkOrder();

        new_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new My_Orders();
                // Both buttons replace the shared container and add the transaction to the back
                // stack, so Back returns to this home screen.
                fragmentManager.beginTransaction().replace(R.id.container,fragment).addToBackStack("xyz").commit();

            }
        });

        saved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = Map.newInstance(order);
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });

        return view;
    }

    private void init() {

        activity1 = ((AppCompatActivity) getActivity());
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.app_name));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only "en" and "ar" choose a font; any other language leaves typeface null and the title
        // keeps its default font.
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
    }

    void getOrders() {
        Api_Service api_service = Config.getClient().create(Api_Service.class);
        Call<Orders_Response> call = api_service.getOrders(SharedPrefManager.getInstance(activity1).getUser().getId(),lang);
        call.enqueue(new Callback<Orders_Response>() {
            @Override
            public void onResponse(@NonNull Call<Orders_Response> call, @NonNull Response<Orders_Response> response) {

                Orders_Response orders_response = response.body();
                // A null body (e.g. a non-2xx reply) or a success value other than 1 is ignored
                // without any message; only network failures reach onFailure and show a toast.
                if (orders_response != null && orders_response.getSuccess() == 1) {

                    if (orders_response.getOrder() != null && orders_response.getOrder().size() > 0) {
                        order = orders_response.getOrder().get(0);
                    }

                    // verify "0" is treated as an unverified account: the popup is focusable and
                    // fills the screen, and its OK button is the only action it offers, which logs
                    // out.
                    if(orders_response.getVerify()!=null&&orders_response.getVerify().equals("0")) {

                        LayoutInflater layoutInflater
                                = (LayoutInflater) activity1
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = layoutInflater.inflate(R.layout.message_popup, null);
                        popupWindow = new PopupWindow(
                                popupView,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                true);

                        TextView text = popupView.findViewById(R.id.text);
                        text.setTypeface(typeface);
                        text.setText(response.body().getMessage());
                        Button ok = popupView.findViewById(R.id.ok);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();

                                logout();

                            }
                        });

                        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                    }


                }

            }

            @Override
            public void onFailure(@NonNull Call<Orders_Response> call, @NonNull Throwable t) {
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    void logout() {
        Api_Service api_service = Config.getClient().create(Api_Service.class);
        Call<Check_Model> call = api_service.logout(SharedPrefManager.getInstance(activity1).getUser().getId(), lang);
        call.enqueue(new Callback<Check_Model>() {
            @Override
            public void onResponse(@NonNull Call<Check_Model> call, @NonNull Response<Check_Model> response) {
                Check_Model logout_response = response.body();
                // Local session data is cleared only after the server confirms logout; on success
                // 0 the user stays signed in with the popup already dismissed.
                if (logout_response != null && logout_response.getSuccess() == 1) {

                    SharedPrefManager.getInstance(context).logout();
                    Intent intent = new Intent(activity1, Login_Activity.class);
                    // NEW_TASK with CLEAR_TASK removes the current task's activities, so Back
                    // cannot return to this screen after logout.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);


                }

            }

            @Override
            public void onFailure(@NonNull Call<Check_Model> call, @NonNull Throwable t) {
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    void checkOrder() {

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        String mandoob_id = SharedPrefManager.getInstance(activity1).getUser().getId();
        final DatabaseReference rootRef = database.getReference();
        driverRef = rootRef.child("driver_locations").child(mandoob_id);
        // Firebase calls onDataChange once with the current value and again on each change, so
        // every update that has has_order equal to 1 starts another getOrders request.
        orderListener = driverRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {
                // The cast expects a Long; a value stored in any other type throws, and the empty
                // catch swallows it, so no fetch happens.
                try {

                    if (dataSnapshot.hasChild("has_order")) {
                        if ((long) dataSnapshot.child("has_order").getValue() == 1) {
                                getOrders();

                        }
                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops later Firebase updates from calling getOrders after this fragment's
        // view is gone.
        driverRef.removeEventListener(orderListener);
    }

}
