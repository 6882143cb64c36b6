package com.velleren.user.mandobak.mandoober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.mandoober.fragments.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public class MapTest extends DriverJobTest {

    /** Map as Home's button opens it for a driver with no order. */
    static Map openMap(AppCompatActivity main) {
        main.findViewById(R.id.saved).performClick();
        return (Map) shown(main);
    }

    /** Runs the main looper until done; only the map host's absence (markers, camera) may fail there. */
    static void untilWithoutMapHost(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NullPointerException e) {
                assertTrue(String.valueOf(e), String.valueOf(e).contains("GoogleMap") || String.valueOf(e).contains("IBitmapDescriptorFactory"));
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test // job 4 and issue 6: the online switch asks; no keeps the state, yes changes it, and the status is read back
    public void onlineSwitchAsksThenChangesTheState() {
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        AtomicReference<Object> status = watch("status");
        View v = openMap(main).getView();
        Switch online = v.findViewById(R.id.stop_switch);
        assertTrue(online.isChecked());

        online.performClick();
        popup(R.id.no).performClick();
        assertTrue(online.isChecked());
        assertEquals(1, SharedPrefManager.getInstance(main).getUser().getOnline());

        online.performClick();
        popup(R.id.yes).performClick();
        settle();
        assertEquals(0, SharedPrefManager.getInstance(main).getUser().getOnline());
        assertEquals(main.getString(R.string.youareoffline), ((TextView) v.findViewById(R.id.status_txt)).getText().toString());
        waitFor(() -> "0".equals(status.get()));
        assertEquals(0, call("login-mandoob.php", "{phone:'0500000002',password:'123456'}").getAsJsonObject("user").get("online").getAsInt());
    }

    @Test // job 4 and issue 6: a location fix writes driver_lat/driver_lang, read back by a listener on that path
    public void locationFixIsWrittenToTheDatabase() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        AtomicReference<Object> lat = watch("driver_lat"), lng = watch("driver_lang");
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openMap(main);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(26.2235);
        fix.setLongitude(50.5876);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        untilWithoutMapHost(() -> Double.valueOf(26.2235).equals(lat.get()) && Double.valueOf(50.5876).equals(lng.get()));
    }

    @Test // job 4: pick up (status 2) then deliver (status 3) through their confirmations; the driver is online again
    public void pickUpThenDeliver() throws Exception {
        String id = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + id + "'}");
        AppCompatActivity main = DriverOrdersTest.openOrders(R.id.current, 0, 0);
        shown(main).getView().findViewById(R.id.accept).performClick();
        View v = shown(main).getView();
        TextView next = v.findViewById(R.id.continu);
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
        assertEquals("Client One|" + main.getString(R.string.show_map), DriverOrdersTest.text(details, R.id.name) + "|" + DriverOrdersTest.text(details, R.id.accept));
        details.findViewById(R.id.accept).performClick();
        next = shown(main).getView().findViewById(R.id.continu);
        assertEquals(main.getString(R.string.deliverOrder), next.getText().toString());
        next.performClick();
        popup(R.id.yes).performClick();
        untilWithoutMapHost(() -> "3".equals(status(id)));
        assertEquals(1, call("login-mandoob.php", "{phone:'0500000002',password:'123456'}").getAsJsonObject("user").get("online").getAsInt());
    }
}
