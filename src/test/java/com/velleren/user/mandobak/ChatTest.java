/*
 * Drives the client's chat screen against the local backend. Both tests create an accepted order
 * through ClientOrdersTest.order, log in as the client, open that order's chat from My_Orders and
 * wait for the first row to load. The first test does several things: it posts driver messages
 * straight to the server, triggers a push, and sends text and a recorded file from the screen,
 * then checks the rows and what get-chat stores. The second test checks a too-short tap on the mic
 * and the playback controls of a voice row. Both rely on JobTest for a fresh server and database
 * per test.
 */
package com.velleren.user.mandobak;

import static com.velleren.user.mandobak.ClientOrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.velleren.user.mandobak.fragments.Chat;
import com.velleren.user.mandobak.fragments.My_Orders;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatTest extends JobTest {

    @Test // text and recorded voice of the customer, the driver's rows, a push reloads the chat
    public void chatSendsTextAndVoiceAndShowsTheDriversRows() throws Exception {
        // order(1) stops after accept-order.php, so driver 1 is assigned to the order before any
        // chat line is written.
        String id = ClientOrdersTest.order(1);
        // from_type=2 stores the line as the driver's, before the chat opens, so the first load
        // must show exactly this one row.
        call("add-chat.php?from_type=2&order_id=" + id + "&message=On%20my%20way", null);
        Activity main = logIn(false);
        My_Orders orders = ClientOrdersTest.open(main, R.id.icon3, My_Orders.class);
        // list waits until My_Orders holds this one order, and its row's chat button is the way
        // into Chat.
        row(ClientOrdersTest.list(orders, 1), 0).findViewById(R.id.chat).performClick();
        waitFor(() -> shown(main) instanceof Chat && shown(main).getView() != null);
        Chat chat = (Chat) shown(main);
        LinearLayout rows = chat.getView().findViewById(R.id.container);
        // Rows appear once the get-chat reply reaches the main looper; waitFor keeps idling it
        // until the count matches.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Driver (Driver One) :", text(rows.getChildAt(0), R.id.name));
        assertEquals("On my way", text(rows.getChildAt(0), R.id.text));

        ((EditText) chat.getView().findViewById(R.id.comment)).setText("Thanks");
        // Sending appends the client's row, so the count goes from 1 to 2; the client's name
        // carries no role prefix, unlike the driver's.
        chat.getView().findViewById(R.id.send).performClick();
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Client One", text(rows.getChildAt(1), R.id.name));
        assertEquals("Thanks", text(rows.getChildAt(1), R.id.text));

        // The driver's voice message is uploaded as multipart straight to the server, as the
        // driver's app would send it, so the open screen does not know of it yet.
        HttpPost post = new HttpPost(server.url() + "add-chat-audio.php");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("from_type", "2").addTextBody("order_id", id)
                .addBinaryBody("audio", new byte[]{1, 2, 3}, ContentType.DEFAULT_BINARY, "a.mp4").build());
        new DefaultHttpClient().execute(post);
        // The service is built directly and handed a chat-type message for this order, so a third
        // row can only come from the reload that this push causes.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("type", "chat", "message", "Voice",
                "id", id, "order_id", id, "client_id", "1")).build());
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Driver (Driver One) :", text(rows.getChildAt(2), R.id.name));

        // The file is written where the screen records to, and path and send_record are set as the
        // record-stop handler sets them, so the next send uploads this file instead of the text
        // field.
        File recording = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "myrecording.MPEG_4");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{4, 5, 6, 7});
        set(chat, "path", recording.getAbsolutePath());
        set(chat, "send_record", 1);
        chat.getView().findViewById(R.id.send).performClick();
        waitFor(() -> rows.getChildCount() == 4);
        View voice = rows.getChildAt(3);
        assertEquals("Client One", text(voice, R.id.name));
        assertNotNull(voice.findViewById(R.id.play));
        // Entry 3 of the stored chat is the upload just sent: message_type 2 marks it as audio and
        // from_type 1 as the client's.
        JsonArray stored = call("get-chat.php?order_id=" + id, null).getAsJsonArray("chats");
        assertEquals("2", stored.get(3).getAsJsonObject().get("message_type").getAsString());
        assertEquals("1", stored.get(3).getAsJsonObject().get("from_type").getAsString());
    }

    @Test // a quick tap on the mic records nothing; a voice message plays, seeks, pauses and resumes where it was
    public void voiceMessagePlaysSeeksAndResumes() throws Exception {
        // The permission is granted up front so the mic's touch handler can go on without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can reach the one the play
        // button uses; 10000 ms of media with no preparation delay keeps the seeks to 4000 and
        // 6000 within range.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        String id = ClientOrdersTest.order(1);
        HttpPost post = new HttpPost(server.url() + "add-chat-audio.php");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("from_type", "2").addTextBody("order_id", id)
                .addBinaryBody("audio", new byte[]{1, 2, 3}, ContentType.DEFAULT_BINARY, "a.mp4").build());
        new DefaultHttpClient().execute(post);
        Activity main = logIn(false);
        My_Orders orders = ClientOrdersTest.open(main, R.id.icon3, My_Orders.class);
        row(ClientOrdersTest.list(orders, 1), 0).findViewById(R.id.chat).performClick();
        waitFor(() -> shown(main) instanceof Chat && shown(main).getView() != null);
        View v = shown(main).getView();
        LinearLayout rows = v.findViewById(R.id.container);
        waitFor(() -> rows.getChildCount() == 1);

        View record = v.findViewById(R.id.record);
        // Down then up 50 ms apart is too short a press to keep a recording; two seconds later the
        // text field must be visible again.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, v.findViewById(R.id.comment).getVisibility());

        View play = rows.getChildAt(0).findViewById(R.id.play);
        SeekBar bar = rows.getChildAt(0).findViewById(R.id.seekBar1_f);
        // Timer- threads are counted before playback; the last wait expects exactly one more than
        // this once the final pause and resume have run.
        long timers = timers();
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The listener is called as if the user dragged the bar (fromUser true), and the player
        // must move to the same millisecond position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player.getCurrentPosition());
        // Two taps pause and then resume; the position must still be 4000 afterwards, so resuming
        // continues where it stopped rather than from the start.
        play.performClick();
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(4000, player.getCurrentPosition());
        // Seeking again after the resume still moves the same player, now to 6000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, player.getCurrentPosition());
        play.performClick();
        play.performClick();
        waitFor(() -> timers() == timers + 1);
    }

    /**
     * java.util.Timer names its threads Timer- followed by a number by default, so this counts the
     * live timers of the whole process, not only those of the screen.
     */
    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Sets a field of the screen as its record-stop handler does. */
    static void set(Object screen, String name, Object value) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }
}
