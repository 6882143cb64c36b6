/*
 * Robolectric tests of the driver's Map fragment: the online switch with its yes/no popup, a
 * pick-up and a details fetch that finish only after both screens are left, location fixes that
 * reach the database and the driver marker, and a full pick-up then delivery. The two static
 * helpers are the shared steps: openMap reaches the map from Home, and fix feeds the platform
 * location service one network fix. Each test gets to the map through DriverJobTest or
 * DriverOrdersTest helpers, acts on views and popups, then waits on watched database values,
 * StandInMap markers or server replies before it asserts.
 */
package com.velleren.user.mandobak.mandoober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.mandoober.fragments.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.maps.StandInMap;

public class MapTest extends DriverJobTest {

    /** Map as Home's button opens it for a driver with no order. */
    static Map openMap(AppCompatActivity main) {
        // For a driver with no order the saved button on Home leads to the map; if any other
        // fragment is shown, the cast throws ClassCastException.
        main.findViewById(R.id.saved).performClick();
        return (Map) shown(main);
    }

    /** A network fix at the point, as the device's location service gives it, the map's interval after the last one. */
    static void fix(AppCompatActivity main, double lat, double lng) {
        // Idling the main looper first moves Robolectric's clock on by the map's interval, so the
        // elapsed-realtime stamp read next lies that interval past the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Map.LOCATION_UPDATE_MIN_TIME));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated on the shadow of the activity's own LocationManager, so it reaches
        // the listener the map registered with that service.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test // the online switch asks; no keeps the state, yes changes it, and the status is read back
    public void onlineSwitchAsksThenChangesTheState() {
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        AtomicReference<Object> status = watch("status");
        View v = openMap(main).getView();
        Switch online = v.findViewById(R.id.stop_switch);
        // The logged-in driver starts online, which is 1 in the saved user, as the check after the
        // "no" answer shows.
        assertTrue(online.isChecked());

        online.performClick();
        // A "no" must leave both the switch and the saved online flag unchanged.
        popup(R.id.no).performClick();
        assertTrue(online.isChecked());
        assertEquals(1, SharedPrefManager.getInstance(main).getUser().getOnline());

        online.performClick();
        popup(R.id.yes).performClick();
        settle();
        assertEquals(0, SharedPrefManager.getInstance(main).getUser().getOnline());
        assertEquals(main.getString(R.string.youareoffline), ((TextView) v.findViewById(R.id.status_txt)).getText().toString());
        // The watched value arrives as the string "0", while the login reply on the next line
        // gives online as a number.
        waitFor(() -> "0".equals(status.get()));
        assertEquals(0, call("login-mandoob.php", "{phone:'0500000002',password:'123456'}").getAsJsonObject("user").get("online").getAsInt());
    }

    @Test // a pick-up, and the details' fetch, that fail after the driver has left both screens still show their errors
    public void requestsThatFailAfterLeavingAreShown() throws Exception {
        String id = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + id + "'}");
        AppCompatActivity main = DriverOrdersTest.openOrders(R.id.current, 0, 0);
        shown(main).getView().findViewById(R.id.accept).performClick();
        View v = shown(main).getView();
        // The steps run in order: continue asks for the pick-up, yes confirms it, details opens
        // the order screen, and two back presses leave details and then the map.
        unanswered(() -> {
            v.findViewById(R.id.continu).performClick();
            popup(R.id.yes).performClick();
            v.findViewById(R.id.details).performClick();
            shown(main);
            main.onBackPressed();
            shown(main);
            main.onBackPressed();
        });
        // Once the block ends, the order must still be at status 1, not at the picked-up status 2.
        assertEquals("1", status(id));
    }

    @Test // a location fix writes driver_lat/driver_lang, read back by the map's one listener on that path, which draws the driver there and goes with the map
    public void locationFixIsWrittenToTheDatabase() throws Exception {
        // Fine location is granted and the network provider enabled before the map opens, so the
        // fixes below have a provider to come from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        AtomicReference<Object> lat = watch("driver_lat"), lng = watch("driver_lang");
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        StandInMap map = StandInMap.of(openMap(main).getView().findViewById(R.id.mapView));
        settle();
        fix(main, 26.2235, 50.5876);
        // The watched fields are compared as Double objects, so a value stored as a string or long
        // would never match.
        waitFor(() -> Double.valueOf(26.2235).equals(lat.get()) && Double.valueOf(50.5876).equals(lng.get()));
        waitFor(() -> markers(map, R.drawable.driver_marker).equals(List.of(new LatLng(26.2235, 50.5876))));
        fix(main, 26.25, 50.6);
        waitFor(() -> markers(map, R.drawable.driver_marker).equals(List.of(new LatLng(26.25, 50.6))));
        // One listener on the driver's path, checked again after back: leaving must not add a
        // second listener.
        assertEquals(1, listeners("driver_locations/1"));
        main.onBackPressed();
        shown(main);
        assertEquals(1, listeners("driver_locations/1"));
    }

    @Test // pick up (status 2, kept for the status bar) then deliver (status 3) through their confirmations: the order's markers go for good, the driver is online again and has no order
    public void pickUpThenDeliver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String id = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + id + "'}");
        AtomicReference<Object> hasOrder = watch("has_order");
        AppCompatActivity main = DriverOrdersTest.openOrders(R.id.current, 0, 0);
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shown(main).getView().findViewById(R.id.accept).performClick();
        View v = shown(main).getView();
        TextView next = v.findViewById(R.id.continu);
        // While the order is accepted (status 1), the continue button offers the pick-up.
        assertEquals(main.getString(R.string.pickuporder), next.getText().toString());

        next.performClick();
        popup(R.id.yes).performClick();
        settle();
        assertEquals("2", status(id));
        assertEquals(main.getString(R.string.deliverOrder), next.getText().toString());
        assertEquals(main.getString(R.string.onWaytodeliver), ((TextView) v.findViewById(R.id.status_txt)).getText().toString());

        v.findViewById(R.id.details).performClick();
        shown(main);
        settle();
        View details = shown(main).getView();
        // The details screen shows the client's name and relabels its accept button as show_map;
        // pressing that button returns to the map with the same step and status text.
        assertEquals("Client One|" + main.getString(R.string.show_map), DriverOrdersTest.text(details, R.id.name) + "|" + DriverOrdersTest.text(details, R.id.accept));
        details.findViewById(R.id.accept).performClick();
        next = shown(main).getView().findViewById(R.id.continu);
        assertEquals(main.getString(R.string.deliverOrder), next.getText().toString());
        assertEquals(main.getString(R.string.onWaytodeliver), ((TextView) shown(main).getView().findViewById(R.id.status_txt)).getText().toString());
        StandInMap map = StandInMap.of(shown(main).getView().findViewById(R.id.mapView));
        settle();
        fix(main, 26.2, 50.6);
        // After a fix, the pick-up, destination and driver markers must each be drawn once.
        waitFor(() -> markers(map, R.drawable.pick_marker).size() == 1 && markers(map, R.drawable.dest_marker).size() == 1
                && markers(map, R.drawable.driver_marker).size() == 1);

        next.performClick();
        popup(R.id.yes).performClick();
        // has_order is watched as a Long, so the wait needs Long 0, not Integer 0.
        waitFor(() -> "3".equals(status(id)) && Long.valueOf(0).equals(hasOrder.get()));
        assertEquals(List.of(), markers(map, R.drawable.pick_marker));
        assertEquals(List.of(), markers(map, R.drawable.dest_marker));
        // A fix after delivery moves the driver marker, while the order's pick-up marker stays
        // gone.
        fix(main, 26.3, 50.7);
        waitFor(() -> markers(map, R.drawable.driver_marker).equals(List.of(new LatLng(26.3, 50.7))));
        assertEquals(List.of(), markers(map, R.drawable.pick_marker));
        // The driver is online again (1) both in the saved user and in the server's login reply.
        assertEquals(1, SharedPrefManager.getInstance(main).getUser().getOnline());
        assertEquals(1, call("login-mandoob.php", "{phone:'0500000002',password:'123456'}").getAsJsonObject("user").get("online").getAsInt());
    }
}
