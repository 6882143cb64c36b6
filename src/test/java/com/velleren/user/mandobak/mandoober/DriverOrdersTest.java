/*
 * Tests the driver's path from the orders list into Order_Details: what the details show, the
 * small maps starting navigation, accepting, declining, and trying to accept an order that is
 * already taken. openOrders is the common route and is also used by DriverChatTest. It logs in,
 * opens My_Orders with icon3, picks a list tab, then taps a row or a view inside it, settling
 * after each step so the lists have loaded. Outcomes are checked against the backend's order
 * status, the driver's has_order value in the database, and the fragment shown.
 */
package com.velleren.user.mandobak.mandoober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.mandoober.fragments.Map;
import com.velleren.user.mandobak.mandoober.fragments.My_Orders;
import com.velleren.user.mandobak.mandoober.fragments.Order_Details;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.maps.StandInMap;

public class DriverOrdersTest extends DriverJobTest {

    /** Logs the driver in, opens My_Orders (the list that the button names) and taps the row's view. */
    static AppCompatActivity openOrders(int list, int position, int childId) {
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        main.findViewById(R.id.icon3).performClick();
        shown(main);
        settle();
        main.findViewById(list).performClick();
        settle();
        // A childId of 0 taps the row itself, which opens the details. Any other id taps that view
        // inside the row, for example R.id.chat.
        View row = row(main.findViewById(R.id.recycler), position);
        (childId == 0 ? row : row.findViewById(childId)).performClick();
        shown(main);
        settle();
        return main;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test // a new order's details, then accept: status 1, has_order 1, order stored, Map opens
    public void newOrderDetailsThenAccept() throws Exception {
        String id = newOrder();
        AtomicReference<Object> hasOrder = watch("has_order");
        AppCompatActivity main = openOrders(R.id.new_orders, 0, 0);
        Order_Details details = (Order_Details) shown(main);
        View v = details.getView();
        // contains is used because the shown address holds more than the region name.
        assertTrue(text(v, R.id.picup_address).contains("Manama"));
        assertTrue(text(v, R.id.dest_address).contains("Muharraq"));
        assertEquals("Client One", text(v, R.id.name));
        assertEquals(main.getString(R.string.cash), text(v, R.id.order_name));
        JsonObject order = call("get-order-detials.php?order_id=" + id, null).getAsJsonArray("order").get(0).getAsJsonObject();
        // The total is read back from the backend, so the check does not depend on how the server
        // computes it.
        assertEquals(order.get("total").getAsString() + " " + main.getString(R.string.coin), text(v, R.id.total));
        // The list holds one item, for the single image the order was created with.
        assertEquals(1, ((RecyclerView) v.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Each small map shows its one point, and a tap anywhere on it starts navigation to that point.
        for (Object[] small : new Object[][]{{R.id.map, "pickup_info"}, {R.id.map1, "destinati_info"}}) {
            // Each pair names a map fragment and the order field that holds its point.
            StandInMap map = StandInMap.of(details.getChildFragmentManager().findFragmentById((Integer) small[0]));
            LatLng point = point(order, (String) small[1]);
            assertEquals(List.of(point), markers(map, null));
            // The tap lands at 26,50, away from the marker, and navigation must still start.
            map.tap(new LatLng(26, 50));
            Intent navigation = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, navigation.getAction());
            // The destination is the order's point, not the place on the map that was tapped.
            assertEquals("http://maps.google.com/maps?daddr=" + point.latitude + "," + point.longitude, navigation.getDataString());
        }

        v.findViewById(R.id.accept).performClick();
        // Accept asks for confirmation in a popup before any request is sent.
        popup(R.id.yes).performClick();
        settle();
        assertEquals("1", status(id));
        // The database hands has_order back as a Long, so it is compared with Long 1.
        waitFor(() -> Long.valueOf(1).equals(hasOrder.get()));
        // The accepted order is also saved in SharedPrefManager, carrying status "1".
        assertEquals("1", SharedPrefManager.getInstance(main).get_Order_Gson().getStatus());
        assertTrue(shown(main) instanceof Map);
    }

    @Test // an accept whose request fails after the driver has left the details still shows its error
    public void acceptThatFailsAfterLeavingIsShown() throws Exception {
        newOrder();
        AppCompatActivity main = openOrders(R.id.new_orders, 0, 0);
        // The accept request hangs on the silent backend while the back press leaves the details.
        // Closing the socket then makes it fail.
        unanswered(() -> {
            shown(main).getView().findViewById(R.id.accept).performClick();
            popup(R.id.yes).performClick();
            main.onBackPressed();
        });
        // The error toast must appear even though the details screen is already gone.
        assertTrue(ShadowToast.showedToast("خطأ حاول مجددا"));
    }

    @Test // decline returns to the list and clears has_order; accepting a taken order shows the server's message
    public void declineThenAcceptATakenOrder() {
        String first = newOrder(), second = newOrder();
        // has_order is set to 1 first, so seeing 0 later proves the decline cleared it.
        FirebaseDatabase.getInstance().getReference().updateChildren(new HashMap<>(java.util.Map.of("driver_locations/1/has_order", 1)));
        AtomicReference<Object> hasOrder = watch("has_order");
        AppCompatActivity main = openOrders(R.id.new_orders, 0, 0);
        View v = shown(main).getView();
        assertTrue(text(v, R.id.name).length() > 0);
        v.findViewById(R.id.cancel).performClick();
        popup(R.id.yes).performClick();
        settle();
        assertTrue(shown(main) instanceof My_Orders);
        waitFor(() -> Long.valueOf(0).equals(hasOrder.get()));
        // Row 0 was the second order. After the decline, that order must not appear among this
        // driver's orders.
        for (JsonElement e : call("get-order-by-mandoob-id.php?mandoob_id=1", null).getAsJsonArray("order")) {
            assertNotEquals(second, e.getAsJsonObject().get("id").getAsString());
        }

        settle();
        // The first order is accepted directly on the backend, so it is already taken when the app
        // tries to accept it.
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + first + "'}");
        // With the second order declined, row 0 now opens the first order.
        row(main.findViewById(R.id.recycler), 0).performClick();
        shown(main).getView().findViewById(R.id.accept).performClick();
        popup(R.id.yes).performClick();
        settle();
        assertEquals("This order has already been taken", ((TextView) popup(R.id.text)).getText().toString());
        // After the refusal, the details screen stays open.
        assertTrue(shown(main) instanceof Order_Details);
    }
}
