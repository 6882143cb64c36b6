/*
 * Covers paying for orders and topping up the wallet. Card payment goes through Payment or
 * Payment2, which load a gateway checkout page in a WebView, and saved addresses are chosen
 * through My_address. Further tests cover how the payment screen handles repeated and late picks,
 * and how it hides methods the backend flags off. payAtGateway stands in for the user at the
 * gateway: it fetches the checkout page, finds the return link and hands it to the WebView's
 * client, first before and then after server.markPaid. Addresses are seeded with call before logIn
 * so that My_address lists them.
 */
package com.velleren.user.mandobak;

import static com.velleren.user.mandobak.NewOrderTest.click;
import static com.velleren.user.mandobak.NewOrderTest.text;
import static com.velleren.user.mandobak.NewOrderTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleren.user.mandobak.activities.MainActivity;
import com.velleren.user.mandobak.activities.Payment;
import com.velleren.user.mandobak.activities.Payment2;
import com.velleren.user.mandobak.fragments.Complete_Order;
import com.velleren.user.mandobak.fragments.ConfirmOrderFragment;
import com.velleren.user.mandobak.fragments.MoreFragment;
import com.velleren.user.mandobak.fragments.My_address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer;

public class PaymentTest extends JobTest {

    /**
     * The Robolectric WebView only records the URL it was given, so the page is fetched by hand.
     * The regex takes the first href holding session_id, with the link as group 1 and the id as
     * group 2; for href="pay?session_id=abc" that is the whole link and abc.
     */
    void payAtGateway(Activity payment) throws IOException {
        WebView web = payment.findViewById(R.id.webView);
        String checkout = shadowOf(web).getLastLoadedUrl();
        String page = new String(new URL(checkout).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher pay = Pattern.compile("href=\"([^\"]*session_id=(\\w+))\"").matcher(page);
        assertTrue(page, pay.find());
        // Resolved against the checkout URL so that a relative link becomes absolute.
        String back = new URL(new URL(checkout), pay.group(1)).toString();
        // The same link is offered before and after marking the session paid. The outcome must
        // therefore depend on the server's state, not on the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        settle();
        assertEquals("The payment was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
        server.markPaid(pay.group(2));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        settle();
        assertEquals("The payment was completed", ShadowToast.getTextOfLatestToast());
        assertTrue(payment.isFinishing());
    }

    /**
     * Answering no leads to the saved list. For a position above 0, row 0 is checked first and
     * then the target, so the assertion shows that checking a row unchecks the one before. For
     * position 0, a single click checks row 0, so rows start unchecked.
     */
    static void chooseSaved(AppCompatActivity main, int rel, int position) {
        click(v(main, rel));
        click(popup(R.id.no));
        assertTrue(shown(main) instanceof My_address);
        RecyclerView list = v(main, R.id.recycler);
        if (position > 0) click(row(list, 0).findViewById(R.id.check));
        click(row(list, position).findViewById(R.id.check));
        assertEquals(position == 0, ((CheckBox) row(list, 0).findViewById(R.id.check)).isChecked());
        click(v(main, R.id.continu));
    }

    /** From home through a new order with the first saved place as pickup and the given one as destination, to PaymentFragment. */
    static void toPayment(AppCompatActivity main, int destination) {
        click(v(main, R.id.new_order));
        ((EditText) v(main, R.id.name)).setText("Documents");
        chooseSaved(main, R.id.pick_rel, 0);
        chooseSaved(main, R.id.dest_rel, destination);
        click(v(main, R.id.continu));
    }

    // An order between two saved addresses chosen through Get_Location (the pickup chosen twice), paid by card (Payment) only once the gateway session is paid.
    @Test
    public void cardOrderFromSavedAddressesIsPaidOnlyAfterGateway() throws IOException {
        // Seeds two places: region 1 with block and road, and region 2 with block only. The text
        // lines show them as Manama and Muharraq, and the missing road leaves "Muharraq,7".
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"1\",\"block\":\"5\",\"road\":\"12\",\"type\":\"1\"}");
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"2\",\"block\":\"7\",\"type\":\"2\"}");
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        click(v(main, R.id.new_order));
        ((EditText) v(main, R.id.name)).setText("Documents");
        chooseSaved(main, R.id.pick_rel, 1);
        // The pickup is chosen twice. The second choice must replace the first, as the Manama line
        // shows.
        chooseSaved(main, R.id.pick_rel, 0);
        chooseSaved(main, R.id.dest_rel, 1);
        assertEquals("Manama,5,12", text(main, R.id.txt3));
        assertEquals("Muharraq,7", text(main, R.id.txt31));
        click(v(main, R.id.continu));
        click(v(main, R.id.radio_debit));
        // Choosing debit goes on to the confirm screen, where the payment label shows the benefit
        // string.
        assertEquals(main.getString(R.string.benefit), text(main, R.id.payment));
        click(v(main, R.id.confirm));

        // Confirming starts Payment with the order id and type "1" in extras. start runs that
        // intent.
        Intent intent = started(main);
        assertEquals(Payment.class.getName(), intent.getComponent().getClassName());
        String id = intent.getStringExtra("order_id");
        assertEquals("1", intent.getStringExtra("type"));
        payAtGateway(start(intent));
        // The order counts as paid on the server only after the gateway session was marked paid.
        assertEquals("1", call("get-order-detials.php?lang=en&order_id=" + id, null)
                .getAsJsonArray("order").get(0).getAsJsonObject().get("paid").getAsString());
    }

    // Of two quick picks only the last opens the confirm screen; a pick opens none once the user went back, and waits while the app is left.
    @Test
    public void onlyTheLastPickOfAShownPaymentScreenOpensTheConfirmScreen() {
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"1\",\"block\":\"5\",\"type\":\"1\"}");
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"2\",\"block\":\"7\",\"type\":\"2\"}");
        logIn(false);
        // A MainActivity is built here, not the one logIn returns, so the test holds a controller
        // to pause, stop and resume it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppCompatActivity main = controller.get();
        settle();
        toPayment(main, 1);
        // The count is kept so the check below proves that two picks added only one screen.
        int screens = main.getSupportFragmentManager().getBackStackEntryCount();
        // No settle after this click, so the cash pick is still pending when debit is clicked.
        // Only debit's confirm screen may open.
        v(main, R.id.radio_cash).performClick();
        click(v(main, R.id.radio_debit));
        assertEquals(screens + 1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(main.getString(R.string.benefit), text(main, R.id.payment));

        main.onBackPressed();
        settle();
        // A pick followed at once by Back must open nothing, so the second Back lands on
        // Complete_Order.
        v(main, R.id.radio_cash).performClick();
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof Complete_Order);

        click(v(main, R.id.continu));
        v(main, R.id.radio_cash).performClick();
        // The pick is made just before the activity is paused and stopped. It must wait, and the
        // confirm screen appears after start and resume.
        controller.pause().saveInstanceState(new Bundle()).stop();
        settle();
        controller.start().resume();
        assertTrue(shown(main) instanceof ConfirmOrderFragment);
    }

    // Payment methods whose display flag is "0" are not offered, on PaymentFragment nor in the wallet dialog.
    @Test
    public void methodsFollowTheirDisplayFlags() throws IOException {
        // Copies the backend's seed with display "0" on methods 4 and 2, which the checks below
        // show as wallet and debit. The server is restarted with that file through the
        // mandobak.seed property.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("payment_methods").getAsJsonObject("4").addProperty("display", "0");
        seed.getAsJsonObject("payment_methods").getAsJsonObject("2").addProperty("display", "0");
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("mandobak.seed", file.getPath());
        try {
            server = BackendServer.start(0);
        } finally {
            // Cleared in finally so that any later server start reads the default seed even if
            // this start throws.
            System.clearProperty("mandobak.seed");
        }
        // The restarted server has its own URL, so the app is pointed at it before any call.
        Config.BASE_URL = server.url();
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"1\",\"block\":\"5\",\"type\":\"1\"}");
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        toPayment(main, 0);
        assertEquals(View.GONE, v(main, R.id.wallet).getVisibility());
        assertEquals(View.GONE, v(main, R.id.debit).getVisibility());
        assertEquals(View.VISIBLE, v(main, R.id.credit).getVisibility());
        assertEquals(View.VISIBLE, v(main, R.id.cash).getVisibility());

        // icon4 belongs to the activity's bar, not to the shown fragment, so it is found on main.
        click(main.findViewById(R.id.icon4));
        click(v(main, R.id.add_amount));
        Dialog wallet = ShadowDialog.getLatestDialog();
        // The wallet dialog offers no wallet option, so debit is the only flagged method it can
        // hide.
        assertEquals(View.GONE, wallet.findViewById(R.id.debit).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.credit).getVisibility());
    }

    // A wallet top-up from MoreFragment refuses an empty amount and raises the balance only once Payment2's session is paid.
    @Test
    public void walletTopUpRefusesEmptyAmountAndRaisesBalanceWhenPaid() throws IOException {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        click(main.findViewById(R.id.icon4));
        assertTrue(shown(main) instanceof MoreFragment);
        assertEquals("0.000 BHD", text(main, R.id.amount));
        click(v(main, R.id.add_amount));
        Dialog wallet = ShadowDialog.getLatestDialog();
        click(wallet.findViewById(R.id.credit));
        // An empty amount gets a toast and starts no activity.
        assertEquals(main.getString(R.string.add_wallet_amount), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) wallet.findViewById(R.id.amount)).setText("5");
        click(wallet.findViewById(R.id.credit));
        Intent intent = started(main);
        assertEquals(Payment2.class.getName(), intent.getComponent().getClassName());
        payAtGateway(start(intent));
        // Going back to the More tab reloads the balance: a top-up of 5 is shown with three
        // decimals as "5.000 BHD".
        click(main.findViewById(R.id.icon4));
        assertEquals("5.000 BHD", text(main, R.id.amount));
    }
}
