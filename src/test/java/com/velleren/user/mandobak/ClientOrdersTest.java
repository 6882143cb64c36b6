/*
 * Covers the client's orders side: notifications, cancelling, rating, and the way from an accepted
 * order to its chat and its live tracking. The static helpers build server state through call as
 * the driver's app would (order, driverAt), move the UI with open, list, row and confirm, and read
 * results with text and stored. ChatTest reuses order, open, list and text. Each test starts from
 * JobTest's fresh server and empty database, which the fixed ids and one-row lists below rely on.
 */
package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.velleren.user.mandobak.fragments.Chat;
import com.velleren.user.mandobak.fragments.My_Orders;
import com.velleren.user.mandobak.fragments.Notifications;
import com.velleren.user.mandobak.fragments.Track_Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.maps.StandInMap;

public class ClientOrdersTest extends JobTest {

    /** Client 1's order with two saved addresses, moved by driver 1 up to the given status. */
    static String order(int status) {
        // Two addresses of client 1, type 1 and type 2, which add-order then names as pickup_id 1
        // and destination_id 2; these ids hold because each test has a fresh server.
        call("add-client-destination-pickUp.php?client_id=1&region=1&type=1", null);
        call("add-client-destination-pickUp.php?client_id=1&region=2&type=2", null);
        String id = call("add-order.php?client_id=1&pickup_id=1&destination_id=2&payment_method=1&instructions=Books", null).get("order_id").getAsString();
        // status is how many steps run: 0 leaves the order new, 1 accepts it, 3 runs all three,
        // which the rating test treats as delivered; a value above 3 throws
        // ArrayIndexOutOfBoundsException.
        String[] steps = {"accept-order.php", "drive-pickup-location.php", "drive-destination-location.php"};
        for (int i = 0; i < status; i++) {
            // Each step must report success 1, so a refused transition fails here rather than
            // later on a screen.
            assertEquals(1, call(steps[i] + "?mandoob_id=1&order_id=" + id, null).get("success").getAsInt());
        }
        return id;
    }

    JsonObject stored(String id) {
        // The server's reply wraps the order in the array "order"; only its first element is read.
        return call("get-order-detials.php?order_id=" + id, null).getAsJsonArray("order").get(0).getAsJsonObject();
    }

    /** Taps a bottom icon and waits for the screen of that class. */
    static <T extends Fragment> T open(Activity main, int icon, Class<T> screen) {
        // before is kept so that the screen already shown does not count; the wait needs a
        // different fragment of the class with its view created, which is why Notifications can be
        // opened twice in one test.
        Fragment before = shown(main);
        main.findViewById(icon).performClick();
        waitFor(() -> shown(main) != before && screen.isInstance(shown(main)) && shown(main).getView() != null);
        return screen.cast(shown(main));
    }

    /** A screen's list once it holds count rows. */
    static RecyclerView list(Fragment screen, int count) {
        RecyclerView list = screen.getView().findViewById(R.id.recycler);
        // The adapter may only be set once a reply arrives; waiting for the exact count makes an
        // extra or missing row time out instead of passing.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The view with this id under parent must be a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test // the empty state, then the customer's notifications
    public void notificationsShowEmptyStateThenTheList() throws Exception {
        Activity main = logIn(false);
        Notifications screen = open(main, R.id.icon2, Notifications.class);
        // The empty message is checked only after the progress bar is gone, so the load has
        // finished.
        waitFor(() -> screen.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.message).getVisibility());

        String id = order(1);
        // The notification is made after the screen loaded, so the tab is opened again for a fresh
        // list.
        call("send-notification.php?order_id=" + id, null);
        Notifications again = open(main, R.id.icon2, Notifications.class);
        View row = row(list(again, 1), 0);
        assertEquals("Your order #" + id + " was accepted by Driver One", text(row, R.id.message));
        assertEquals(View.GONE, again.getView().findViewById(R.id.image).getVisibility());
    }

    @Test // a new order is cancelled and moves to the previous orders
    public void newOrderIsCancelledAndListedAsPrevious() throws Exception {
        order(0);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        View row = row(list(screen, 1), 0);
        assertEquals("New", text(row, R.id.status));
        // A new order shows cancel but not rate.
        assertEquals(View.GONE, row.findViewById(R.id.rate).getVisibility());
        row.findViewById(R.id.cancel).performClick();
        confirm();
        // After the toast, the current list empties and shows its message, since a cancelled order
        // is no longer current.
        waitFor(() -> "Order cancelled".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> screen.getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);

        // The previous-orders tab lists the same order with the Cancelled status.
        screen.getView().findViewById(R.id.previous).performClick();
        waitFor(() -> screen.getView().findViewById(R.id.message).getVisibility() == View.GONE);
        assertEquals("Cancelled", text(row(list(screen, 1), 0), R.id.status));
    }

    @Test // an order that a driver took meanwhile is not cancelled
    public void orderTakenMeanwhileIsNotCancelled() throws Exception {
        String id = order(0);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        View row = row(list(screen, 1), 0);
        // The driver accepts after the row is shown, so the screen still offers cancel but the
        // server must refuse it.
        call("accept-order.php?mandoob_id=1&order_id=" + id, null);
        row.findViewById(R.id.cancel).performClick();
        confirm();
        waitFor(() -> "Only a new order can be cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The stored status stays 1, the value accept-order.php set.
        assertEquals("1", stored(id).get("status").getAsString());
    }

    @Test // a delivered order is rated from the previous orders
    public void deliveredOrderIsRated() throws Exception {
        String id = order(3);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        // A delivered order is not among the current orders, so the empty message shows before
        // switching tabs.
        waitFor(() -> screen.getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);
        screen.getView().findViewById(R.id.previous).performClick();
        View row = row(list(screen, 1), 0);
        assertEquals(View.GONE, row.findViewById(R.id.cancel).getVisibility());
        row.findViewById(R.id.rate).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating)).setRating(4);
        confirm();
        waitFor(() -> "Thank you for your rating".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", stored(id).get("rate").getAsString());
    }

    /** The driver's position, written to driver_locations/1 as the driver's Map writes it. */
    static void driverAt(double lat, double lng) {
        // Both coordinates go in one updateChildren map, keyed by full paths under
        // driver_locations/1.
        Map<String, Object> update = new HashMap<>();
        update.put("driver_locations/1/driver_lang", lng);
        update.put("driver_locations/1/driver_lat", lat);
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
    }

    @Test // an accepted order opens its chat, and its tracking shows the pickup and the destination, then follows the driver once the driver has a position, until the user leaves
    public void acceptedOrderOpensChatAndTracksTheDriver() throws Exception {
        String id = order(1);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        View row = row(list(screen, 1), 0);
        assertEquals(View.GONE, row.findViewById(R.id.cancel).getVisibility());
        row.findViewById(R.id.chat).performClick();
        waitFor(() -> shown(main) instanceof Chat);
        // The chat gets the order id as its order_id argument.
        assertEquals(id, shown(main).getArguments().getString("order_id"));

        // Back returns to My_Orders; tapping the row itself, not its chat button, opens
        // Track_Order.
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof My_Orders && shown(main).getView() != null);
        row(list((My_Orders) shown(main), 1), 0).performClick();
        // One task at a time, until the map is ready and before the driver's position is read.
        FragmentManager fragments = ((FragmentActivity) main).getSupportFragmentManager();
        // map stays null until Track_Order's view exists; the loop ends as soon as any marker is
        // placed, or after 100 tasks.
        StandInMap map = null;
        for (int i = 0; i < 100 && (map == null || map.markers().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Fragment track = fragments.findFragmentById(R.id.container);
            if (map == null && track instanceof Track_Order && track.getView() != null) {
                map = StandInMap.of(track.getView().findViewById(R.id.mapView));
            }
        }
        // Expected points come from the stored order, first entry of each address array; the
        // camera must start on the pickup.
        JsonObject order = stored(id);
        LatLng pickup = point(order, "pickup_info"), destination = point(order, "destinati_info");
        assertEquals(List.of(pickup), markers(map, R.drawable.pick_marker));
        assertEquals(List.of(destination), markers(map, R.drawable.dest_marker));
        assertEquals(pickup, map.map.getCameraPosition().target);
        // With every pending task run, still no driver marker exists, since nothing was written
        // under driver_locations/1 yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), markers(map, R.drawable.driver_marker));

        StandInMap tracked = map;
        // Each position in turn must leave exactly one driver marker, at that point, and move the
        // camera there, so the marker is moved or replaced rather than added.
        for (LatLng driver : new LatLng[]{new LatLng(26, 50), new LatLng(26.21, 50.61)}) {
            driverAt(driver.latitude, driver.longitude);
            waitFor(() -> markers(tracked, R.drawable.driver_marker).equals(List.of(driver)));
            assertEquals(driver, map.map.getCameraPosition().target);
        }
        // Three markers in all: pickup, destination and the single driver marker.
        assertEquals(3, map.markers().size());

        // After leaving the screen, a new position must not move the marker; the last tracked
        // point stays.
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof My_Orders);
        driverAt(26.3, 50.7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(new LatLng(26.21, 50.61)), markers(map, R.drawable.driver_marker));
    }
}
