/*
 * Shared helpers for driver tests, built on JobTest's call and settle. newOrder creates the two
 * addresses, places an order that refers to them and sends its notification, so driver lists have
 * an order to show. status reads an order's state back from the backend. watch and listeners look
 * into the Firebase database the app uses: one follows a value, the other counts registered
 * listeners through reflection. unanswered points the app at a socket that takes connections but
 * never replies, so tests can make a request fail after the screen has moved on.
 */
package com.velleren.user.mandobak.mandoober;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.JobTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Driver-side job tests: orders made by the customer, and the driver's values in the database. */
public abstract class DriverJobTest extends JobTest {

    /** A customer's new cash order from Manama to Muharraq with one image; returns its id. */
    String newOrder() {
        String pickup = address("1"), destination = address("2");
        // Both addresses must exist first, because the order names them only by the ids returned
        // from add-client-destination-pickUp.php.
        String id = call("add-order.php", "{client_id:'1',pickup_id:'" + pickup + "',destination_id:'" + destination
                + "',payment_method:'1',instructions:'Two boxes',images:['AAEC']}").get("order_id").getAsString();
        // The notification is sent at once, because driver tests later expect a new-order
        // notification for this id.
        call("send-notification.php", "{order_id:'" + id + "'}");
        return id;
    }

    private String address(String region) {
        return call("add-client-destination-pickUp.php", "{client_id:'1',region:'" + region + "',type:'1',block:'12',road:'34'}")
                .getAsJsonArray("product").get(0).getAsJsonObject().get("id").getAsString();
    }

    String status(String orderId) {
        return call("get-order-detials.php?order_id=" + orderId, null).getAsJsonArray("order").get(0).getAsJsonObject().get("status").getAsString();
    }

    /** The latest value at driver_locations/<id>/<key>, as a listener on that path reads it. */
    static AtomicReference<Object> watch(String key) {
        AtomicReference<Object> seen = new AtomicReference<>();
        // The AtomicReference carries the callback's value to the test thread. It stays null until
        // the first onDataChange arrives.
        FirebaseDatabase.getInstance().getReference().child("driver_locations/1/" + key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return seen;
    }

    /** Runs the taps while the backend takes requests and answers none, then lets those requests fail. */
    static void unanswered(Runnable taps) throws IOException {
        String backend = Config.BASE_URL;
        // Port 0 takes any free port. The socket is bound but never accepts, so requests connect
        // and get no reply until the try block closes it.
        try (ServerSocket silent = new ServerSocket(0)) {
            Config.BASE_URL = "http://localhost:" + silent.getLocalPort() + "/";
            taps.run();
        }
        // The base URL is restored only after the socket has closed. settle then lets the
        // resulting failures reach the app's callbacks.
        Config.BASE_URL = backend;
        settle();
    }

    /** How many listeners the database holds on the path. */
    @SuppressWarnings("unchecked")
    static long listeners(String path) throws Exception {
        // Each entry of the private listeners list is an array whose first element is the path.
        // Filtering on it counts only the listeners for the given path.
        Field f = FirebaseDatabase.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return ((List<Object[]>) f.get(FirebaseDatabase.getInstance())).stream().filter(e -> path.equals(e[0])).count();
    }
}
