/*
 * Exercises DriverMainActivity after a driver logs in: the token and online status it writes,
 * navigation through the bottom icons, the exit dialog, Home's reaction to has_order, the logout
 * of an unverified driver, and pushes opening the right screen. Tests change state through the
 * backend endpoints or database updateChildren calls. They then use JobTest's settle, waitFor and
 * shown to let async work finish before checking which fragment is displayed. One test restarts
 * the backend from an edited seed, so it must set Config.BASE_URL to the new server before logging
 * in.
 */
package com.velleren.user.mandobak.mandoober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.MyFirebaseMessagingService;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.fragments.Complains_Detaills;
import com.velleren.user.mandobak.mandoober.activity.DriverMainActivity;
import com.velleren.user.mandobak.mandoober.fragments.Chat;
import com.velleren.user.mandobak.mandoober.fragments.DriverMore;
import com.velleren.user.mandobak.mandoober.fragments.Home;
import com.velleren.user.mandobak.mandoober.fragments.Map;
import com.velleren.user.mandobak.mandoober.fragments.My_Orders;
import com.velleren.user.mandobak.mandoober.fragments.Notifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

public class DriverMainTest extends DriverJobTest {

    @Test // driver log-in sends the token, marks the status "1", icons switch screens, back asks
    public void driverLogsInAndMovesBetweenTheFourScreens() {
        // The token is stored before log-in so the log-in path can send it. It is later read back
        // from login-mandoob.php.
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).set_token("token-of-this-device");
        // Resetting status to "0" first means that seeing "1" afterwards proves the log-in wrote
        // it.
        FirebaseDatabase.getInstance().getReference().updateChildren(new HashMap<>(java.util.Map.of("driver_locations/1/status", "0")));
        AtomicReference<Object> status = watch("status");
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        assertTrue(main instanceof DriverMainActivity);
        waitFor(() -> "1".equals(status.get()));
        // This is polled because the token upload may finish after the main screen has appeared.
        waitFor(() -> "token-of-this-device".equals(call("login-mandoob.php", "{phone:'0500000002',password:'123456'}")
                .getAsJsonObject("user").get("device_token").getAsString()));
        assertTrue(shown(main) instanceof Home);

        // Back on Home opens a confirmation dialog. Its negative button must leave the activity
        // running.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        // icons[i] pairs with screens[i]. The order makes every tap change the screen and ends
        // back on Home.
        int[] icons = {R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon1};
        Class<?>[] screens = {Notifications.class, My_Orders.class, DriverMore.class, Home.class};
        for (int i = 0; i < icons.length; i++) {
            main.findViewById(icons[i]).performClick();
            assertTrue(screens[i].isInstance(shown(main)));
        }
    }

    @Test // has_order 1 loads the driver's order, which Home's button then continues in Map
    public void homeLoadsTheAcceptedOrderWhenHasOrderTurnsOne() {
        String id = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + id + "'}");
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        // Setting has_order to 1 after the main screen is up is what makes Home fetch the driver's
        // accepted order.
        FirebaseDatabase.getInstance().getReference().updateChildren(new HashMap<>(java.util.Map.of("driver_locations/1/has_order", 1)));
        // shown lets the fragment appear, and settle lets its order request finish before the
        // saved button is tapped.
        shown(main);
        settle();
        main.findViewById(R.id.saved).performClick();
        Map map = (Map) shown(main);
        // The order was only accepted, so Map shows its rel panel and the pickup action on the
        // continu button.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.rel).getVisibility());
        assertEquals(main.getString(R.string.pickuporder), ((TextView) map.getView().findViewById(R.id.continu)).getText().toString());
    }

    @Test // each Home listens on has_order only while shown; a request that fails after its Home has gone still shows its error
    public void homeListensOnlyWhileShown() throws Exception {
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        main.findViewById(R.id.icon1).performClick();
        shown(main);
        // One listener on driver_locations/1 means the shown Home registered on the driver's node
        // exactly once.
        assertEquals(1, listeners("driver_locations/1"));
        // The has_order change starts Home's request against the silent backend, and the back
        // press comes before that request fails.
        unanswered(() -> {
            FirebaseDatabase.getInstance().getReference().updateChildren(new HashMap<>(java.util.Map.of("driver_locations/1/has_order", 1)));
            shown(main);
            main.onBackPressed();
        });
        // The count is still one after the late failure has been handled.
        assertEquals(1, listeners("driver_locations/1"));
    }

    @Test // a driver whose verify is "0" sees the server's message and is logged out
    public void unverifiedDriverIsToldAndLoggedOut() throws Exception {
        // The running server is stopped so a new one can start from a copy of seed.json in which
        // the first driver's verify is "0".
        server.stop();
        JsonObject seed = new JsonParser().parse(Files.readString(Path.of("stubs/backend/seed.json"))).getAsJsonObject();
        seed.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("verify", "0");
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), seed.toString());
        // The seed path is set only around the start call and cleared right after, so it does not
        // carry over to later server starts.
        System.setProperty("mandobak.seed", file.getPath());
        // Port 0 lets the server choose a free port, which is why the base URL is taken from
        // server.url() afterwards.
        server = BackendServer.start(0);
        System.clearProperty("mandobak.seed");
        Config.BASE_URL = server.url();

        AppCompatActivity main = (AppCompatActivity) logIn(true);
        FirebaseDatabase.getInstance().getReference().updateChildren(new HashMap<>(java.util.Map.of("driver_locations/1/has_order", 1)));
        // The popup appears once Home's order request returns the server's refusal.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The expected text comes from the same endpoint, so it follows whatever the seed makes
        // the server say.
        assertEquals(call("get-order-by-mandoob-id.php?mandoob_id=1", null).get("message").getAsString(),
                ((TextView) popup(R.id.text)).getText().toString());
        popup(R.id.ok).performClick();
        assertEquals(Login_Activity.class.getName(), started(main).getComponent().getClassName());
        // A null id shows the saved user was cleared as part of the logout.
        assertNull(SharedPrefManager.getInstance(main).getUser().getId());
    }

    @Test // a tapped push of each type opens the driver's main screen on the screen it names
    public void pushOfEachTypeOpensItsScreen() {
        logIn(true);
        String order = newOrder();
        // The complaint is created first so the complaint push has a real id to open.
        String complaint = call("add-complaint-message.php", "{user_type:'2',client_id:'1',message:'Late'}").get("complaint_id").getAsString();
        String[] types = {"New Order", "order", "chat", "complaint", "message"};
        // These screens pair with types by index: both "New Order" and "order" open My_Orders, and
        // "message" opens Home.
        Class<?>[] screens = {My_Orders.class, My_Orders.class, Chat.class, Complains_Detaills.class, Home.class};
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < types.length; i++) {
            // Every push carries all the ids, so each type finds the key it needs.
            service.onMessageReceived(new RemoteMessage.Builder("driver").setData(java.util.Map.of("type", types[i], "message", "Push " + i,
                    "order_id", order, "client_id", "1", "complaint_id", complaint, "id", order)).build());
            // Each push is read back as notification id 1, and the text check shows that id now
            // holds the current push.
            Notification notification = shadowOf(manager).getNotification(1);
            assertEquals("Push " + i, shadowOf(notification).getContentText().toString());
            // Starting the content intent's saved intent stands in for tapping the notification.
            AppCompatActivity main = (AppCompatActivity) start(shadowOf(notification.contentIntent).getSavedIntent());
            assertTrue(types[i], screens[i].isInstance(shown(main)));
            // settle lets the opened screen's requests finish before the next push arrives.
            settle();
        }
    }
}
