/*
 * Shows one order on a map and follows its courier live. Once the map is ready, get_location
 * places pick-up and destination markers from the first entry of each list and zooms to the
 * pick-up point. It then subscribes to the Firebase node driver_locations/<mandoob id>, redrawing
 * the driver marker on each change. The order arrives as a Parcelable under the key "order" and is
 * read in onCreate. onCreateView sets up the toolbar, starts the MapView and forwards lifecycle
 * calls to it, and onDestroyView detaches the stored driver listener. The bearing, move and rotate
 * helpers animate a marker through a Handler on the calling thread's looper.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Orders_Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Track_Order extends Fragment implements OnMapReadyCallback {
    View view;
    AppCompatActivity activity1;
    Context context;
    FragmentManager fragmentManager;
    ConnectionDetection connectionDetection;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    Typeface typeface;
    String lang;
    /**
     * Filled only from the arguments in onCreate; get_location and onDestroyView read it directly,
     * so the fragment has to be built through newInstance with a non-null order.
     */
    Orders_Response.Order_Model order;
    MapView mMapView;
    LocationManager locationManager;
    /**
     * pick_up_marker and destination_marker are added once per get_location call; driver_marker
     * always holds the latest driver marker, which each database update removes before adding the
     * next.
     */
    Marker marker, pick_up_marker, destination_marker, driver_marker;
    /**
     * Set by the first frame of a rotation and cleared by its last, so rotateMarker drops calls
     * made while a rotation is running.
     */
    boolean isMarkerRotating = false;
    /**
     * Both start at 0 (latti_ through the field default) and are overwritten with the driver's
     * latest position before each use.
     */
    double latti_, longi_ = 0 ;
    private GoogleMap googleMap;
    /**
     * Keeps the exact listener instance added in get_location so onDestroyView can remove that
     * same one.
     */
    ValueEventListener driverListener;

    public Track_Order() {
    }


    /**
     * The order goes into the arguments Bundle, which the framework restores when the fragment is
     * recreated, so onCreate can read it back.
     */
    public static Track_Order newInstance(Orders_Response.Order_Model order) {
        Track_Order fragment = new Track_Order();
        Bundle b = new Bundle();
        b.putParcelable("order", order);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the public no-argument constructor is used without newInstance;
        // order then stays null.
        if (getArguments() != null) {
            order = getArguments().getParcelable("order");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_track__order, container, false);
        // Runs before the map is set up; it reads the toolbar from the host activity, so the
        // fragment must sit in an AppCompatActivity whose layout has R.id.toolbar with
        // toolbar_title1, menu and back inside it.
        init();
        mMapView = view.findViewById(R.id.mapView);
        // A MapView only works if the host forwards its lifecycle: onCreate here, plus onResume,
        // onPause, onDestroy and onLowMemory in the overrides below.
        mMapView.onCreate(savedInstanceState);
        // onMapReady is called once the map is available; markers and the driver listener are set
        // up only from there.
        mMapView.getMapAsync(this);
        mMapView.onResume(); // needed to get the map to display immediately

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }


    private void init() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.track_order));
        activity1.setSupportActionBar(toolbar);
        back.setVisibility(View.GONE);
        // The language picks the title font: "en" loads amaranth and "ar" loads the Arabic font;
        // for any other value typeface is not assigned here.
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");

        }
        title.setTypeface(typeface);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in a field because get_location and the database callback add markers to it later.
        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        get_location();

    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view's map adds its own listener in get_location.
        if (driverListener != null) {
            // The path must match the one subscribed in get_location; once removed, updates no
            // longer reach googleMap after the view is gone.
            FirebaseDatabase.getInstance().getReference().child("driver_locations").child(order.getMandoob_info().getId()).removeEventListener(driverListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }


    public void get_location() {
        // Only element 0 of each list is used. Latitude and longitude come as strings and go
        // through Double.parseDouble, so "24.71" becomes 24.71, while a non-numeric value throws
        // NumberFormatException.
        pick_up_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()),
                Double.parseDouble(order.getPickup_info().get(0).getLang()))).icon(BitmapDescriptorFactory
                .fromResource(R.drawable.pick_marker)));
        destination_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(order.getDestinati_info().get(0).getLat()),
                Double.parseDouble(order.getDestinati_info().get(0).getLang()))).icon(BitmapDescriptorFactory
                .fromResource(R.drawable.dest_marker)));
        // Zoom 13 on the pick-up point; the first driver update then moves the camera to the
        // driver at the same zoom.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(order.getPickup_info().get(0).getLat()),
                Double.parseDouble(order.getPickup_info().get(0).getLang())), 13.0f));
        // Listens on driver_locations/<mandoob id> until the view goes. Every change redraws the
        // driver marker and recentres the camera on it, so the view keeps following the driver.
        FirebaseDatabase.getInstance().getReference().child("driver_locations").child(order.getMandoob_info().getId()).addValueEventListener(driverListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Longitude is stored under driver_lang and latitude under driver_lat, a whole
                // number as a Long; until the driver has a position there is nothing to draw.
                if (!snapshot.hasChild("driver_lang") || !snapshot.hasChild("driver_lat"))
                    return;
                // Casting to Number accepts a Long or a Double from the database; for example, a
                // Long 46 becomes 46.0.
                longi_ = ((Number) snapshot.child("driver_lang").getValue()).doubleValue();
                latti_ = ((Number) snapshot.child("driver_lat").getValue()).doubleValue() ;
                // Removing the old marker first keeps a single driver marker on the map instead of
                // leaving a trail.
                if (driver_marker != null) {
                    driver_marker.remove();
                }
                driver_marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latti_ ,longi_)).icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.driver_marker)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latti_, longi_), 13.0f));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }
    /**
     * All four callbacks have empty bodies, so any location updates delivered here change nothing.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {

        }
    };

    /**
     * Converts both points to radians using 3.14159 for pi, then takes atan2 of the standard
     * initial-bearing terms. For example, from (0,0) to (0,1), x is 0 and y is positive, giving 90
     * (east). From (0,0) to (1,0), y is 0, giving 0 (north).
     */
    private double bearingBetweenLocations(LatLng startPoint, LatLng endPoint) {

        double PI = 3.14159;
        double lat1 = startPoint.latitude * PI / 180;
        double long1 = startPoint.longitude * PI / 180;
        double lat2 = endPoint.latitude * PI / 180;
        double long2 = endPoint.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // atan2 returns degrees in (-180, 180]; adding 360 and taking the remainder maps this to
        // [0, 360), so -90 (west) becomes 270 and 90 stays 90.
        brng = (brng + 360) % 360;

        return brng;
    }

    /**
     * Slides this.marker, which must already be set, from its current position to finalPosition
     * over 500 ms, reposting every 16 ms.
     */
    private void movemarker(final LatLng finalPosition) {
        final LatLng startPosition = this.marker.getPosition();

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 500;

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate linear progress
                elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress; at 250 ms elapsed, t is 0.5 and the marker sits at the midpoint
                // of the two positions.
                t = elapsed / durationInMs;

                LatLng currentPosition = new LatLng(
                        startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                        startPosition.longitude * (1 - t) + finalPosition.longitude * t
                );

                marker.setPosition(currentPosition);

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // The marker is made visible only once the last frame has been drawn.
                    marker.setVisible(true);
                }
            }
        });
    }

    /**
     * Interpolates the marker's rotation from its current value to toRotation over 500 ms,
     * reposting every 10 ms.
     */
    private void rotateMarker(final Marker marker, final float toRotation) {
        if (!isMarkerRotating) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final long duration = 500;

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;

                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);

                    // For example, going from 0 to 90, t = 0.5 gives 45.
                    float rot = t * toRotation + (1 - t) * startRotation;

                    // A value below -180 is halved before it is applied, so -200 is set as -100;
                    // any other value is applied as is.
                    marker.setRotation(-rot > 180 ? rot / 2 : rot);
                    marker.setAnchor(0.5f, 0.5f); // Rotate around the center of the marker
                    if (t < 1.0) {
                        // Post again 10ms later.
                        handler.postDelayed(this, 10);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

}
