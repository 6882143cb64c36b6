package com.velleren.user.mandobak.mandoober;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.JobTest;
import com.velleren.user.mandobak.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/** Driver-side job tests: server calls, orders made by the customer, the database, the screens. */
public abstract class DriverJobTest extends JobTest {

    /** Listeners and values left in the in-process database by one test must not reach the next. */
    @Before
    @After
    public void clearDatabase() throws Exception {
        for (String name : new String[]{"root", "listeners"}) {
            Field f = FirebaseDatabase.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(FirebaseDatabase.getInstance());
            if (v instanceof Map) ((Map<?, ?>) v).clear(); else ((List<?>) v).clear();
        }
    }

    JsonObject call(String endpoint, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A customer's new cash order from Manama to Muharraq with one image; returns its id. */
    String newOrder() {
        String pickup = address("1"), destination = address("2");
        String id = call("add-order.php", "{client_id:'1',pickup_id:'" + pickup + "',destination_id:'" + destination
                + "',payment_method:'1',instructions:'Two boxes',images:['AAEC']}").get("order_id").getAsString();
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

    /** Runs the main looper until every request of the app has had its reply handled. */
    static void settle() {
        okhttp3.Dispatcher d = ((OkHttpClient) Config.getClient().callFactory()).dispatcher();
        waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest value at driver_locations/<id>/<key>, as a listener on that path reads it. */
    static AtomicReference<Object> watch(String key) {
        AtomicReference<Object> seen = new AtomicReference<>();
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

    /** The class of the next activity that the screen starts (permission requests aside). */
    static String started(Activity activity) {
        AtomicReference<String> name = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) name.set(next.getComponent().getClassName());
            return name.get() != null;
        });
        return name.get();
    }

    static Fragment shown(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void tapRow(RecyclerView recycler, int position, int childId) {
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        (childId == 0 ? row : row.findViewById(childId)).performClick();
    }

    /** Taps yes (or no) in the confirmation popup that the screen shows last. */
    static void answer(boolean yes) {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(yes ? R.id.yes : R.id.no).performClick();
    }
}
