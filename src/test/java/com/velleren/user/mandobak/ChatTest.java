package com.velleren.user.mandobak;

import static com.velleren.user.mandobak.ClientOrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

public class ChatTest extends JobTest {

    @Test // text and recorded voice of the customer, the driver's rows, a push reloads the chat
    public void chatSendsTextAndVoiceAndShowsTheDriversRows() throws Exception {
        String id = ClientOrdersTest.order(1);
        call("add-chat.php?from_type=2&order_id=" + id + "&message=On%20my%20way", null);
        Activity main = logIn(false);
        My_Orders orders = ClientOrdersTest.open(main, R.id.icon3, My_Orders.class);
        row(ClientOrdersTest.list(orders, 1), 0).findViewById(R.id.chat).performClick();
        waitFor(() -> shown(main) instanceof Chat && shown(main).getView() != null);
        Chat chat = (Chat) shown(main);
        LinearLayout rows = chat.getView().findViewById(R.id.container);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Driver (Driver One) :", text(rows.getChildAt(0), R.id.name));
        assertEquals("On my way", text(rows.getChildAt(0), R.id.text));

        ((EditText) chat.getView().findViewById(R.id.comment)).setText("Thanks");
        chat.getView().findViewById(R.id.send).performClick();
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Client One", text(rows.getChildAt(1), R.id.name));
        assertEquals("Thanks", text(rows.getChildAt(1), R.id.text));

        HttpPost post = new HttpPost(server.url() + "add-chat-audio.php");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("from_type", "2").addTextBody("order_id", id)
                .addBinaryBody("audio", new byte[]{1, 2, 3}, ContentType.DEFAULT_BINARY, "a.mp4").build());
        new DefaultHttpClient().execute(post);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("type", "chat", "message", "Voice",
                "id", id, "order_id", id, "client_id", "1")).build());
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Driver (Driver One) :", text(rows.getChildAt(2), R.id.name));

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
        JsonArray stored = call("get-chat.php?order_id=" + id, null).getAsJsonArray("chats");
        assertEquals("2", stored.get(3).getAsJsonObject().get("message_type").getAsString());
        assertEquals("1", stored.get(3).getAsJsonObject().get("from_type").getAsString());
    }

    /** Sets a field of the screen as its record-stop handler does. */
    static void set(Object screen, String name, Object value) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }
}
