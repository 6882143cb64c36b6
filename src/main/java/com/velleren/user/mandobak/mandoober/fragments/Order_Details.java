/*
 * Shows one delivery order to the logged-in driver and lets the driver accept or decline it. The
 * order arrives either as a parcelable in the arguments or, when only an id is given, from a
 * Retrofit fetch. In both cases set_View fills the screen from the shared order field, and the
 * accept and decline handlers and the map callbacks all read that field, so it must be set before
 * they run. Accept and decline each ask for confirmation in a popup, call the API, and on success
 * write the driver's has_order flag under driver_locations in Firebase Realtime Database. Accept
 * also saves the order and the user locally and replaces this screen with the fragment from
 * Map.newInstance. Two small embedded maps mark pickup and destination and open an external maps
 * app when tapped; if that fails, they fall back to a route dialog whose MapView reports to
 * onMapReady, which follows the driver's live position until the dialog is dismissed.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.adapters.Images_Adapter1;
import com.velleren.user.mandobak.mandoober.pojos.Address_Response;
import com.velleren.user.mandobak.mandoober.pojos.Orders_Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so that showMapRoute can pass this fragment to its MapView and
 * receive the route map in onMapReady. The two small inline maps use the separate callbacks built
 * by onMapReadyCallback1 and onMapReadyCallback2 instead.
 */
public class Order_Details extends Fragment implements OnMapReadyCallback {
    /**
     * Root view inflated in onCreateView. Callbacks that need it reach it as
     * Order_Details.this.view, because the parameters of the click handlers are also named view
     * and hide this field.
     */
    View view;
    RecyclerView recyclerView ;
    TextView title;
    Toolbar toolbar;
    /**
     * Language code read from preferences in init. It is sent with every API call made here, and
     * the value "ar" reverses the image list.
     */
    String lang;
    ImageView menu,back,marker1,marker2;
    /**
     * Host activity. init casts getActivity() to this type, so the fragment can only be hosted by
     * an AppCompatActivity.
     */
    AppCompatActivity activity1;
    ProgressBar progressBar;
    /**
     * Set only by the String factory. A non-empty value makes onCreateView fetch the order from
     * the server.
     */
    String order_id;
    /**
     * latLng holds the pickup point and latLng1 the destination. set_View fills each one only when
     * both of its coordinate strings are non-empty, and the inline map callbacks skip their marker
     * when the value is still null.
     */
    LatLng latLng,latLng1;
    FragmentManager fragmentManager;
    SupportMapFragment mapFragment,mapFragment1;
    private GoogleMap googleMap;
    /**
     * Markers on the route-dialog map. driver_marker is removed and re-added on each location
     * update, so at most one driver marker is on that map at a time.
     */
    Marker pick_up_marker,driver_marker,destination_marker;
    ConnectionDetection connectionDetection;
    Context context;
    /**
     * The order being shown. It is null until the arguments supply it or get_Order_by_id fills it,
     * and it is the state shared by set_View, the button handlers and all map callbacks.
     */
    Orders_Response.Order_Model order;
    TextView pick_address,dest_address;
    Button accept, cancel;
    TextView customer_mobile,customer_name,order_name,order_status,order_amount,total,delivery_fees;
    TextView notes,txt,txt1,txt2, txt3, txt4, txt5, txt6, txt7, txt8, txt9, txt10;
    /**
     * Last driver position read from Firebase in the route listener.
     */
    double latti_,longi_;
    /**
     * One field shared by every popup here: the confirmation popups and the server-message popups
     * each assign it. The dismiss handlers call dismiss on this field when clicked, so they act on
     * whichever popup was assigned last.
     */
    PopupWindow popupWindow;
    /**
     * Sections and separators that set_View hides when the order has no amount to pay, no images
     * or no notes.
     */
    RelativeLayout images_rel,notes_rel,amount_rel, images_sep,notes_sep,amount_sep;
    TextView destination_details,pickup_details;

    public Order_Details() {
        // Required empty public constructor
    }
    /**
     * Stores only the id under "order_id". onCreateView then loads the order over the network
     * before anything is rendered.
     */
    public static Order_Details newInstance(String order_id) {
        Order_Details fragment = new Order_Details();
        Bundle args = new Bundle();
        args.putString("order_id", order_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the whole order as a Parcelable under "order". onCreateView then calls set_View at
     * once without a fetch.
     */
    public static Order_Details newInstance(Orders_Response.Order_Model order_model) {
        Order_Details fragment = new Order_Details();
        Bundle args = new Bundle();
        args.putParcelable("order", order_model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are read, but each factory stores only one of them. The key that is missing
        // comes back as null, and that null value is what picks the fetch path or the direct
        // render path.
        if (getArguments() != null) {

            order_id = getArguments().getString("order_id");
            order = getArguments().getParcelable("order");

        }
    }

    /**
     * Runs init first, because init binds the views and sets context, connectionDetection,
     * fragmentManager and lang. Every later step in this method uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_order__details1, container, false);
        init();
        // The order is fetched only for a non-empty id. When the device is offline, only a toast
        // is shown and there is no retry, so the detail views stay unfilled.
        if (order_id!=null && !order_id.equals("")){
            if(connectionDetection.isConnected()){
                get_Order_by_id();
            }else{
                Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();

            }
        }
        // Decline flow: a confirmation popup, then the cancel_order call. The handler reads order,
        // so it only works once order has been set.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view1) {
                // Both confirmation flows inflate the same dialoge_alert layout and change only
                // its text, here to the decline question.
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                final View view = layoutInflater.inflate(R.layout.dialoge_alert, null);
                // A focusable popup that fills the whole window, sized MATCH_PARENT in both
                // directions.
                popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setFocusable(true);
                final RelativeLayout out=view.findViewById(R.id.out);
                Button no=view.findViewById(R.id.no);
                final Button yes=view.findViewById(R.id.yes);
                TextView text=view.findViewById(R.id.text);
                text.setText(context.getResources().getString(R.string.sure_decline));
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The confirmation is dismissed before the connectivity check, so in the
                        // offline case only the network toast remains on screen.
                        popupWindow.dismiss();
                        if(connectionDetection.isConnected()){
                            // Both buttons are disabled and the progress bar is shown while the
                            // request is in flight, so a second tap cannot send a duplicate. Both
                            // onResponse and onFailure turn them back on.
                            cancel.setEnabled(false);
                            accept.setEnabled(false);
                            progressBar.setVisibility(View.VISIBLE);
                            Api_Service api_service=Config.getClient().create(Api_Service.class);
                            // Sends the client id, the logged-in user's id, the order id and the
                            // language. The call is asynchronous, and Retrofit on Android delivers
                            // its callbacks on the main thread.
                            api_service.cancel_order(order.getClient_id(),SharedPrefManager.getInstance(context).getUser().getId(),order.getId(),lang).enqueue(new Callback<Orders_Response>() {
                                @Override
                                public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {
                                    // Retrofit leaves body() null for non-2xx responses. In that
                                    // case the code only restores the buttons and shows nothing
                                    // else.
                                    Orders_Response response_body=response.body();
                                    progressBar.setVisibility(View.GONE);
                                    accept.setEnabled(true);
                                    cancel.setEnabled(true);
                                    if (response_body!=null){
                                        // Only a success value of exactly 1 counts as declined.
                                        // Any other value shows the server's message in a popup
                                        // instead.
                                        if (response_body.getSuccess()==1){
                                            Toast.makeText(activity1, response_body.getMessage(), Toast.LENGTH_SHORT).show();
                                            // Clears has_order for this driver's node on a
                                            // separate thread. updateChildren writes only the
                                            // listed path, so sibling fields under
                                            // driver_locations/<id> are kept.
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                                                    String mandoob_id = SharedPrefManager.getInstance(context).getUser().getId();
                                                    java.util.Map<String, Object> childUpdates = new HashMap<>();
                                                    childUpdates.put("driver_locations/" + mandoob_id + "/has_order", 0);
                                                    databaseReference.updateChildren(childUpdates);
                                                }
                                            };

                                            Thread mythread = new Thread(runnable);
                                            mythread.start();
                                            try {
                                                // Returns to the previous screen. Any exception from
                                                // popBackStack is swallowed, so the Firebase write
                                                // and the toast still take effect.
                                                fragmentManager.popBackStack();
                                            } catch (Exception ignored) {

                                            }
                                        }else {
                                            // Failure reported by the server: its message is shown
                                            // in message_popup, and this popup replaces the field
                                            // so the ok button dismisses it.
                                            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                                            View popup_view = layoutInflater.inflate(R.layout.message_popup, null);
                                            popupWindow = new PopupWindow(popup_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                                            TextView text = popup_view.findViewById(R.id.text);
                                            text.setText(response.body().getMessage());
                                            Button ok = popup_view.findViewById(R.id.ok);
                                            ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view1) {
                                                    popupWindow.dismiss();
                                                }
                                            });
                                            // Anchored to the fragment root, because the view that
                                            // was tapped belongs to the confirmation popup, which
                                            // is already dismissed.
                                            popupWindow.showAtLocation(Order_Details.this.view, Gravity.CENTER, 0, 0);
                                        }
                                    }

                                }

                                // Called for transport or conversion errors. It restores the
                                // buttons and shows a fixed message toast without retrying.
                                @Override
                                public void onFailure(Call<Orders_Response> call, Throwable t) {
                                    progressBar.setVisibility(View.GONE);
                                    accept.setEnabled(true);
                                    cancel.setEnabled(true);
                                    Toast.makeText(context, "خطأ حاول مجددا", Toast.LENGTH_SHORT).show();

                                }
                            });
                        }else {
                            // Offline: no request is sent and the buttons were never disabled.
                            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                // Declining the confirmation dismisses the popup and also hides its out layout.
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        out.setVisibility(View.GONE);
                    }
                });
                // The confirmation is shown centred, with the tapped button as its anchor.
                popupWindow.showAtLocation(view1, Gravity.CENTER, 0, 0);
            }
        });
        // Accept flow, with the same confirm, disable and restore pattern as decline, but it sends
        // a JSON body instead of separate parameters. set_View may replace this listener with a
        // navigate-only one for orders that are not new.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view1) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                final View view = layoutInflater.inflate(R.layout.dialoge_alert, null);
                popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setFocusable(true);
                final RelativeLayout out=view.findViewById(R.id.out);
                Button no=view.findViewById(R.id.no);
                final Button yes=view.findViewById(R.id.yes);
                TextView text=view.findViewById(R.id.text);
                text.setText(context.getResources().getString(R.string.sure_aacept));
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        popupWindow.dismiss();
                        if(connectionDetection.isConnected()){
                            cancel.setEnabled(false);
                            accept.setEnabled(false);
                            progressBar.setVisibility(View.VISIBLE);
                            Api_Service api_service=Config.getClient().create(Api_Service.class);
                            // Gson request body with the keys client_id, lang, mandoob_id and
                            // order_id. mandoob_id is the logged-in user's id.
                            JsonObject jsonObject=new JsonObject();
                            jsonObject.addProperty("client_id",order.getClient_id());
                            jsonObject.addProperty("lang",lang);
                            jsonObject.addProperty("mandoob_id",SharedPrefManager.getInstance(context).getUser().getId());
                            jsonObject.addProperty("order_id",order.getId());
                            api_service.accept_order(jsonObject).enqueue(new Callback<Orders_Response>() {
                                @Override
                                public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {
                                    Orders_Response response_body=response.body();
                                    progressBar.setVisibility(View.GONE);
                                    accept.setEnabled(true);
                                    cancel.setEnabled(true);
                                    if (response_body!=null){
                                        if (response_body.getSuccess()==1){
                                            // The user is read before the thread starts and is
                                            // changed and saved again further down.
                                            User_response.User user=SharedPrefManager.getInstance(context).getUser();
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                                                    String mandoob_id = SharedPrefManager.getInstance(context).getUser().getId();
                                                    java.util.Map<String, Object> childUpdates = new HashMap<>();
                                                    // Marks the driver as busy and writes the first
                                                    // pickup entry's coordinates under the
                                                    // destination_lat and destination_long keys. This
                                                    // needs getPickup_info() to have at least one entry.
                                                    childUpdates.put("driver_locations/" + mandoob_id + "/has_order", 1);
                                                    childUpdates.put("driver_locations/" + mandoob_id + "/destination_lat", order.getPickup_info().get(0).getLat());
                                                    childUpdates.put("driver_locations/" + mandoob_id + "/destination_long", order.getPickup_info().get(0).getLang());
                                                    databaseReference.updateChildren(childUpdates);
                                                }
                                            };

                                            Thread mythread = new Thread(runnable);
                                            mythread.start();
                                            // Marks the order locally as status "1" and copies the
                                            // first pickup and destination coordinates into the
                                            // flat fields before saving it with save_gson. Both
                                            // info lists must be non-empty here.
                                            order.setStatus("1");
                                            order.setPickup_lat(order.getPickup_info().get(0).getLat());
                                            order.setPickup_lang(order.getPickup_info().get(0).getLang());
                                            order.setDest_lat(order.getDestinati_info().get(0).getLat());
                                            order.setDest_lang(order.getDestinati_info().get(0).getLang());
                                            SharedPrefManager.getInstance(context).save_gson(order);

                                            // Sets the stored user's online value to 2 and
                                            // persists it through userLogin.
                                            user.setOnline(2);
                                            SharedPrefManager.getInstance(context).userLogin(user);

                                            // Replaces the activity-level container with the
                                            // fragment from Map.newInstance(order). Adding it to
                                            // the back stack under "xyz" lets Back return to this
                                            // screen.
                                            fragmentManager.beginTransaction().replace(R.id.container, Map.newInstance(order)).addToBackStack("xyz").commit();
                                        }else {
                                            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                                            View popup_view = layoutInflater.inflate(R.layout.message_popup, null);
                                            popupWindow = new PopupWindow(popup_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                                            TextView text = popup_view.findViewById(R.id.text);
                                            text.setText(response.body().getMessage());
                                            Button ok = popup_view.findViewById(R.id.ok);
                                            ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view1) {
                                                    popupWindow.dismiss();
                                                }
                                            });
                                            popupWindow.showAtLocation(Order_Details.this.view, Gravity.CENTER, 0, 0);
                                        }
                                    }

                                }

                                @Override
                                public void onFailure(Call<Orders_Response> call, Throwable t) {
                                    // Same recovery as the decline failure: buttons re-enabled, a
                                    // fixed toast, and no retry.
                                    progressBar.setVisibility(View.GONE);
                                    accept.setEnabled(true);
                                    cancel.setEnabled(true);
                                    Toast.makeText(context, "خطأ حاول مجددا", Toast.LENGTH_SHORT).show();

                                }
                            });
                        }else {
                            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        out.setVisibility(View.GONE);
                    }
                });
                popupWindow.showAtLocation(view1, Gravity.CENTER, 0, 0);
            }
        });
        // When only an id was given, order is still null here and set_View runs later from the
        // fetch callback. It runs after the listeners above so that, for an accepted order, its
        // "show map" listener on accept is the one that stays.
        if (order!=null){
            set_View();
        }

        return view;
    }
    /**
     * Must run after the layout is inflated, since it reads the view field. The toolbar belongs to
     * the activity, not to this layout; init shows its back icon and installs it as the support
     * action bar on every call.
     */
    private void init(){
        activity1=(AppCompatActivity) getActivity();
        context=getContext();
        connectionDetection=new ConnectionDetection(context);
        // The activity's support fragment manager, not the child manager. Replacing R.id.container
        // through it swaps this whole fragment out.
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar=getActivity().findViewById(R.id.toolbar);
        title=toolbar.findViewById(R.id.toolbar_title1);
        menu=toolbar.findViewById(R.id.menu);
        back=toolbar.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        // Language read once from preferences. It is later used in API calls and to choose the
        // direction of the image list.
        lang= SharedPrefManager.getInstance(activity1).getLang();
        pickup_details=view.findViewById(R.id.pickup_details);
        destination_details=view.findViewById(R.id.destination_details);
        txt=view.findViewById(R.id.txt);
        txt1=view.findViewById(R.id.txt1);
        pick_address=view.findViewById(R.id.picup_address);
        dest_address=view.findViewById(R.id.dest_address);
        marker1=view.findViewById(R.id.marker1);
        marker2=view.findViewById(R.id.marker2);
        accept = view.findViewById(R.id.accept);
        cancel = view.findViewById(R.id.cancel);
        txt2 = view.findViewById(R.id.txt2);
        txt3 = view.findViewById(R.id.txt3);
        txt4 = view.findViewById(R.id.txt4);
        txt5 = view.findViewById(R.id.txt5);
        txt6 = view.findViewById(R.id.txt6);
        txt7 = view.findViewById(R.id.txt7);
        txt8 = view.findViewById(R.id.txt8);
        txt9 = view.findViewById(R.id.txt9);
        txt10 = view.findViewById(R.id.txt10);
        customer_name = view.findViewById(R.id.name);
        customer_mobile = view.findViewById(R.id.mobile);
        order_name = view.findViewById(R.id.order_name);
        order_status = view.findViewById(R.id.status);
        order_amount = view.findViewById(R.id.amount);
        total = view.findViewById(R.id.total);
        notes = view.findViewById(R.id.notes);
        delivery_fees = view.findViewById(R.id.delivery_fees);
        amount_sep = view.findViewById(R.id.amount_sep);
        images_sep = view.findViewById(R.id.images_sep);
        notes_sep = view.findViewById(R.id.notes_sep);
        recyclerView = view.findViewById(R.id.recycler);
        images_rel = view.findViewById(R.id.images_rel);
        notes_rel = view.findViewById(R.id.notes_rel);
        amount_rel= view.findViewById(R.id.amount_rel);
        progressBar=view.findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with colorPrimary using MULTIPLY, so the drawable's
        // shading stays and takes on that colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

    }
    /**
     * Loads the order for order_id. Connectivity is checked again because this method can be
     * called on its own.
     */
    private void get_Order_by_id(){
        if (connectionDetection.isConnected()){
             progressBar.setVisibility(View.VISIBLE);
            Api_Service api_service=Config.getClient().create(Api_Service.class);
            // Retrofit delivers this callback on the main thread, so set_View can touch the views
            // directly.
            api_service.get_Order_Details(order_id,lang).enqueue(new Callback<Orders_Response>() {
                @Override
                public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {
                    Orders_Response response_body=response.body();
                    progressBar.setVisibility(View.GONE);
                    if (response_body!=null){
                        // Renders only when success is 1 and the order list has at least one
                        // entry. For example, success 1 with an empty list just hides the progress
                        // bar and leaves the screen blank.
                        if (response_body.getSuccess()==1 && response_body.getOrder()!=null && response_body.getOrder().size()>0){
                             // The field is assigned before set_View, because set_View and every
                             // handler it installs read order instead of taking a parameter.
                             order=response_body.getOrder().get(0);
                            set_View();

                        }
                    }

                }

                @Override
                public void onFailure(Call<Orders_Response> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    // Shows the throwable's own message, which may be technical text, not a
                    // localised string.
                    Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();

                }
            });
        }else {
            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * Fills every detail view from order and installs the tap handlers that depend on it. It
     * expects order.getStatus(), getPay_for_order(), getTotal() and getDelivery_fees() to be
     * non-null, the last three to parse as numbers, and both getPickup_info() and
     * getDestinati_info() to have at least one entry.
     */
    public void set_View() {

        // For an order passed in the arguments, this runs from onCreateView after the accept
        // listener there is attached, and for a fetched order in the network callback afterwards;
        // either way this listener replaces the accept one and the button navigates instead of
        // accepting.
        if (order.getStatus().equals("0")) {
            // Status "0" is the only state that keeps the accept and decline actions. Any other
            // status turns accept into the show-map button.
            cancel.setVisibility(View.VISIBLE);
            accept.setVisibility(View.VISIBLE);
        }else {
           accept.setVisibility(View.VISIBLE);
           accept.setText(activity1.getResources().getString(R.string.show_map));
           accept.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   fragmentManager.beginTransaction().replace(R.id.container,Map.newInstance(order)).addToBackStack("xyz").commit();

               }
           });
        }
        // Only the first pickup entry is used. This local is captured by the marker1 listener
        // below, so the listener keeps using this address even if order is replaced later.
        Address_Response.Address_Model address=order.getPickup_info().get(0);

        // Builds one line from the non-empty parts. Only region has no leading comma; block, road,
        // building and flat each add "," and a label, and delivery instructions go on a new line.
        // Example: region "Hidd", block empty, road "12" gives "<region> Hidd,<road> 12"; with
        // region empty and block "3" the text starts ",<block> 3".
        String location="";
        if (address.getRegion_name()!=null && !address.getRegion_name().equals("")){
            location+=context.getResources().getString(R.string.region)+" "+address.getRegion_name();
        }
        if (address.getBlock()!=null && !address.getBlock().equals("") ){
            location+=","+context.getResources().getString(R.string.block)+" "+address.getBlock();
        }
        if (address.getRoad()!=null && !address.getRoad().equals("") ){
            location+=","+context.getResources().getString(R.string.road)+" "+address.getRoad();
        }
        if (address.getBuilding()!=null && !address.getBuilding().equals("")){
            location+=","+context.getResources().getString(R.string.building)+" "+address.getBuilding();
        }
        if (address.getFlat_number()!=null && !address.getFlat_number().equals("") ){
            location+=","+context.getResources().getString(R.string.flat)+" "+address.getFlat_number();

        }
        if (address.getDelivery_instructions()!=null && !address.getDelivery_instructions().equals("") ){
            location+="\n"+context.getResources().getString(R.string.delivery_notes)+" "+address.getDelivery_instructions();

        }
        pick_address.setText(location);
        // Same assembly for the first destination entry, shown in dest_address.
        Address_Response.Address_Model address1=order.getDestinati_info().get(0);
        String location1="";
        if (address1.getRegion_name()!=null && !address1.getRegion_name().equals("")){
            location1+=context.getResources().getString(R.string.region)+" "+address1.getRegion_name();

        }
        if (address1.getBlock()!=null && !address1.getBlock().equals("") ){
            location1+=","+context.getResources().getString(R.string.block)+" "+address1.getBlock();

        }
        if (address1.getRoad()!=null && !address1.getRoad().equals("") ){
            location1+=","+context.getResources().getString(R.string.road)+" "+address1.getRoad();

        }
        if (address1.getBuilding()!=null && !address1.getBuilding().equals("")){
            location1+=","+context.getResources().getString(R.string.building)+" "+address1.getBuilding();

        }
        if (address1.getFlat_number()!=null && !address1.getFlat_number().equals("") ){
            location1+=","+context.getResources().getString(R.string.flat)+" "+address1.getFlat_number();

        }
        if (address1.getDelivery_instructions()!=null && !address1.getDelivery_instructions().equals("") ){
            location1+="\n"+context.getResources().getString(R.string.delivery_notes)+" "+address1.getDelivery_instructions();

        }
        dest_address.setText(location1);
        // Opens a maps query URL for the pickup coordinates with ACTION_VIEW, so any installed app
        // that handles the URL can open it, such as a maps app or a browser.
        marker1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = "http://maps.google.com/maps?q=" + address.getLat() + "," + address.getLang();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);

            }
        });
        // Same as the pickup marker, for the destination coordinates captured in address1.
        marker2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = "http://maps.google.com/maps?q=" + address1.getLat() + "," + address1.getLang();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);
            }
        });
        customer_name.setText(order.getClient_name());
        customer_mobile.setText(order.getClient_phone());
        // Tapping the phone number copies its current text to the clipboard under the label "Copy"
        // and confirms with a toast.
        customer_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) activity1.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copy", customer_mobile.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity1, "Copied", Toast.LENGTH_SHORT).show();
            }
        });
        // May be overwritten below with the payment-method label when the method code is 1 to 4.
        order_name.setText(order.getOrder_name());
        // Pay-for-order "0" shows the mandoober_pay label and the amount to three decimals. Any
        // other value shows paid and hides the amount row and its separator. Example: "2.5"
        // becomes "2.500" followed by the coin string. Locale.ENGLISH keeps a dot separator and
        // ASCII digits whatever the device locale.
        if (order.getPay_for_order().equals("0")){
            order_status.setText(context.getResources().getString(R.string.mandoober_pay));
                order_amount.setText(String.format(Locale.ENGLISH,"%.3f", Float.parseFloat(order.getAmout_pay_for_order())) + " " + context.getResources().getString(R.string.coin));
        }else {
            order_status.setText(context.getResources().getString(R.string.paid));
            amount_rel.setVisibility(View.GONE);
            amount_sep.setVisibility(View.GONE);

        }
        // A horizontal image strip. For Arabic the layout manager is reversed, so the first image
        // sits at the right edge. With no images, the section and its separator are hidden.
        if (order.getOrder_images() != null && order.getOrder_images().size() > 0) {
            Images_Adapter1 adapter=new Images_Adapter1(context,order.getOrder_images());
            LinearLayoutManager layoutManager;
            if (lang.equals("ar")) {
                layoutManager = new LinearLayoutManager(activity1, RecyclerView.HORIZONTAL, true);
            } else {
                layoutManager = new LinearLayoutManager(activity1, RecyclerView.HORIZONTAL, false);
            }
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

        } else {
            images_rel.setVisibility(View.GONE);
            images_sep.setVisibility(View.GONE);
        }
        // Non-empty instructions are shown; otherwise the notes row and its separator are hidden.
        // The separator is left as it was when notes are present.
        if (order.getInstructions() != null && !order.getInstructions().equals("")) {
            notes_rel.setVisibility(View.VISIBLE);
            notes.setText(order.getInstructions());

        } else {
            notes_rel.setVisibility(View.GONE);
            notes_sep.setVisibility(View.GONE);
        }
        // Same three-decimal formatting as the amount. Float.parseFloat throws on null or
        // non-numeric text, so both fields must hold numbers.
        total.setText(String.format(Locale.ENGLISH,"%.3f", Float.parseFloat(order.getTotal())) + " " + context.getResources().getString(R.string.coin));
        delivery_fees.setText(String.format(Locale.ENGLISH,"%.3f", Float.parseFloat(order.getDelivery_fees())) + " " + context.getResources().getString(R.string.coin));

        // Maps payment codes "1" to "4" to cash, benefit, credit and wallet labels written into
        // order_name. A null or unknown code leaves the order name in place.
        if (order.getPayment_method()!=null){
            if (order.getPayment_method().equals("1")){
                order_name.setText(activity1.getResources().getString(R.string.cash));
            }
            if (order.getPayment_method().equals("2")){
                order_name.setText(activity1.getResources().getString(R.string.benefit));
            }
            if (order.getPayment_method().equals("3")){
                order_name.setText(activity1.getResources().getString(R.string.credit));
            }
            if (order.getPayment_method().equals("4")){
                order_name.setText(activity1.getResources().getString(R.string.wallet));
            }
        }
        // The pickup mini-map is set up only when both coordinate strings are non-empty. isAdded()
        // is checked because set_View can run from a network callback after the fragment is
        // detached, and getChildFragmentManager() needs an attached fragment.
        if (order.getPickup_info().get(0).getLat()!=null && order.getPickup_info().get(0).getLat().length()>0 && order.getPickup_info().get(0).getLang()!=null &&order.getPickup_info().get(0).getLang().length()>0){
            latLng = new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()), Double.parseDouble(order.getPickup_info().get(0).getLang()));
            if (isAdded()) {
                mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(onMapReadyCallback1());
            }
        }
        // Statuses "2", "3" and "4" hide decline. Status "1" keeps decline visible next to the
        // show-map button.
        if (order.getStatus().equals("4")||order.getStatus().equals("3") || order.getStatus().equals("2")){
            cancel.setVisibility(View.GONE);
        }



        // Destination mini-map, with the same non-empty coordinate check and isAdded guard as the
        // pickup one.
        if (order.getDestinati_info().get(0).getLat()!=null && order.getDestinati_info().get(0).getLat().length()>0 && order.getDestinati_info().get(0).getLang()!=null && order.getDestinati_info().get(0).getLang().length()>0){
            latLng1 = new LatLng(Double.parseDouble(order.getDestinati_info().get(0).getLat()), Double.parseDouble(order.getDestinati_info().get(0).getLang()));
            if (isAdded()) {
                mapFragment1 = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map1);
                mapFragment1.getMapAsync(onMapReadyCallback2());
            }

        }
        // Opens a full-screen, transparent, cancellable dialog with the pickup address split into
        // separate fields. Fields left empty keep whatever text the address_details layout gives
        // them.
        pickup_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog custom_view = new Dialog(context);
                custom_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
                custom_view.setContentView(R.layout.address_details);
                custom_view.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                custom_view.setCancelable(true);
                custom_view.getWindow().setLayout(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                // Shown before the lookups; setContentView has already created the views, so
                // findViewById on the dialog works here.
                custom_view.show();
                TextView region=custom_view.findViewById(R.id.region);
                TextView block=custom_view.findViewById(R.id.block);
                TextView road=custom_view.findViewById(R.id.road);
                TextView building=custom_view.findViewById(R.id.building);
                TextView flat=custom_view.findViewById(R.id.flat);
                TextView details=custom_view.findViewById(R.id.details);
                ImageView close=custom_view.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        custom_view.dismiss();
                    }
                });
                // Re-reads order when tapped, unlike the marker listeners, which use the address
                // captured earlier.
                Address_Response.Address_Model address=order.getPickup_info().get(0);
                if (address.getRegion_name()!=null && !address.getRegion_name().equals("") ){
                    region.setText(address.getRegion_name());
                }
                if (address.getDelivery_instructions()!=null &&!address.getDelivery_instructions().equals("")){
                    details.setText(address.getDelivery_instructions());
                }
                if (address.getBlock()!=null && !address.getBlock().equals("") ){
                    block.setText(address.getBlock());
                }
                if (address.getRoad()!=null && !address.getRoad().equals("") ){
                    road.setText(address.getRoad());
                }
                if (address.getBuilding()!=null && !address.getBuilding().equals("") ){
                    building.setText(address.getBuilding());
                }
                if (address.getFlat_number()!=null && !address.getFlat_number().equals("") ){
                    flat.setText(address.getFlat_number());
                }
            }
        });

        // Same dialog as the pickup one, filled from the first destination entry.
        destination_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog custom_view = new Dialog(context);
                custom_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
                custom_view.setContentView(R.layout.address_details);
                custom_view.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                custom_view.setCancelable(true);
                custom_view.getWindow().setLayout(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                custom_view.show();
                TextView region=custom_view.findViewById(R.id.region);
                TextView block=custom_view.findViewById(R.id.block);
                TextView road=custom_view.findViewById(R.id.road);
                TextView building=custom_view.findViewById(R.id.building);
                TextView flat=custom_view.findViewById(R.id.flat);
                TextView details=custom_view.findViewById(R.id.details);
                ImageView close=custom_view.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        custom_view.dismiss();
                    }
                });
                Address_Response.Address_Model address=order.getDestinati_info().get(0);
                if (address.getRegion_name()!=null && !address.getRegion_name().equals("") ){
                    region.setText(address.getRegion_name());
                }
                if (address.getDelivery_instructions()!=null &&!address.getDelivery_instructions().equals("")){
                    details.setText(address.getDelivery_instructions());
                }
                if (address.getBlock()!=null && !address.getBlock().equals("") ){
                    block.setText(address.getBlock());
                }
                if (address.getRoad()!=null && !address.getRoad().equals("") ){
                    road.setText(address.getRoad());
                }
                if (address.getBuilding()!=null && !address.getBuilding().equals("") ){
                    building.setText(address.getBuilding());
                }
                if (address.getFlat_number()!=null && !address.getFlat_number().equals("") ){
                    flat.setText(address.getFlat_number());
                }
            }
        });

    }
    /**
     * Receives only the route-dialog map, because showMapRoute is the only place that passes this
     * fragment to getMapAsync. It marks pickup and destination, centres at zoom 13 on pickup, then
     * follows the driver. It parses the four coordinate strings without checks and relies on the
     * non-empty test made before showMapRoute is called.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        pick_up_marker=googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()),Double.parseDouble(order.getPickup_info().get(0).getLang()))).
                icon(BitmapDescriptorFactory.fromResource(R.drawable.pick_marker)));
        destination_marker=googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getDestinati_info().get(0).getLat()),Double.parseDouble(order.getDestinati_info().get(0).getLang()))).
                icon(BitmapDescriptorFactory.fromResource(R.drawable.dest_marker)));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()),Double.parseDouble(order.getPickup_info().get(0).getLang())), 13f));
        // The listener is kept in routeListener so the dialog's dismiss handler can unregister it.
        // It is registered on driver_locations/<logged-in user id>, the same node that accept and
        // decline write to.
        routeListener = FirebaseDatabase.getInstance().getReference().child("driver_locations")
                .child(SharedPrefManager.getInstance(activity1).getUser().getId()).addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Both values are cast straight to double, so this depends on the stored
                        // driver_lang and driver_lat being floating-point numbers.
                        longi_= (double) dataSnapshot.child("driver_lang").getValue();
                        latti_= (double) dataSnapshot.child("driver_lat").getValue();
                        // The old driver marker is removed before the new one is added, and the
                        // camera moves to the driver, leaving the pickup view set earlier.
                        if (driver_marker!=null){
                            driver_marker.remove();
                        }
                        driver_marker=googleMap.addMarker(new MarkerOptions().position(new LatLng(latti_,longi_)).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker)));
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(latti_,longi_), 13f));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                }
        );
    }

    /**
     * Builds the callback for the inline pickup map. It stores the map in mMap and, when latLng is
     * set, adds a plain marker at zoom 10 and makes any tap ask for directions to pickup through a
     * daddr URL.
     */
    public OnMapReadyCallback onMapReadyCallback1(){
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                Order_Details.this.mMap = mMap;
                if (latLng != null) {
                    mMap.addMarker(new MarkerOptions().position(latLng));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 10));
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            // Navigate to the pickup location, not the tapped point
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?daddr=" + latLng.latitude + "," + latLng.longitude));
                                startActivity(intent);
                            }catch (Exception e){
                                // Reached when starting the directions activity throws, for
                                // example when no app handles the URL. The in-app route dialog
                                // opens only when all four pickup and destination coordinate
                                // strings are non-empty, which is what onMapReady needs to parse
                                // them.
                                if (order.getDestinati_info().get(0).getLat()!=null && order.getDestinati_info().get(0).getLat().length()>0 && order.getDestinati_info().get(0).getLang()!=null &&order.getDestinati_info().get(0).getLang().length()>0 && order.getPickup_info().get(0).getLat()!=null && order.getPickup_info().get(0).getLat().length()>0 && order.getPickup_info().get(0).getLang()!=null &&order.getPickup_info().get(0).getLang().length()>0 ){
                                    showMapRoute();
                                }

                            }
                        }
                    });
                }
            }
        };
    }
    /**
     * Same as onMapReadyCallback1 for the destination map. It uses latLng1 and mMap1, and its taps
     * ask for directions to the destination.
     */
    public OnMapReadyCallback onMapReadyCallback2(){
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap1) {
                Order_Details.this.mMap1 = mMap1;
                if (latLng1 != null) {
                    mMap1.addMarker(new MarkerOptions().position(latLng1));
                    mMap1.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLng1.latitude, latLng1.longitude), 10));
                    mMap1.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            // Navigate to the destination location, not the tapped point
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?daddr=" + latLng1.latitude + "," + latLng1.longitude));
                                startActivity(intent);
                            }
                            catch (Exception e){
                                if (order.getDestinati_info().get(0).getLat()!=null && order.getDestinati_info().get(0).getLat().length()>0 && order.getDestinati_info().get(0).getLang()!=null &&order.getDestinati_info().get(0).getLang().length()>0 && order.getPickup_info().get(0).getLat()!=null && order.getPickup_info().get(0).getLat().length()>0 && order.getPickup_info().get(0).getLang()!=null &&order.getPickup_info().get(0).getLang().length()>0 ){
                                    showMapRoute();
                                }
                            }
                        }
                    });
                }
            }
        };
    }
    /**
     * mMap and mMap1 hold the inline pickup and destination maps; mMapView holds the map inside
     * the route dialog.
     */
    GoogleMap mMap,mMap1;
    MapView mMapView;
    ValueEventListener routeListener;
    /**
     * Opens a full-screen dialog whose MapView delivers its map to onMapReady above. A MapView
     * outside a map fragment gets no lifecycle calls by itself, so onCreate and onResume are
     * forwarded here, and onCreate comes before getMapAsync.
     */
    void showMapRoute(){
        final Dialog custom_view = new Dialog(context);
        custom_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
        custom_view.setContentView(R.layout.map_dialog);
        custom_view.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        custom_view.setCancelable(true);
        custom_view.getWindow().setLayout(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        custom_view.show();
        ImageView close=custom_view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                custom_view.dismiss();
            }
        });
        // The route map's driver listener goes with the dialog.
        custom_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // routeListener is still null if the dialog is dismissed before the map became
                // ready. In that case there is nothing to unregister.
                if (routeListener != null) {
                    FirebaseDatabase.getInstance().getReference().child("driver_locations")
                            .child(SharedPrefManager.getInstance(activity1).getUser().getId()).removeEventListener(routeListener);
                }
            }
        });
        mMapView=custom_view.findViewById(R.id.mapView);
        // A fresh Bundle is passed because there is no saved map state to restore for this dialog.
        mMapView.onCreate(new Bundle());
        mMapView.getMapAsync(Order_Details.this);
        mMapView.onResume();



    }

}
