/*
 * Shared base for the job tests. JUnit hooks give each test its own backend server and an empty
 * in-process Firebase database, and static helpers drive the app as a user or the other side's app
 * would. Screens are reached through logIn, start and started. waitFor, settle and shown advance
 * the main looper, so replies posted from OkHttp threads are handled. call, markers and point read
 * state for assertions. The helpers are static so other test classes can use them, yet call reads
 * Config.BASE_URL, which startServer sets, so they work only inside a running test.
 */
package com.velleren.user.mandobak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleren.user.mandobak.activities.Login_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stub.backend.BackendServer;
import stub.maps.StandInMap;

/**
 * Base of the job tests: each test gets a fresh backend stand-in on a free local port, and the
 * app's Config points at it. Replies arrive on OkHttp's threads and are posted to the main
 * looper, so waitFor runs that looper until the screen shows what the test waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /**
     * Replaced before each test and stopped after it.
     */
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        // Config.BASE_URL is static, so both the app's requests and call go to this test's server.
        Config.BASE_URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Empties the in-process Firebase database, values and listeners, so no test reaches the next. */
    @Before
    @After
    public void clearDatabase() throws Exception {
        // Reflection reaches the private root and listeners fields; a Map is cleared as a map,
        // anything else must be a List or the cast fails.
        for (String name : new String[]{"root", "listeners"}) {
            Field f = FirebaseDatabase.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(FirebaseDatabase.getInstance());
            if (v instanceof Map) ((Map<?, ?>) v).clear(); else ((List<?>) v).clear();
        }
    }

    /**
     * Logs in through Login_Activity as a user taps it, with the seed account of the role, and
     * returns the screen that the login opens (MainActivity or DriverMainActivity), started.
     */
    public static Activity logIn(boolean driver) {
        Login_Activity login = Robolectric.setupActivity(Login_Activity.class);
        ((EditText) login.findViewById(R.id.phone)).setText(driver ? "0500000002" : "0500000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        if (driver) {
            login.findViewById(R.id.driver).performClick();
        }
        login.findViewById(R.id.login).performClick();
        // started waits for the intent the login fires, and start builds the activity it names.
        return start(started(login));
    }

    /** Starts the activity that an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            // The class comes from the intent's component name, and setup runs the full lifecycle
            // up to resumed; an intent with no component throws NullPointerException here.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because replies come from real
        // threads; the 20 ms sleep gives them time to post.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes before the check, so work already posted is handled even when the
            // condition is met at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("the screen did not get there in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A GET (json null) or JSON POST to the backend stand-in, as the other side's app calls it; the parsed reply. */
    public static JsonObject call(String endpoint, String json) {
        try {
            // Config.BASE_URL is used rather than server.url(), so this static helper needs no
            // test instance.
            HttpURLConnection c = (HttpURLConnection) new URL(Config.BASE_URL + endpoint).openConnection();
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // An HTTP error status makes getInputStream throw, which becomes an AssertionError
            // below; the reply must be a JSON object.
            try (InputStream in = c.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, a second on for postDelayed, until every request of the app has had its reply handled. */
    public static void settle() {
        // The dispatcher is reached through the client's call factory, which must be an
        // OkHttpClient, or the cast fails.
        Dispatcher d = ((OkHttpClient) Config.getClient().callFactory()).dispatcher();
        // A handled reply can start another request, and so can a postDelayed task that the
        // one-second idle runs; the loop repeats until no call is running or queued after that
        // idle as well.
        do {
            waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (d.runningCallsCount() + d.queuedCallsCount() > 0);
    }

    /** The fragment in R.id.container, once the main looper has run. */
    public static Fragment shown(Activity activity) {
        // Idling first lets pending fragment transactions commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Row i of a list, laid out on a 1000 x 2000 screen. */
    public static View row(RecyclerView list, int i) {
        // The list needs a size and a layout before it makes view holders; without them the lookup
        // below returns null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The view with this id in the popup window shown last. */
    public static <T extends View> T popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The next activity that the screen starts, once it has (pickers and permission requests, with no component, aside). */
    public static Intent started(Activity activity) {
        // The AtomicReference carries the intent out of the lambda. Each poll takes one started
        // intent, and those with no component are dropped, so only an intent that names an
        // activity ends the wait.
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && i.getComponent() != null) next.set(i);
            return next.get() != null;
        });
        return next.get();
    }

    /** Where the map's markers with this icon (a drawable id, or null for the default one) stand. */
    public static List<LatLng> markers(StandInMap map, Integer icon) {
        List<LatLng> at = new ArrayList<>();
        for (StandInMap.MarkerStandIn marker : map.markers()) {
            // Objects.equals lets a null icon match markers that have no icon.
            if (Objects.equals(icon, marker.icon())) {
                at.add(marker.position());
            }
        }
        return at;
    }

    /** The first point of an order's "pickup_info" or "destinati_info", as the server holds it. */
    public static LatLng point(JsonObject order, String address) {
        JsonObject at = order.getAsJsonArray(address).get(0).getAsJsonObject();
        // The longitude is read from the key "lang".
        return new LatLng(at.get("lat").getAsDouble(), at.get("lang").getAsDouble());
    }
}
