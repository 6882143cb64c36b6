/*
 * Tests the push path from message to screen. push builds a data map from alternating keys and
 * values and passes it to MyFirebaseMessagingService. It then checks the posted notification and
 * the getNewOrder value, and returns the intent that tapping the notification starts. opened
 * starts MainActivity with that intent and waits for the expected fragment. The single test runs
 * every type in turn, so its later checks rely on the state earlier pushes left.
 */
package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.velleren.user.mandobak.activities.MainActivity;
import com.velleren.user.mandobak.fragments.AddPickUpAddress;
import com.velleren.user.mandobak.fragments.Chat;
import com.velleren.user.mandobak.fragments.Complains_Detaills;
import com.velleren.user.mandobak.fragments.My_Orders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class PushTest extends JobTest {

    /** Hands a data push to the service and returns the intent that tapping its notification starts. */
    static Intent push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Pairs are read two at a time, so an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // Runs work posted to the main thread so the notification and the new-order value are set
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(data.get("id"), MyFirebaseMessagingService.Notification.getInstance().getNewOrder().getValue());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push is read from id 1, and its text must match the current message, so each push
        // replaces the last one under that id.
        android.app.Notification posted = shadowOf(manager).getNotification(1);
        assertEquals(data.get("message"), shadowOf(posted).getContentText().toString());
        Intent intent = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(data.get("type"), intent.getStringExtra("type"));
        return intent;
    }

    static Fragment opened(Intent intent, Class<? extends Fragment> screen) {
        Activity main = start(intent);
        waitFor(() -> screen.isInstance(shown(main)));
        return shown(main);
    }

    @Test // the messaging service: each push type opens MainActivity on its screen
    public void eachPushTypeOpensItsScreen() {
        logIn(false);
        Intent chat = push("type", "chat", "message", "New message", "id", "7", "order_id", "7", "client_id", "1");
        // A chat tap carries client_id along with the type.
        assertEquals("1", chat.getStringExtra("client_id"));
        assertEquals("7", opened(chat, Chat.class).getArguments().getString("order_id"));

        Intent complaint = push("type", "complaint", "message", "Reply", "id", "5", "complaint_id", "5", "client_id", "1");
        assertEquals("5", opened(complaint, Complains_Detaills.class).getArguments().getString("complaint_id"));

        opened(push("type", "order", "message", "Delivered", "id", "9", "order_id", "9", "order_status", "3"), My_Orders.class);
        // An "order" push stores its order id, 9 here.
        assertEquals("9", SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).get_order());
        opened(push("type", "New Order", "message", "Accepted", "id", "10", "order_id", "10", "order_status", "1"), My_Orders.class);
        // A "New Order" push for order 10 leaves the stored 9 unchanged, so only the "order" type
        // updates it.
        assertEquals("9", SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).get_order());

        // A "message" push opens AddPickUpAddress.
        opened(push("type", "message", "message", "Hello", "id", "11"), AddPickUpAddress.class);
    }
}
