/*
 * Drives the driver's chat for an accepted order and checks what the backend stores through
 * get-chat.php: a typed message, a recorded voice note, playback of a customer's audio, and
 * DriverChatAdapter's rendering of both senders. Each test creates and accepts an order with the
 * DriverJobTest helpers and opens the chat through DriverOrdersTest.openOrders on the current
 * list. It then compares the server's JSON with the rows on screen. The voice tests advance time
 * through the main Looper's shadow, so the recorder timer and the MediaPlayer state move
 * predictably.
 */
package com.velleren.user.mandobak.mandoober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.MyFirebaseMessagingService;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.mandoober.adapters.DriverChatAdapter;
import com.velleren.user.mandobak.mandoober.fragments.My_Orders;
import com.velleren.user.mandobak.mandoober.pojos.Messages_Response;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DriverChatTest extends DriverJobTest {

    /**
     * Entries come back in the order they were sent, so index 0 is the typed message and index 1
     * the voice note in the first test.
     */
    JsonArray chat(String order) {
        return call("get-chat.php?client_id=1&order_id=" + order + "&lang=en&type=1", null).getAsJsonArray("chats");
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test // the driver's text and recorded voice reach the customer's chat, and the list reloads
    public void textAndVoiceReachTheCustomersChat() throws Exception {
        // The record steps below depend on RECORD_AUDIO being granted before the chat screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String order = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + order + "'}");
        AppCompatActivity main = DriverOrdersTest.openOrders(R.id.current, 0, R.id.chat);
        View v = shown(main).getView();
        LinearLayout rows = v.findViewById(R.id.container);
        ((EditText) v.findViewById(R.id.comment)).setText("On my way");
        v.findViewById(R.id.send).performClick();
        settle();
        JsonObject text = chat(order).get(0).getAsJsonObject();
        // Joining the three fields with | checks them in one assertion. from_type 2 is the driver
        // side, and message_type 1 marks text, against 2|2 for the voice entry below.
        assertEquals("On my way|2|1", text.get("message").getAsString() + "|" + text.get("from_type").getAsString() + "|" + text.get("message_type").getAsString());
        assertEquals("On my way", text(rows.getChildAt(0), R.id.text));

        View record = v.findViewById(R.id.record);
        // Event times 0 and 50 make this press last 50 ms. Idling two seconds lets any delayed
        // work posted by the press run before the field is checked.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, v.findViewById(R.id.comment).getVisibility()); // a quick tap records nothing
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The file is written while recording is under way. Its four bytes give the upload a known
        // length to check at the end.
        Files.write(new File(main.getCacheDir(), "myrecording.MPEG_5").toPath(), new byte[]{1, 2, 3, 4});
        // Waiting for the timer to show 00:01 lets a full second of recording pass before the
        // release, unlike the 50 ms tap above.
        waitFor(() -> "00:01".equals(text(v, R.id.timer)));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        v.findViewById(R.id.send).performClick();
        // A second row appears only once the list has reloaded after the voice upload.
        waitFor(() -> rows.getChildCount() == 2);
        JsonObject voice = chat(order).get(1).getAsJsonObject();
        assertEquals("2|2", voice.get("from_type").getAsString() + "|" + voice.get("message_type").getAsString());
        // The stored message is a URL to the uploaded audio. Reading back exactly four bytes shows
        // the cache file written above is what was sent.
        assertEquals(4, new java.net.URL(voice.get("message").getAsString()).openStream().readAllBytes().length);
        assertEquals("Driver One", text(rows.getChildAt(1), R.id.name));
    }

    @Test // a customer's voice message plays, plays again after the chat pauses, and a reload failing after leaving is harmless
    public void voiceMessagePlaysAgainAfterAPause() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected so the newest one can be reached. The
        // info provider gives every source a 10000 ms duration with no preparation delay, so
        // playback can start at once.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        String order = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + order + "'}");
        // The customer's audio is posted as multipart straight to add-chat-audio.php with
        // from_type 1. This gives the chat a customer voice row with a play button.
        HttpPost post = new HttpPost(server.url() + "add-chat-audio.php");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("from_type", "1").addTextBody("order_id", order)
                .addBinaryBody("audio", new byte[]{1, 2, 3}, ContentType.DEFAULT_BINARY, "a.mp4").build());
        new DefaultHttpClient().execute(post);
        AppCompatActivity main = DriverOrdersTest.openOrders(R.id.current, 0, R.id.chat);
        Fragment chat = shown(main);
        View play = ((LinearLayout) chat.getView().findViewById(R.id.container)).getChildAt(0).findViewById(R.id.play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());
        // From here the player answers a call in a wrong state as a device does.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Capping the fragment at STARTED pauses it, and raising the cap to RESUMED resumes it
        // without leaving the screen. The play button must still work after that round trip.
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(chat, Lifecycle.State.STARTED).commitNow();
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(chat, Lifecycle.State.RESUMED).commitNow();
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last collected player is checked because playing again may create a new MediaPlayer
        // rather than reuse the first.
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Port 1 refuses connections, so any request made from here fails. addOrder on the
        // notification singleton is the event that makes the chat reload, and the back press
        // leaves the chat before that failure is handled.
        Config.BASE_URL = "http://localhost:1/";
        MyFirebaseMessagingService.Notification.getInstance().addOrder(order);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        settle();
        // Landing on My_Orders after settle shows the late failure did not disturb the navigation.
        assertTrue(shown(main) instanceof My_Orders);
    }

    @Test // driverChatAdapter renders the customer's and the driver's rows with names and dates
    public void chatAdapterRendersBothKindsOfRows() {
        String order = newOrder();
        call("accept-order.php", "{mandoob_id:'1',order_id:'" + order + "'}");
        call("add-chat.php", "{from_type:'1',message:'Where are you?',order_id:'" + order + "'}");
        call("add-chat.php", "{from_type:'2',message:'Near the mall',order_id:'" + order + "'}");
        // The JSON is parsed into the app's own Messages_Response, so the adapter receives the
        // same chat objects the app builds.
        Messages_Response reply = new Gson().fromJson(call("get-chat.php?order_id=" + order, null), Messages_Response.class);
        Application app = RuntimeEnvironment.getApplication();
        // A bare RecyclerView on the application context hosts the adapter, so no activity is
        // needed.
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new DriverChatAdapter(app, reply.getChats()));
        View customer = row(list, 0), driver = row(list, 1);
        assertEquals("Client One|Where are you?|" + reply.getChats().get(0).getDate_added(),
                text(customer, R.id.name) + "|" + text(customer, R.id.text) + "|" + text(customer, R.id.date));
        // Driver rows wrap the name as the mandoober string followed by " (Driver One) :", while
        // customer rows show the bare name.
        assertEquals(app.getString(R.string.mandoober) + " (Driver One) :|Near the mall|" + reply.getChats().get(1).getDate_added(),
                text(driver, R.id.name) + "|" + text(driver, R.id.text) + "|" + text(driver, R.id.date));
    }
}
