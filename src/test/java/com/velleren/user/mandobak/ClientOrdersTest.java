package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleren.user.mandobak.fragments.Chat;
import com.velleren.user.mandobak.fragments.My_Orders;
import com.velleren.user.mandobak.fragments.Notifications;
import com.velleren.user.mandobak.fragments.Track_Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.backend.BackendServer;

public class ClientOrdersTest extends JobTest {

    /** A GET to the server, as the other side's app would call it; returns the parsed reply. */
    static JsonObject http(BackendServer server, String endpoint) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Client 1's order with two saved addresses, moved by driver 1 up to the given status. */
    static String order(BackendServer server, int status) throws Exception {
        http(server, "add-client-destination-pickUp.php?client_id=1&region=1&type=1");
        http(server, "add-client-destination-pickUp.php?client_id=1&region=2&type=2");
        String id = http(server, "add-order.php?client_id=1&pickup_id=1&destination_id=2&payment_method=1&instructions=Books").get("order_id").getAsString();
        String[] steps = {"accept-order.php", "drive-pickup-location.php", "drive-destination-location.php"};
        for (int i = 0; i < status; i++) {
            assertEquals(1, http(server, steps[i] + "?mandoob_id=1&order_id=" + id).get("success").getAsInt());
        }
        return id;
    }

    JsonObject stored(String id) throws Exception {
        return http(server, "get-order-detials.php?order_id=" + id).getAsJsonArray("order").get(0).getAsJsonObject();
    }

    static Fragment current(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a bottom icon and waits for the screen of that class. */
    static <T extends Fragment> T open(Activity main, int icon, Class<T> screen) {
        Fragment before = current(main);
        main.findViewById(icon).performClick();
        waitFor(() -> current(main) != before && screen.isInstance(current(main)) && current(main).getView() != null);
        return screen.cast(current(main));
    }

    /** Row i of a screen's list once the list holds count rows. */
    static View row(Fragment screen, int count, int i) {
        RecyclerView list = screen.getView().findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test // job 7: the empty state, then the customer's notifications
    public void notificationsShowEmptyStateThenTheList() throws Exception {
        Activity main = logIn(false);
        Notifications screen = open(main, R.id.icon2, Notifications.class);
        waitFor(() -> screen.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.message).getVisibility());

        String id = order(server, 1);
        http(server, "send-notification.php?order_id=" + id);
        Notifications again = open(main, R.id.icon2, Notifications.class);
        View row = row(again, 1, 0);
        assertEquals("Your order #" + id + " was accepted by Driver One", text(row, R.id.message));
        assertEquals(View.GONE, again.getView().findViewById(R.id.image).getVisibility());
    }

    @Test // job 8: a new order is cancelled and moves to the previous orders
    public void newOrderIsCancelledAndListedAsPrevious() throws Exception {
        order(server, 0);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        View row = row(screen, 1, 0);
        assertEquals("New", text(row, R.id.status));
        assertEquals(View.GONE, row.findViewById(R.id.rate).getVisibility());
        row.findViewById(R.id.cancel).performClick();
        confirm();
        waitFor(() -> "Order cancelled".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> screen.getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);

        screen.getView().findViewById(R.id.previous).performClick();
        waitFor(() -> screen.getView().findViewById(R.id.message).getVisibility() == View.GONE);
        assertEquals("Cancelled", text(row(screen, 1, 0), R.id.status));
    }

    @Test // job 8: an order that a driver took meanwhile is not cancelled
    public void orderTakenMeanwhileIsNotCancelled() throws Exception {
        String id = order(server, 0);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        View row = row(screen, 1, 0);
        http(server, "accept-order.php?mandoob_id=1&order_id=" + id);
        row.findViewById(R.id.cancel).performClick();
        confirm();
        waitFor(() -> "Only a new order can be cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", stored(id).get("status").getAsString());
    }

    @Test // job 8: a delivered order is rated from the previous orders
    public void deliveredOrderIsRated() throws Exception {
        String id = order(server, 3);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        waitFor(() -> screen.getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);
        screen.getView().findViewById(R.id.previous).performClick();
        View row = row(screen, 1, 0);
        assertEquals(View.GONE, row.findViewById(R.id.cancel).getVisibility());
        row.findViewById(R.id.rate).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating)).setRating(4);
        confirm();
        waitFor(() -> "Thank you for your rating".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", stored(id).get("rate").getAsString());
    }

    @Test // job 8: an accepted order opens its chat and its tracking screen
    public void acceptedOrderOpensChatAndTrackOrder() throws Exception {
        String id = order(server, 1);
        Activity main = logIn(false);
        My_Orders screen = open(main, R.id.icon3, My_Orders.class);
        View row = row(screen, 1, 0);
        assertEquals(View.GONE, row.findViewById(R.id.cancel).getVisibility());
        row.findViewById(R.id.chat).performClick();
        waitFor(() -> current(main) instanceof Chat);
        assertEquals(id, current(main).getArguments().getString("order_id"));

        main.onBackPressed();
        waitFor(() -> current(main) instanceof My_Orders && current(main).getView() != null);
        row((My_Orders) current(main), 1, 0).performClick();
        waitFor(() -> current(main) instanceof Track_Order && current(main).getView() != null);
        assertNotNull(current(main).getView().findViewById(R.id.mapView));
    }
}
