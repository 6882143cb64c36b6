/*
 * A delivery driver's map screen. It shows a Google map, follows the device's location, writes
 * each fix to the Firebase node driver_locations/<user id>, and listens on that node to move a
 * driver marker. It also lets the driver switch between online and offline through a server call,
 * and moves an active order from pickup to delivery through two more server calls. The order comes
 * from the fragment arguments or from the copy stored through SharedPrefManager. Views and the
 * context are kept in static fields so the static update_status_bar can reach them, which means
 * init must run before any call to it. Location updates are registered in onResume and removed in
 * onPause.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.pojos.Login_response;
import com.velleren.user.mandobak.mandoober.pojos.Orders_Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets its first map callback from getMapAsync in onCreateView. Every onResume and every granted
 * permission result calls getMapAsync again, so onMapReady, and with it getLocation, can run many
 * times over one lifetime.
 */
public class Map extends Fragment implements OnMapReadyCallback {
    AppCompatActivity activity1;
    View view;
    private GoogleMap googleMap;
    MapView mMapView;
    LocationManager locationManager;
    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;
    FragmentManager fragmentManager;
    ConnectionDetection connectionDetection;
    /**
     * Request code sent with the permission request in onMapReady and matched in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_LOCATION = 1;
    /**
     * Set in init and shared with the static update_status_bar. Every resource lookup in this
     * class goes through it.
     */
    static Context context;
    Toolbar toolbar;
    TextView title;
    ImageView menu,back;
    Typeface typeface;
    String lang;
    ProgressBar progressBar;
    TextView title_address,region,block,road,building,flat,note,txt1,txt2,txt3,txt4,txt5,txt6;
     CardView current_location;
    /**
     * These three views are static so update_status_bar can change them without an instance. init
     * sets them from the inflated layout each time a view is created.
     */
    static RelativeLayout  status_bar;
    static TextView status_txt;
    static Switch stop_switch;
    /**
     * Passed to every requestLocationUpdates call together with LOCATION_UPDATE_MIN_TIME, so the
     * platform limits how often fixes arrive, both by distance moved and by time.
     */
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 10; // meters
    public static final int LOCATION_UPDATE_MIN_TIME = 5000; // ms
    PopupWindow popupWindow;
    /**
     * Holds the last fix that getLocation read from getLastKnownLocation. It is null when the
     * provider has none.
     */
    Location old_location;
     double longi,latti;
    double angle =0;

     /**
      * The order markers are replaced on each fix and the driver marker on each Firebase change.
      * Keeping the references lets the old markers be removed first, so duplicates do not pile up.
      */
     Marker driver_marker,pick_up_marker,destination_marker;
       /**
        * The driver position last read back from Firebase. A key missing from a snapshot leaves
        * the earlier value in place, and that value starts at 0.0.
        */
       double latti_,longi_;
       Button continu,details;
       /**
        * Null means there is no active order: the order panel is hidden and no order markers are
        * drawn. Its status string drives the screen: "1" is pickup, "2" is delivery, and "3" or
        * "4" hide the action buttons.
        */
       Orders_Response.Order_Model order;
       LinearLayout rel;
       /**
        * Both are set together on the first location fix. driverListener being non-null is the
        * only guard against attaching a second listener, and onDestroy detaches it.
        */
       DatabaseReference driverRef;
       ValueEventListener driverListener;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist when the fragment came from newInstance, which stores the order under
        // the key "order".
        if (getArguments() != null) {
            order =(Orders_Response.Order_Model) getArguments().getSerializable("order");
        }
        else {
            // With no arguments, it falls back to the order saved through SharedPrefManager. If
            // none is saved, order stays null and the screen runs without an order.
            if (SharedPrefManager.getInstance(context).get_Order_Gson() != null){
                order = SharedPrefManager.getInstance(context).get_Order_Gson();
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can re-create them. Data
     * reaches the fragment through newInstance and its arguments, not through this constructor.
     */
    public Map() {

    }





    /**
     * Putting the order in the arguments Bundle, rather than in a field, lets it survive
     * re-creation. onCreate reads it back under the same key.
     */
    public static Map newInstance(Orders_Response.Order_Model postModel) {
        Map fragment = new Map();
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", postModel);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_map1, container, false);
        // init must come first, because every view used below, including stop_switch, continu,
        // details and rel, is looked up there.
        init();

        if (order != null){
            // An order whose status is "3" or "4" has no further step, so neither button is
            // offered. The location listener repeats this check on every fix.
            if (order.getStatus().equals("3") || order.getStatus().equals("4")) {
                continu.setVisibility(View.GONE);
                details.setVisibility(View.GONE);
            }
        }

        mMapView = view.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded by hand. onCreate, onResume, onPause,
        // onDestroy and onLowMemory are each passed on in this class.
        mMapView.onCreate(savedInstanceState);
        // The map loads asynchronously, and onMapReady receives it. googleMap stays null until
        // then, so code that draws markers depends on that callback having run.
        mMapView.getMapAsync(this);

        mMapView.onResume();

        current_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-centres the camera on the last known position and registers location updates
                // again.
                getLocation();
            }
        });

        // The switch gets its starting state before the change listener below is attached, so
        // this setChecked does not open show_working_Alerts. Any online value other than 0 counts
        // as checked, including 2.
        if (SharedPrefManager.getInstance(context).getUser().getOnline() == 0){
            stop_switch.setChecked(false);
        }
        else {
            stop_switch.setChecked(true);
        }

        stop_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The connection is checked before asking. When offline, only a toast appears and
                // nothing resets the switch.
                if (connectionDetection.isConnected()) {
                    if (b) {
                        show_working_Alerts(1);
                    } else {
                        show_working_Alerts(0);
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The listener is attached by now, so setChecked inside update_status_bar can fire it. The
        // value passed is the stored one, so show_working_Alerts returns at once and no popup
        // opens. For state 2, update_status_bar does not call setChecked at all.
        update_status_bar(SharedPrefManager.getInstance(context).getUser().getOnline());

        if (order != null){
            // rel holds the order panel. It is only shown while an order is known.
            rel.setVisibility(View.VISIBLE);

        }else{
            rel.setVisibility(View.GONE);
        }

        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the order's detail screen in the container and adds it to the back stack,
                // so Back returns to the map.
                Order_Details fragment = Order_Details.newInstance(order.getId());
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });



        // For an order awaiting pickup, continu asks for confirmation and then calls
        // confirm_pickup. After a successful pickup, confirm_pickup replaces this handler with the
        // delivery one.
        if (order != null && order.getStatus().equals("1")){
            continu.setText(context.getResources().getString(R.string.pickuporder));
            continu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.dialoge_alert, null);
                    // The popup fills the screen and is focusable, so it takes input until one of
                    // its buttons dismisses it.
                    final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
                    popupWindow.setFocusable(true);
                    RelativeLayout out = popupView.findViewById(R.id.out);
                    Button no = popupView.findViewById(R.id.no);
                    Button yes = popupView.findViewById(R.id.yes);
                    TextView txt = popupView.findViewById(R.id.text);
                    txt.setText(context.getResources().getString(R.string.picked_confirm));

                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            confirm_pickup();
                        }
                    });

                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            // Hiding the outer layout after dismiss has no further effect on this
                            // code, because the popup view is never reused.
                            out.setVisibility(View.GONE);
                        }
                    });
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
            });
        }


        // For an order already picked up, continu confirms and then calls confirm_deliver. The
        // same handler is built in confirm_pickup for an order that moves from "1" to "2" while
        // this screen is open.
        if (order != null && order.getStatus().equals("2")){
            continu.setText(context.getResources().getString(R.string.deliverOrder));
            continu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.dialoge_alert, null);
                    final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
                    popupWindow.setFocusable(true);
                    RelativeLayout out = popupView.findViewById(R.id.out);
                    Button no = popupView.findViewById(R.id.no);
                    Button yes = popupView.findViewById(R.id.yes);
                    TextView txt = popupView.findViewById(R.id.text);
                    txt.setText(context.getResources().getString(R.string.deliver_confirm));

                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            confirm_deliver();
                        }
                    });

                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            out.setVisibility(View.GONE);
                        }
                    });
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
            });
        }


        return view;
    }


    private void init() {
        // The toolbar comes from the activity's layout, not the fragment's, so this needs the
        // fragment to be attached to its activity.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();

        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        // stop_switch comes from view, so init must run after the layout is inflated in
        // onCreateView.
        stop_switch =view.findViewById(R.id.stop_switch);
        title.setText(context.getResources().getString(R.string.app_name));
        activity1.setSupportActionBar(toolbar);
        back.setVisibility(View.GONE);

        lang = SharedPrefManager.getInstance(activity1).getLang();

        // Only "en" and "ar" choose a font. Any other language leaves typeface at its earlier
        // value, which is null the first time, and that value is passed to every setTypeface call
        // in this class.
        if (lang.equals("en")){
            typeface = Typeface.createFromAsset(activity1.getAssets(),"fonts/amaranth.regular.ttf");
        }

        if (lang.equals("ar")){
            typeface = Typeface.createFromAsset(activity1.getAssets(),"fonts/ArbFONTS-beIN Black.ttf");
        }



        title.setTypeface(typeface);

        current_location = view.findViewById(R.id.current_location);

        status_bar = view.findViewById(R.id.status_bar);
        status_txt = view.findViewById(R.id.status_txt);
        status_txt.setTypeface(typeface);
        rel = view.findViewById(R.id.rel);
        details = view.findViewById(R.id.details);
        continu  = view.findViewById(R.id.continu);
        continu.setTypeface(typeface);
        details.setTypeface(typeface);

        progressBar = view.findViewById(R.id.progressBar);
        // Tints the spinner with the primary colour. The spinner is shown while a server call is
        // pending and hidden in each callback.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default marker-click behaviour.
                return false;
            }
        });
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The request only happens when both permissions are missing. The answer arrives in
        // onRequestPermissionsResult, which asks for the map again so this method runs once more
        // with the permission in place.
        if (ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        else if(connectionDetection.isConnected()) {
            MapsInitializer.initialize(this.getContext());
            // The my-location layer and getLocation are only used when both a permission and a
            // network connection are present. Without a connection, a toast appears and no updates
            // are registered here.
            googleMap.setMyLocationEnabled(true);
            getLocation();
        }else{
            Toast.makeText(this.getContext(),activity1.getResources().getString(R.string.networkerror),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Needs one of the two location permissions. It uses the flags set in onResume and prefers the
     * network provider over GPS. If neither provider is enabled, nothing happens. The listener is
     * registered here as well as in onResume.
     */
    void getLocation(){
        if (ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
                try {
                    // The last known fix moves the camera at once, without waiting for the
                    // listener. It is null when the provider has no stored fix, and then only a
                    // log line is written.
                    old_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (old_location != null) {
                        LatLng latLng;
                            latti = old_location.getLatitude();
                          longi = old_location.getLongitude();
                        latLng = new LatLng(latti, longi);
                        // Zoom 13 is used for every camera move in this class.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0f));
                        Log.e("Maps Fragment", "Location is: " + String.valueOf(latti) + ", " + String.valueOf(longi));

                    } else {
                        Log.e("Maps fragment", "Unable to find current location.");
                    }
                } catch (Exception e) {
                    // An exception thrown by the last-known lookup is only logged. The listener
                    // registered above stays in place.
                    Log.d("kk", e.getMessage());
                }
            } else if (isGPSEnabled) {
                // Same steps as the network branch, using GPS, and only reached when the network
                // provider is off.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
                try {
                    old_location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (old_location != null) {
                        LatLng latLng;
                           latti = old_location.getLatitude();
                           longi = old_location.getLongitude();
                        latLng = new LatLng(latti, longi);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0f));
                        Log.e("Maps Fragment", "Location is: " + String.valueOf(latti) + ", " + String.valueOf(longi));
                    } else {
                        Log.e("Maps fragment", "Unable to find current location.");
                    }
                } catch (Exception e) {
                    Log.d("kk", e.getMessage());
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the location request code is handled. If either permission is now granted, the
            // map is requested again so onMapReady can turn on the location layer.
            case REQUEST_LOCATION:
                if (ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMapView.getMapAsync(this);
                }
                break;
        }
    }


    @Override
    public void onResume() {
        Log.d("lllllll", "On resume");
        // Resuming the MapView here matches the pause in onPause. onCreateView has already resumed
        // it once on creation.
        mMapView.onResume();
        // The provider flags are refreshed on every resume, so a provider switched on in system
        // settings is picked up when the driver comes back.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // This re-runs onMapReady on each resume, which requests the permission if it is still
        // missing or calls getLocation again.
        mMapView.getMapAsync(this);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Network is preferred over GPS here too, so only one provider feeds the listener.
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
            } else if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
            } else {
                // With permission but no enabled provider, the driver is asked to open location
                // settings. The activity check avoids showing a popup over an activity that is
                // closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    show_Alerts();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        if (locationManager != null) {
            // Updates stop while the screen is paused and are registered again in onResume. The
            // Firebase listener stays attached until onDestroy.
            locationManager.removeUpdates(mLocationListener);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(mLocationListener);
        }
        // driverRef is set in the same step as driverListener, so it is non-null whenever this
        // branch runs.
        if (driverListener != null) {
            driverRef.removeEventListener(driverListener);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }





    /**
     * Asks before going online (1) or offline (0). Yes sends the change to the server; no, or a
     * refused change, puts the switch back to the stored state, which needs no confirmation.
     */
    public void show_working_Alerts(final int working) {
        // This early return also absorbs the listener calls caused by update_status_bar. Example:
        // the stored value is 0 and the server refuses a switch to 1. update_status_bar(0)
        // unchecks the switch, the listener calls this method with 0, 0 equals the stored 0, and
        // no second popup appears.
        if (working == SharedPrefManager.getInstance(context).getUser().getOnline()) {
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialoge_alert, null);
        // The popup is kept in a field, unlike the other popups here, and each call replaces it.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        RelativeLayout out = popupView.findViewById(R.id.out);
        Button no = popupView.findViewById(R.id.no);
        Button yes = popupView.findViewById(R.id.yes);
        TextView txt = popupView.findViewById(R.id.text);
        txt.setText(context.getResources().getString(working == 1 ? R.string.want_online : R.string.want_offline));

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                out.setVisibility(View.GONE);
                // Declining redraws the bar from the stored value, which puts the switch back
                // where it was.
                update_status_bar(SharedPrefManager.getInstance(context).getUser().getOnline());
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // The stored state only changes once the server agrees, inside change_status.
                change_status(working);
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Sends the driver id, the new state as a string and the language. The stored user is only
     * updated when the server returns success 1.
     */
    private void change_status(final int working) {
        progressBar.setVisibility(View.VISIBLE);
        Api_Service api_service = Config.getClient().create(Api_Service.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mandoob_id", SharedPrefManager.getInstance(context).getUser().getId());
        jsonObject.addProperty("status", String.valueOf(working));
        jsonObject.addProperty("lang", lang);

        api_service.change_status(jsonObject).enqueue(new Callback<Login_response>() {
            @Override
            public void onResponse(Call<Login_response> call, Response<Login_response> response) {
                progressBar.setVisibility(View.GONE);
                Login_response response_body = response.body();
                User_response.User user = SharedPrefManager.getInstance(context).getUser();
                // On success, the new state is saved locally and copied to Firebase as a string
                // under driver_locations/<id>/status.
                if (response_body != null && response_body.getSuccess() == 1) {
                    user.setOnline(working);
                    SharedPrefManager.getInstance(context).userLogin(user);
                    java.util.Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put("driver_locations/" + user.getId() + "/status", String.valueOf(working));
                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
                } else if (response_body != null) {
                    Toast.makeText(context, response_body.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // This runs in every response case. On success it draws the new state. Otherwise
                // it draws the old one, so the switch returns to the stored position. Example: the
                // stored value is 0, the driver turns the switch on, and the server refuses.
                // user.getOnline() is still 0, so the switch is unchecked again.
                update_status_bar(user.getOnline());
            }

            @Override
            public void onFailure(Call<Login_response> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                // A failed call leaves the stored state as it was and restores the switch the same
                // way.
                update_status_bar(SharedPrefManager.getInstance(context).getUser().getOnline());
            }
        });
    }

    /**
     * Shown from onResume when a permission is granted but both providers are off. Yes opens the
     * system location settings. When the driver returns, onResume checks the providers again.
     */
    public void show_Alerts() {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialoge_alert, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        RelativeLayout out = popupView.findViewById(R.id.out);
        Button no = popupView.findViewById(R.id.no);
        Button yes = popupView.findViewById(R.id.yes);
        TextView txt = popupView.findViewById(R.id.text);
        txt.setText(context.getResources().getString(R.string.allow_location));

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                out.setVisibility(View.GONE);
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                out.setVisibility(View.GONE);
                // The settings screen opens before the popup is dismissed. Both happen in the same
                // click.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Each fix does three things: it draws the order's pickup and destination markers, writes the
     * driver's coordinates to Firebase, and, from the first fix on, listens on that same Firebase
     * node to move the driver marker.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {



             if (order != null){

                 // The buttons are hidden again on each fix, so an order that reached "3" or "4"
                 // loses them even when onCreateView saw an earlier status.
                 if (order.getStatus().equals("3") || order.getStatus().equals("4")) {
                     continu.setVisibility(View.GONE);
                     details.setVisibility(View.GONE);
                 }

                // Status "1" and status "2" draw the same two markers, in place of the ones drawn
                // before. In both cases the camera centres on the pickup point at zoom 13.
                if (pick_up_marker != null) {
                    // Only pick_up_marker is tested, because both markers are always added
                    // together. If the status is no longer "1" or "2", the markers are removed and
                    // none are drawn in their place.
                    pick_up_marker.remove();
                    destination_marker.remove();
                }
                if (order.getStatus().equals("1")){
                    // Coordinates come from the first entry of each info list as strings parsed
                    // with Double.parseDouble. getLang supplies the longitude. A non-numeric
                    // string throws NumberFormatException, and an empty list throws
                    // IndexOutOfBoundsException.
                    pick_up_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()), Double.parseDouble(order.getPickup_info().get(0).getLang()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pick_marker)));
                    destination_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getDestinati_info().get(0).getLat()), Double.parseDouble(order.getDestinati_info().get(0).getLang()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.dest_marker)));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()), Double.parseDouble(order.getPickup_info().get(0).getLang())), 13.0f));


                }

                if (order.getStatus().equals("2")){
                    pick_up_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()), Double.parseDouble(order.getPickup_info().get(0).getLang()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pick_marker)));
                    destination_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getDestinati_info().get(0).getLat()), Double.parseDouble(order.getDestinati_info().get(0).getLang()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.dest_marker)));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()), Double.parseDouble(order.getPickup_info().get(0).getLang())), 13.0f));

                }

            }

            // The Firebase write happens for every fix, with or without an order, so the node
            // always holds the newest position.
            Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    double lng = location.getLongitude();
                    double lat = location.getLatitude();
                    DatabaseReference  mDatabase = FirebaseDatabase.getInstance().getReference();
                    java.util.Map<String, Object> childUpdates = new HashMap<>();
                    // The longitude goes under "driver_lang" and the latitude under "driver_lat".
                    // The driver listener below reads the same two keys back.
                    childUpdates.put("driver_locations/" + SharedPrefManager.getInstance(context).getUser().getId() +"/driver_lang", lng);
                    childUpdates.put("driver_locations/" + SharedPrefManager.getInstance(context).getUser().getId()  +"/driver_lat", lat);
                    mDatabase.updateChildren(childUpdates);
                }
            };
            // Each fix starts a new thread just for this write.
            Thread th = new Thread(updateRunnable);
            th.start();



            // The first fix starts the one listener that serves them all; onDestroy removes it.
            if (driverListener == null) {
            // The node is the same driver_locations/<id> that the write above updates. Each fix's
            // write triggers onDataChange, so the driver marker follows the device through a round
            // trip to Firebase.
            driverRef = FirebaseDatabase.getInstance().getReference().child("driver_locations").child(SharedPrefManager.getInstance(context).getUser().getId());
            driverListener = driverRef
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // Each key is read only if present. A snapshot without it keeps the
                            // previous value.
                            if (dataSnapshot.hasChild("driver_lang")) {
                                longi_ = (double) dataSnapshot.child("driver_lang").getValue();
                            }
                            if (dataSnapshot.hasChild("driver_lat")) {
                                latti_ = (double) dataSnapshot.child("driver_lat").getValue();
                            }

                            if (driver_marker != null) {
                                driver_marker.remove();
                            }

                            // The camera also centres on the driver here. When this callback runs
                            // after the fix's own camera move, it replaces the pickup view from
                            // the order branch.
                            driver_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latti_, longi_)).icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker)));
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latti_, longi_), 13.0f));


                            }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
            }

        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };




    /**
     * Shows the address of the pickup point (type 1) or, for any other type, the destination,
     * using the first entry of the matching list. It needs order to be non-null.
     */
    public void Show_location_popup(int type) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.location_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupWindow.setFocusable(true);
        RelativeLayout out = popupView.findViewById(R.id.out);
        ImageView close = popupView.findViewById(R.id.close);


        title_address = popupView.findViewById(R.id.title);
        region = popupView.findViewById(R.id.region);
        block = popupView.findViewById(R.id.block);
        road = popupView.findViewById(R.id.road);
        building = popupView.findViewById(R.id.building);
        flat = popupView.findViewById(R.id.flat);
        note = popupView.findViewById(R.id.note);

        txt1 = popupView.findViewById(R.id.txt1);
        txt2 = popupView.findViewById(R.id.txt2);
        txt3 = popupView.findViewById(R.id.txt3);
        txt4 = popupView.findViewById(R.id.txt4);
        txt5 = popupView.findViewById(R.id.txt5);
        txt6 = popupView.findViewById(R.id.txt6);

        // The shared typeface is applied to every label, including the optional ones.
        title_address.setTypeface(typeface);
        region.setTypeface(typeface);
        block.setTypeface(typeface);
        road.setTypeface(typeface);
        building.setTypeface(typeface);
        flat.setTypeface(typeface);
        note.setTypeface(typeface);
        txt1.setTypeface(typeface);
        txt2.setTypeface(typeface);
        txt3.setTypeface(typeface);
        txt4.setTypeface(typeface);
        txt5.setTypeface(typeface);
        txt6.setTypeface(typeface);


        if (type == 1){
            title_address.setText(context.getResources().getString(R.string.pick_up_location));
            region.setText(order.getPickup_info().get(0).getRegion_name());
            block.setText(order.getPickup_info().get(0).getBlock());
            road.setText(order.getPickup_info().get(0).getRoad());
            building.setText(order.getPickup_info().get(0).getBuilding());
            // Flat number and instructions, with their labels txt5 and txt6, are made visible only
            // when the value is neither null nor empty. Otherwise they keep the layout's own
            // visibility.
            if (order.getPickup_info().get(0).getFlat_number() != null && !order.getPickup_info().get(0).getFlat_number().equals("")){
                flat.setVisibility(View.VISIBLE);
                txt5.setVisibility(View.VISIBLE);
                flat.setText(order.getPickup_info().get(0).getFlat_number());
            }
            if (order.getPickup_info().get(0).getDelivery_instructions() != null && !order.getPickup_info().get(0).getDelivery_instructions().equals("")){
                note.setVisibility(View.VISIBLE);
                txt6.setVisibility(View.VISIBLE);
                note.setText(order.getPickup_info().get(0).getDelivery_instructions());
            }
        }else{
            title_address.setText(context.getResources().getString(R.string.destination));
            region.setText(order.getDestinati_info().get(0).getRegion_name());
            block.setText(order.getDestinati_info().get(0).getBlock());
            road.setText(order.getDestinati_info().get(0).getRoad());
            building.setText(order.getDestinati_info().get(0).getBuilding());
            if (order.getDestinati_info().get(0).getFlat_number() != null && !order.getDestinati_info().get(0).getFlat_number().equals("")){
                flat.setVisibility(View.VISIBLE);
                txt5.setVisibility(View.VISIBLE);
                flat.setText(order.getDestinati_info().get(0).getFlat_number());
            }
            if (order.getDestinati_info().get(0).getDelivery_instructions() != null && !order.getDestinati_info().get(0).getDelivery_instructions().equals("")){
                note.setVisibility(View.VISIBLE);
                txt6.setVisibility(View.VISIBLE);
                note.setText(order.getDestinati_info().get(0).getDelivery_instructions());
            }
        }




        // Both the close icon and a tap on the outer area dismiss the popup.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    /**
     * Draws the bar for states 0, 1 and 2. Any other value changes nothing. It is static and uses
     * the static views and context, so it needs init to have run. Calling setChecked here can fire
     * the switch listener, and show_working_Alerts absorbs that when the value matches the stored
     * one.
     */
    public static void update_status_bar(int online){

        // Online: grey text on a clear background, switch checked and shown.
        if (online == 1){
            status_txt.setTextColor(Color.parseColor("#4a4a4a"));
            status_bar.setBackgroundColor(Color.TRANSPARENT);
            status_txt.setText(context.getResources().getString(R.string.youareonline));
            stop_switch.setChecked(true);
            stop_switch.setVisibility(View.VISIBLE);

        }
        // Offline: red text on a clear background, switch unchecked and shown.
        if (online == 0){
            status_txt.setTextColor(Color.parseColor("#ff001e"));
            status_bar.setBackgroundColor(Color.TRANSPARENT);
            status_txt.setText(context.getResources().getString(R.string.youareoffline));
            stop_switch.setChecked(false);
            stop_switch.setVisibility(View.VISIBLE);

        }

        // State 2 is busy with an order. The wording comes from the stored order's status ("1" on
        // the way to pickup, "2" on the way to deliver). The switch is hidden but its checked
        // state is left alone. Any other stored status leaves the text unchanged.
        if (online == 2){

            // Each test reads the stored order again, so both must see a non-null value before
            // getStatus is called.
            if (SharedPrefManager.getInstance(context).get_Order_Gson() != null && SharedPrefManager.getInstance(context).get_Order_Gson().getStatus().equals("1")){
                status_bar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                status_txt.setText(context.getResources().getString(R.string.onWaytopickup));
            }

            if (SharedPrefManager.getInstance(context).get_Order_Gson() != null && SharedPrefManager.getInstance(context).get_Order_Gson().getStatus().equals("2")){
                status_bar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                status_txt.setText(context.getResources().getString(R.string.onWaytodeliver));
            }

          stop_switch.setVisibility(View.INVISIBLE);
            status_txt.setTextColor(Color.WHITE);

        }

    }




    /**
     * Sends the order id, client id, driver id and language to the delivery endpoint. Only a body
     * with success 1 changes anything.
     */
    private void confirm_deliver() {


        if (connectionDetection.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            Api_Service api_service = Config.getClient().create(Api_Service.class);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("order_id", order.getId());
            jsonObject.addProperty("client_id", order.getClient_id());
            jsonObject.addProperty("mandoob_id",SharedPrefManager.getInstance(context).getUser().getId());
            jsonObject.addProperty("lang",lang);

            api_service.drived_order(jsonObject).enqueue(new Callback<Orders_Response>() {
                @Override
                public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {

                     Orders_Response response_body = response.body();
                    progressBar.setVisibility(View.GONE);
                    // A body that is not success 1, or a null body, leaves the screen and stored
                    // state unchanged and shows no message.
                    if (response_body != null && response_body.getSuccess() == 1){

                        rel.setVisibility(View.GONE);
                        // Marking the order "3" locally makes the next location fix hide the
                        // buttons and draw no order markers.
                        order.setStatus("3");
                       // clear removes every marker, including the driver marker. The next
                       // Firebase change adds the driver marker again.
                       googleMap.clear();
                       User_response.User user = SharedPrefManager.getInstance(context).getUser();
                        // After delivery, the driver is stored as online (1). The Firebase write
                        // below sets has_order to 0.
                        user.setOnline(1);
                        SharedPrefManager.getInstance(context).userLogin(user);

                        Runnable updateRunnable = new Runnable() {
                            public void run() {
                                DatabaseReference mDatabase;
                                mDatabase = FirebaseDatabase.getInstance().getReference();
                                String user_id = SharedPrefManager.getInstance(context).getUser().getId();
                                java.util.Map<String, Object> childUpdates = new HashMap<>();
                                childUpdates.put("driver_locations/" + user_id +"/has_order", 0);
                                mDatabase.updateChildren(childUpdates);
                            }
                        };
                        Thread th = new Thread(updateRunnable);
                        th.start();

                        // These lines give the same look as update_status_bar(1), but they do not
                        // call setChecked, so the switch keeps whatever checked state it had.
                        status_txt.setText(context.getResources().getString(R.string.youareonline));
                        stop_switch.setVisibility(View.VISIBLE);
                        status_txt.setTextColor(Color.parseColor("#4a4a4a"));
                        status_bar.setBackgroundColor(Color.TRANSPARENT);


                    }

                }

                @Override
                public void onFailure(Call<Orders_Response> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    // The toast shows the throwable's own message, not the app's network-error
                    // text.
                    Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else{
            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends the same fields as confirm_deliver to the pickup endpoint. On success, the screen
     * moves into the delivery step without being rebuilt.
     */
    private void confirm_pickup() {

        if (connectionDetection.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            Api_Service api_service = Config.getClient().create(Api_Service.class);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("order_id", order.getId());
            jsonObject.addProperty("client_id", order.getClient_id());
            jsonObject.addProperty("mandoob_id",SharedPrefManager.getInstance(context).getUser().getId());
            jsonObject.addProperty("lang",lang);

            api_service.picked_up(jsonObject).enqueue(new Callback<Orders_Response>() {
                @Override
                public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {

                    Orders_Response response_body = response.body();
                    progressBar.setVisibility(View.GONE);
                    if (response_body != null && response_body.getSuccess() == 1){

                        // The order is switched to "2" locally so the status "2" marker branch and any
                        // later checks treat it as a delivery. The button's label and click
                        // handler are replaced to match.
                        order.setStatus("2");
                        // The stored copy, which update_status_bar reads, follows.
                        SharedPrefManager.getInstance(context).save_gson(order);
                        // The label and status text change here directly. The stored user's online
                        // value is not touched.
                        continu.setText(context.getResources().getString(R.string.deliverOrder));
                        status_txt.setText(context.getResources().getString(R.string.onWaytodeliver));
                        // GONE hides the switch and also removes its space in the layout, where
                        // update_status_bar uses INVISIBLE for state 2.
                        stop_switch.setVisibility(View.GONE);

                        // The destination coordinates are written to Firebase as the strings held
                        // by the order, next to the driver's numeric position.
                        Runnable updateRunnable = new Runnable() {
                            public void run() {
                                DatabaseReference mDatabase;
                                mDatabase = FirebaseDatabase.getInstance().getReference();
                                String user_id = SharedPrefManager.getInstance(context).getUser().getId();
                                java.util.Map<String, Object> childUpdates = new HashMap<>();
                                childUpdates.put("driver_locations/" + user_id +"/destination_lat", order.getDestinati_info().get(0).getLat());
                                childUpdates.put("driver_locations/" + user_id +"/destination_long", order.getDestinati_info().get(0).getLang());
                                mDatabase.updateChildren(childUpdates);
                            }
                        };
                        Thread th = new Thread(updateRunnable);
                        th.start();

                        // This handler does the same as the status "2" handler set in
                        // onCreateView, so the next tap confirms delivery.
                        continu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View popupView = layoutInflater.inflate(R.layout.dialoge_alert, null);
                                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
                                popupWindow.setFocusable(true);
                                RelativeLayout out = popupView.findViewById(R.id.out);
                                Button no = popupView.findViewById(R.id.no);
                                Button yes = popupView.findViewById(R.id.yes);
                                TextView txt = popupView.findViewById(R.id.text);
                                txt.setText(context.getResources().getString(R.string.deliver_confirm));

                                yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popupWindow.dismiss();
                                        confirm_deliver();
                                    }
                                });

                                no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popupWindow.dismiss();
                                        out.setVisibility(View.GONE);
                                    }
                                });
                                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                            }
                        });



                    }

                }

                @Override
                public void onFailure(Call<Orders_Response> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    // A failed call leaves the order at status "1" and keeps the pickup handler,
                    // so the driver can try again.
                    Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else{
            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();

        }
    }










}
