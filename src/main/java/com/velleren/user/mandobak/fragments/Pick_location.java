/*
 * Lets the user choose a point on a map and passes it on to Add_Address. If a location permission
 * is held, the point starts at the device's last known location. Each time the map stops moving,
 * the point becomes the camera's target. Confirm copies the point and the incoming arguments into
 * a bundle for Add_Address. The MapView gets the fragment's lifecycle calls forwarded to it, as
 * the Maps library requires for a MapView placed in a layout.
 */
package com.velleren.user.mandobak.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.Get_Location;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Address_Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * Picks a point on a map. The point starts at the device's last known location and follows the
 * map's centre once the map is ready; confirm opens Add_Address for that point. The "type"
 * argument says what the address is for: "pickup", "add" (saved address) or else a destination.
 */
public class Pick_location extends Fragment implements OnMapReadyCallback {

    AppCompatActivity activity1;
    Context context;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    View view;
    MapView mMapView;
    GoogleMap googleMap;
    LocationManager locationManager;
    Button confirm;
    String lang;
    Typeface typeface;
    /**
     * Copied from the arguments in onCreate and handed on unchanged, except that a type of
     * "pickup" is rewritten on confirm.
     */
    String type, AddPickUp, pick_up_address;
    /**
     * Both stay 0.0 until a location fix or a camera move sets them, so with no fix the map opens
     * at latitude 0, longitude 0.
     */
    double latti, longi;
    /**
     * Only stored here and passed to the Add_Address built on confirm.
     */
    Get_Location get_location;

    public Pick_location() {
    }

    public Pick_location(Get_Location get_location) {
        this.get_location = get_location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("type");
            AddPickUp = getArguments().getString("AddPickUp");
            pick_up_address = getArguments().getString("pick_up_address");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pick_location, container, false);
        init();
        // The last location is read before the map is requested so that onMapReady, which runs
        // later, can centre on it; getMapAsync needs mMapView.onCreate to have been called first.
        get_last_location();
        mMapView = view.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.onResume();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Address_Response.Address_Model address = new Address_Response.Address_Model();
                // The longitude goes into the model's setLang field, and both coordinates are sent
                // as decimal strings, e.g. 24.5 becomes "24.5".
                address.setLat(String.valueOf(latti));
                address.setLang(String.valueOf(longi));
                Bundle bundle = new Bundle();
                bundle.putSerializable("address", address);
                // Add_Address reads "1" as a pickup and "add" as a saved address; anything else is
                // a destination, which also carries the pickup already chosen.
                if (type != null && type.equals("pickup")) {
                    bundle.putString("type", "1");
                } else {
                    bundle.putString("type", type);
                }
                bundle.putString("AddPickUp", AddPickUp);
                bundle.putString("pick_up_address", pick_up_address);
                Fragment fragment = new Add_Address(get_location);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });
        return view;
    }

    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        fragmentManager = activity1.getSupportFragmentManager();
        locationManager = (LocationManager) activity1.getSystemService(Context.LOCATION_SERVICE);
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.pick_location));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
        confirm = view.findViewById(R.id.confirm);
        confirm.setTypeface(typeface);
    }

    /**
     * Takes the network fix, else the GPS fix. Without a location permission it asks for one and
     * the point stays where it is.
     */
    private void get_last_location() {
        // Either permission is enough; only when both are missing does it ask for both, with
        // request code 1.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // Only cached fixes are read and no new location is requested, so both can be null on a
        // device that has not located itself recently.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location != null) {
            latti = location.getLatitude();
            longi = location.getLongitude();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant array are not inspected; the method re-checks the permissions
        // directly, so a denial simply leaves the point unchanged.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            get_last_location();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Zoom 15 centres on the point held at this moment; a fix that arrives after this does not
        // move the camera.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latti, longi), 15.0f));
        // The map centre replaces any earlier fix: after every pan or zoom settles, including this
        // first move, the fields take the camera target, which is what confirm sends.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                latti = googleMap.getCameraPosition().target.latitude;
                longi = googleMap.getCameraPosition().target.longitude;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view, and so mMapView, may never have been created if the fragment is destroyed
        // before onCreateView runs.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
