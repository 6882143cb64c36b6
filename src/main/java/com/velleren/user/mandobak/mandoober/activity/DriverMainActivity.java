/*
 * Hosts the driver's main screen. It applies the saved language to the app's resources before
 * inflating the layout, then sets up a toolbar with a back button and four bottom icons, each of
 * which replaces the single container with a new fragment. The launching intent's "type" extra
 * chooses the opening fragments. Every fragment swap goes through the same FragmentManager and
 * adds a back-stack entry, and both the toolbar back button and the back key read the support
 * back-stack count to choose between leaving and popping. At start it also uploads the device
 * token on a background thread when a connection exists, and sets the driver's status to "1" in
 * Firebase Realtime Database.
 */
package com.velleren.user.mandobak.mandoober.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.FirebaseIDService;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.fragments.Complains_Detaills;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.fragments.Chat;
import com.velleren.user.mandobak.mandoober.fragments.DriverMore;
import com.velleren.user.mandobak.mandoober.fragments.Home;
import com.velleren.user.mandobak.mandoober.fragments.My_Orders;
import com.velleren.user.mandobak.mandoober.fragments.Notifications;
import com.velleren.user.mandobak.mandoober.pojos.Login_response;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriverMainActivity extends AppCompatActivity {

    Toolbar mToolbar;
    FragmentManager fragmentManager;
    /**
     * Language code from SharedPrefManager: "ar" selects Arabic and any other value selects
     * English resources. It is also sent to the server along with the device token.
     */
    String lang;
    PopupWindow popupWindow;
    ImageView home, notification, messages;
    RelativeLayout icon1, icon2, icon3, icon4;
    TextView title;
    Typeface typeface;
    ConnectionDetection connectionDetection;
    ImageView menu, back;
    /**
     * Last back-stack count read from the support FragmentManager; the back button refreshes it on
     * each click.
     */
    int fragments;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 21 these flags let the content draw behind the status bar, so the layout has to
        // leave room for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //lay out behind the status bar

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        }

        // getLang must return non-null, because equals is called on the result here and again in
        // init.
        lang = SharedPrefManager.getInstance(this).getLang();
        if (lang.equals("ar")) {
            Locale locale = new Locale("ar");
            Resources resources = this.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            // This changes the shared Resources configuration before setContentView, so the
            // inflated layout and later getString calls use this locale; it has to stay ahead of
            // setContentView.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            configuration.setLayoutDirection(new Locale("ar"));
        } else {
            Locale locale = new Locale("en");
            Resources resources = this.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            configuration.setLayoutDirection(new Locale("en"));
        }

        setContentView(R.layout.activity_main_driver);


        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The title is searched from the toolbar's root view rather than inside the toolbar only.
        title = mToolbar.getRootView().findViewById(R.id.toolbar_title1);

        // init finds menu and back through mToolbar's root view, so it has to run after
        // setSupportActionBar. It also has to run before back, the icons and connectionDetection
        // are used below, and it loads the title's typeface.
        init();
        title.setTypeface(typeface);
        // This is read before this method's own transactions, which commit() schedules
        // asynchronously. On a fresh start the count is 0, so back starts hidden; after recreation
        // the restored stack count decides.
        fragments = getSupportFragmentManager().getBackStackEntryCount();
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }


        // Both location permissions are requested together, with request code 1, only when neither
        // is granted already.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is re-read on each click. With exactly one entry, the root screen, the
                // activity finishes directly, without the exit dialog that the back key shows.
                fragments = getSupportFragmentManager().getBackStackEntryCount();
                if (fragments == 1) {

                    finish();
                    return;

                } else {
                    if (getFragmentManager().getBackStackEntryCount() > 1) {
                        getFragmentManager().popBackStack();

                    } else {
                        DriverMainActivity.super.onBackPressed();
                    }
                }


            }
        });
        // The token refresh and upload run off the main thread, and only when ConnectionDetection
        // reports a connection; otherwise nothing is sent at startup.
        if (connectionDetection.isConnected()) {
            Runnable myRunnable = new Runnable() {

                public void run() {
                    new FirebaseIDService().onTokenRefresh();
                    send_token();
                }
            };
            Thread thread = new Thread(myRunnable);
            thread.start();
        }

        // The "type" extra picks the opening screen. A missing extra or an unrecognised value
        // shows Home with the app name as title.
        if (getIntent().getStringExtra("type") != null) {


            // "New Order" and "order" both open My_Orders alone.
            if (getIntent().getStringExtra("type").equals("New Order")) {
                My_Orders home = new My_Orders();
                title.setText(getString(R.string.my_orders));

                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();


            } else if (getIntent().getStringExtra("type").equals("chat")) {
                // My_Orders and then Chat are committed as two entries, so backing out of the chat
                // returns to the orders list. The title ends as order_details because the second
                // setText wins.
                My_Orders home = new My_Orders();
                title.setText(getString(R.string.my_orders));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();
                Chat chat = Chat.newInstance(getIntent().getStringExtra("client_id"), getIntent().getStringExtra("order_id"));
                title.setText(getString(R.string.order_details));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, chat)
                        .addToBackStack("xyz")
                        .commit();
            } else if (getIntent().getStringExtra("type").equals("complaint")) {
                // Same two-step pattern: Home goes underneath and the complaint details for
                // complaint_id go on top, so back returns to Home.
                Home home = new Home();
                title.setText(getString(R.string.myOrders));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();
                Complains_Detaills complains_detaills = Complains_Detaills.newInstance(getIntent().getStringExtra("complaint_id"));
                title.setText(getString(R.string.order_details));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, complains_detaills)
                        .addToBackStack("xyz")
                        .commit();
            } else if (getIntent().getStringExtra("type").equals("order")) {
                My_Orders home = new My_Orders();
                title.setText(getString(R.string.my_orders));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();
            } else if (getIntent().getStringExtra("type").equals("message")) {
                // A "message" type opens Home, the same screen as the default case.
                Home home = new Home();
                title.setText(getString(R.string.app_name));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();
            } else {
                Home home = new Home();
                title.setText(getString(R.string.app_name));
                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();
            }
        } else {
            Home home = new Home();
            title.setText(getString(R.string.app_name));
            fragmentManager.beginTransaction()
                    .replace(R.id.container, home)
                    .addToBackStack("xyz")
                    .commit();
        }
        menu.setVisibility(View.GONE);

        // Each bottom icon replaces the container with a fresh fragment instance and pushes an
        // entry, so repeated taps grow the back stack. The toolbar title is not changed by these
        // clicks.
        icon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home home = new Home();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, home)
                        .addToBackStack("xyz")
                        .commit();
            }
        });
        icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Notifications fragment = new Notifications();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("xyz")
                        .commit();

            }
        });
        icon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                My_Orders fragment = new My_Orders();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("xyz")
                        .commit();

            }
        });
        icon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverMore fragment = new DriverMore();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("xyz")
                        .commit();

            }
        });

        // Runs on every onCreate, including recreation after a configuration change.
        updateStatus();
    }

    /**
     * Needs mToolbar and lang set before it runs. Fonts load from assets only for "en" or "ar";
     * for any other lang, typeface stays null and back is not rotated.
     */
    private void init() {
        home = findViewById(R.id.home_icon);
        notification = findViewById(R.id.notification_icon);
        messages = findViewById(R.id.message_icon);
        menu = mToolbar.getRootView().findViewById(R.id.menu);
        back = mToolbar.getRootView().findViewById(R.id.back);
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(getAssets(),"fonts/amaranth.regular.ttf");
            // The back icon is rotated 180 degrees only in English; in Arabic it keeps the
            // drawable's own direction.
            back.setRotation(180);
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(getAssets(),"fonts/ArbFONTS-beIN Black.ttf");
        }
        fragmentManager = getSupportFragmentManager();
        connectionDetection = new ConnectionDetection(getApplicationContext());
        icon1 = findViewById(R.id.icon1);
        icon2 = findViewById(R.id.icon2);
        icon3 = findViewById(R.id.icon3);
        icon4 = findViewById(R.id.icon4);
    }

    /**
     * With a single back-stack entry, the root screen, the back key asks for confirmation before
     * finishing, and Cancel only dismisses the dialog. Deeper stacks go to the else branch.
     */
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

            AlertDialog.Builder builder;
            // The themed dialog is used from API 21 on; older versions get the default AlertDialog
            // theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, R.style.MyAlertDialogLanguages);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setMessage(getResources().getString(R.string.exit))
                    .setPositiveButton(getResources().getString(R.string.exit_), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();

        } else {
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                getFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }

        }
    }


    /**
     * Posts the stored device token together with the driver id, platform "android" and the
     * current lang. enqueue makes Retrofit run the request asynchronously. A logged-in user must
     * be stored, since getUser().getId() is read here.
     */
    private void send_token() {
        Api_Service service = Config.getClient().create(Api_Service.class);
        String token = SharedPrefManager.getInstance(getApplicationContext()).get_token();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mandoob_id", SharedPrefManager.getInstance(getApplicationContext()).getUser().getId());
        jsonObject.addProperty("type", "android");
        jsonObject.addProperty("lang", lang);
        jsonObject.addProperty("device_token", token);


        Call<Login_response> call = service.send_Token(jsonObject);
        call.enqueue(new Callback<Login_response>() {
            // The response is not inspected, so success and server error replies are handled the
            // same way.
            @Override
            public void onResponse(Call<Login_response> call, Response<Login_response> response) {
            }

            @Override
            public void onFailure(Call<Login_response> call, Throwable t) {

                // A network or conversion failure shows the throwable's message as a short toast.
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Writes status "1" for this driver; for id 7 the key is driver_locations/7/status.
     * updateChildren with a slash path changes only that child and leaves the rest of the driver's
     * node as it is. The write is built on a separate thread.
     */
    void updateStatus() {
        Runnable myRunnable = new Runnable() {

            public void run() {
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                String id = SharedPrefManager.getInstance(getApplicationContext()).getUser().getId();
                Map<String, Object> updates = new HashMap();
                updates.put("driver_locations/" + id + "/status", "1");

                databaseReference.updateChildren(updates);
            }
        };
        Thread thread = new Thread(myRunnable);
        thread.start();

    }
}
