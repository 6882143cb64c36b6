/*
 * Covers creating an order from the home screen. Complete_Order collects a note, a pickup and a
 * destination through Pick_location and Add_Address, plus an optional image; PaymentFragment and
 * ConfirmOrderFragment then send the order. The helpers v, click and text always act on the
 * fragment currently shown. click settles after every tap, so the next lookup sees the screen that
 * tap produced. The full-flow test reads the order and the driver's notification back from the
 * backend with call, so it checks what was stored and not just what was shown.
 */
package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.velleren.user.mandobak.fragments.Add_Address;
import com.velleren.user.mandobak.fragments.Complete_Order;
import com.velleren.user.mandobak.fragments.ConfirmOrderFragment;
import com.velleren.user.mandobak.fragments.My_Orders;
import com.velleren.user.mandobak.fragments.PaymentFragment;
import com.velleren.user.mandobak.fragments.Pick_location;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.maps.StandInMap;

public class NewOrderTest extends JobTest {

    /**
     * The generic return lets callers assign straight to EditText or RecyclerView. A wrong id
     * fails with ClassCastException at the assignment.
     */
    static <T extends View> T v(AppCompatActivity a, int id) {
        return shown(a).getView().findViewById(id);
    }

    static void click(View view) {
        view.performClick();
        settle();
    }

    static String text(AppCompatActivity a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    /** Picks an address: the map starts at the device's location, and a user's drag, if any, moves the point. */
    static void pickOnMap(AppCompatActivity main, int rel, LatLng device, LatLng dragged, String search, String block, String road) throws Exception {
        Location at = new Location(LocationManager.NETWORK_PROVIDER);
        at.setLatitude(device.latitude);
        at.setLongitude(device.longitude);
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at);
        click(v(main, rel));
        // Answering yes in the dialog that the address link opens leads to the map; PaymentTest
        // answers no to reach saved addresses.
        click(popup(R.id.yes));
        assertTrue(shown(main) instanceof Pick_location);
        if (dragged != null) {
            // Without a drag the chosen point stays at device.
            StandInMap.of(v(main, R.id.mapView)).drag(dragged);
        }
        click(v(main, R.id.confirm));
        assertTrue(shown(main) instanceof Add_Address);
        EditText phone = v(main, R.id.phone), block_ = v(main, R.id.block), road_ = v(main, R.id.road);
        assertEquals("0500000001", phone.getText().toString());
        // The phone field comes filled with the client's number. Clearing it checks that the field
        // is required.
        phone.setText("");
        click(v(main, R.id.confirm));
        assertTrue(phone.hasFocus());
        phone.setText("0500000001");
        click(v(main, R.id.confirm));
        assertTrue(block_.hasFocus());
        block_.setText(block);
        click(v(main, R.id.confirm));
        assertTrue(road_.hasFocus());
        road_.setText(road);
        ((EditText) v(main, R.id.region)).setText(search);
        click(row(v(main, R.id.region_recycler), 0));
        click(v(main, R.id.confirm));
    }

    // A new order from the map's addresses, with a note and a picked image, reaches the server and the drivers; its row opens no tracking.
    @Test
    public void newOrderFromMapReachesServerAndDrivers() throws Exception {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        // Granted up front so that neither the map nor the gallery asks for them during the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(v(main, R.id.new_order));
        assertTrue(shown(main) instanceof Complete_Order);
        ((EditText) v(main, R.id.name)).setText("Two boxes");
        LatLng manama = new LatLng(26.2235, 50.5876), muharraq = new LatLng(26.2572, 50.6119);
        // The pickup keeps the device location. The destination starts from the same location but
        // is dragged to Muharraq, so the stored point must be the dragged one.
        pickOnMap(main, R.id.pick_rel, manama, null, "man", "5", "12");
        assertTrue(shown(main) instanceof Complete_Order);
        pickOnMap(main, R.id.dest_rel, manama, muharraq, "muh", "7", "3");
        // Each address line reads region,block,road: "man", 5 and 12 give "Manama,5,12".
        assertEquals("Manama,5,12", text(main, R.id.txt3));
        assertEquals("Muharraq,7,3", text(main, R.id.txt31));
        assertEquals("Two boxes", text(main, R.id.name));

        File image = new File(main.getFilesDir(), "box.jpg");
        // A few bytes written to a file for the picker to return; their content is never checked.
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        click(v(main, R.id.add_image));
        click(popup(R.id.gallery));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery request is answered by hand with the file's URI, as a picker app would
        // answer it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
        // add_image hides once an image is attached.
        assertEquals(View.GONE, v(main, R.id.add_image).getVisibility());

        click(v(main, R.id.continu));
        assertTrue(shown(main) instanceof PaymentFragment);
        assertEquals("Wallet", text(main, R.id.txt4));
        assertEquals("Cash", text(main, R.id.txt1));
        // The charge sentence is read now, because choosing cash moves straight on to
        // ConfirmOrderFragment.
        String charge = text(main, R.id.charge);
        click(v(main, R.id.radio_cash));
        assertTrue(shown(main) instanceof ConfirmOrderFragment);
        assertEquals("Two boxes", text(main, R.id.note));
        String fees = text(main, R.id.fees);
        // The distance must start with a digit from 1 to 9, so 0 KM fails. The cost must be
        // exactly the fees text: if fees reads "1.500 BHD", the sentence must end with that.
        assertTrue(charge, charge.matches("The Total distance for your order is [1-9][0-9.]* KM and the total cost is " + fees));
        click(v(main, R.id.confirm));
        assertTrue(shown(main) instanceof My_Orders);

        // This client had no current orders before, so the first order listed is the one just
        // sent.
        JsonObject order = call("get-current-orders.php?client_id=1&lang=en", null).getAsJsonArray("order").get(0).getAsJsonObject();
        assertEquals("Two boxes", order.get("instructions").getAsString());
        assertEquals("1", order.get("payment_method").getAsString());
        // The server keeps the fees without a unit, and the screen appends " BHD".
        assertEquals(fees, order.get("delivery_fees").getAsString() + " BHD");
        assertEquals(1, order.getAsJsonArray("order_images").size());
        assertEquals(manama, point(order, "pickup_info"));
        assertEquals(muharraq, point(order, "destinati_info"));
        String id = order.get("id").getAsString();
        // Driver 1 must get a notification that names the new order's id.
        assertEquals("There is a new order #" + id, call("get-mandoob-notification.php?mandoob_id=1&lang=en", null)
                .getAsJsonArray("notifications").get(0).getAsJsonObject().get("message").getAsString());

        click(row(v(main, R.id.recycler), 0));
        // Tapping a fresh order's row leaves My_Orders in place and opens no tracking screen.
        assertTrue(shown(main) instanceof My_Orders);
    }

    // Without a note, or without both addresses, Complete_Order says so and stays.
    @Test
    public void noteAndBothAddressesAreRequired() {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        click(v(main, R.id.new_order));
        click(v(main, R.id.continu));
        // With nothing filled in, the note is checked first with a general message; the address
        // check comes only after a note is given.
        assertEquals("Please complete required data", ShadowToast.getTextOfLatestToast());
        ((EditText) v(main, R.id.name)).setText("Two boxes");
        click(v(main, R.id.continu));
        assertEquals(main.getString(R.string.choose_addresses), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof Complete_Order);
    }

    // The camera opens once the user grants its permission at the prompt, and not when the user denies it.
    @Test
    public void cameraOpensOnlyWhenItsPermissionIsGranted() {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        // Only storage is granted here, so asking for the camera must go through the permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(v(main, R.id.new_order));
        // Denial is tried before grant on the same Complete_Order, so an earlier denial must not
        // block a later grant.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(v(main, R.id.add_image));
            click(popup(R.id.camera));
            Intent prompt = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
            // Clearing the pending starts means the next read sees only what the prompt's answer
            // causes.
            shadowOf(main).clearNextStartedActivities();
            // Builds the result the system permission screen returns, with name and result arrays
            // in matching order.
            shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
            settle();
            ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
            // A capture intent must follow exactly when the answer was a grant.
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, camera != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
        }
    }
}
