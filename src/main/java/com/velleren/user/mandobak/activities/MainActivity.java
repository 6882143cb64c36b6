/*
 * Hosts the customer's screens as fragments in one container and sends the device token to the
 * server on start. onCreate applies the stored language and wires the toolbar and bottom icons. It
 * also starts a worker thread that fetches the token and then posts it, and on a fresh start picks
 * the first fragment from the "type" extra. Every fragment shown goes through show(), which
 * records it on the back stack, and onBackPressed uses that stack's depth to decide whether to ask
 * before closing.
 */
package com.velleren.user.mandobak.activities;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.FirebaseIDService;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Login_response;
import com.velleren.user.mandobak.fragments.AddPickUpAddress;
import com.velleren.user.mandobak.fragments.Chat;
import com.velleren.user.mandobak.fragments.Complains_Detaills;
import com.velleren.user.mandobak.fragments.MoreFragment;
import com.velleren.user.mandobak.fragments.My_Orders;
import com.velleren.user.mandobak.fragments.Notifications;
import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen for the customer, the counterpart of DriverMainActivity. Fragments are swapped
 * inside R.id.container; the four bottom icons open AddPickUpAddress, Notifications, My_Orders
 * and MoreFragment. The "type" extra of a tapped push picks the first screen.
 */
public class MainActivity extends AppCompatActivity {

    Toolbar mToolbar;
    FragmentManager fragmentManager;
    String lang;
    RelativeLayout icon1, icon2, icon3, icon4;
    TextView title;
    Typeface typeface;
    ConnectionDetection connectionDetection;
    ImageView menu, back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout inflates in the stored language; anything
        // but "ar" is English.
        lang = SharedPrefManager.getInstance(this).getLang();
        if (lang.equals("ar")) {
            Locale locale = new Locale("ar");
            Resources resources = this.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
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

        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        title = mToolbar.getRootView().findViewById(R.id.toolbar_title1);
        // init must run before the next lines, which use the typeface and the menu and back views
        // it sets.
        init();
        title.setTypeface(typeface);
        // The menu icon is hidden on this screen; back goes through onBackPressed below, so it
        // also asks before leaving at the first screen.
        menu.setVisibility(View.GONE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without a connection, no token is fetched or sent during this onCreate.
        if (connectionDetection.isConnected()) {
            Runnable myRunnable = new Runnable() {

                public void run() {
                    // onTokenRefresh blocks until the token arrives, so it runs off the main
                    // thread. send_Token follows it on the same thread, so the request reads the
                    // freshly stored token. The reply comes back on the main thread through the
                    // client's callback executor.
                    new FirebaseIDService().onTokenRefresh();
                    send_Token();
                }
            };
            Thread thread = new Thread(myRunnable);
            thread.start();
        }

        // A recreated activity (e.g. after a language change) gets its fragments back from the
        // saved state, so the first screen is only added on a fresh start.
        if (savedInstanceState == null) {
            first_screen();
        }

        icon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new AddPickUpAddress());
            }
        });
        icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new Notifications());
            }
        });
        icon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new My_Orders());
            }
        });
        icon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new MoreFragment());
            }
        });
    }

    private void first_screen() {
        // The extra is null on a normal launch, which falls to the last branch.
        String type = getIntent().getStringExtra("type");
        if (type != null && (type.equals("New Order") || type.equals("order"))) {
            // Both "New Order" and "order" open the orders list.
            show(new My_Orders());
        } else if (type != null && type.equals("chat")) {
            // The list is shown first so back from the chat returns to it; the stack then holds
            // two entries.
            show(new My_Orders());
            // client_id and order_id come from the push extras and are passed on as given, null
            // included.
            show(Chat.newInstance(getIntent().getStringExtra("client_id"), getIntent().getStringExtra("order_id")));
        } else if (type != null && type.equals("complaint")) {
            // As with chat, the default screen sits under the complaint details, so back returns
            // to it.
            show(new AddPickUpAddress());
            show(Complains_Detaills.newInstance(getIntent().getStringExtra("complaint_id")));
        } else {
            show(new AddPickUpAddress());
        }
    }

    private void init() {
        menu = mToolbar.getRootView().findViewById(R.id.menu);
        back = mToolbar.getRootView().findViewById(R.id.back);
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/amaranth.regular.ttf");
            // Only English rotates the back icon by half a turn.
            back.setRotation(180);
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        fragmentManager = getSupportFragmentManager();
        connectionDetection = new ConnectionDetection(getApplicationContext());
        icon1 = findViewById(R.id.icon1);
        icon2 = findViewById(R.id.icon2);
        icon3 = findViewById(R.id.icon3);
        icon4 = findViewById(R.id.icon4);
    }

    private void show(Fragment fragment) {
        // Every fragment goes on the back stack under the same name, so each tap adds one entry:
        // after the first screen, tapping two icons makes the count 3.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack("xyz")
                .commit();
    }

    /**
     * At a count of 1 only the first screen is on the stack, so the user is asked before leaving.
     */
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // The cancel button has no listener, so it only closes the dialog and the stack stays
            // as it was.
            new AlertDialog.Builder(this, R.style.MyAlertDialogLanguages)
                    .setMessage(getResources().getString(R.string.exit))
                    .setPositiveButton(getResources().getString(R.string.exit_), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .show();
        } else {
            // With more entries, the default handling pops the top fragment and shows the one
            // under it.
            super.onBackPressed();
        }
    }

    /**
     * Sends the device token stored by FirebaseIDService, keyed by the logged-in client's id.
     */
    private void send_Token() {
        // Runs on the worker thread started in onCreate; enqueue hands the request to Retrofit, so
        // that thread's work ends right after.
        Api_Service service = Config.getClient().create(Api_Service.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("client_id", SharedPrefManager.getInstance(getApplicationContext()).getUser().getId());
        jsonObject.addProperty("type", "android");
        jsonObject.addProperty("lang", lang);
        // Empty when FirebaseIDService could not store a token; the request is still sent.
        jsonObject.addProperty("device_token", SharedPrefManager.getInstance(getApplicationContext()).get_token());
        Call<Login_response> call = service.send_Token(jsonObject);
        call.enqueue(new Callback<Login_response>() {
            // Any reply, success or not, is ignored; only a transport failure shows the network
            // error.
            @Override
            public void onResponse(Call<Login_response> call, Response<Login_response> response) {
            }

            @Override
            public void onFailure(Call<Login_response> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
