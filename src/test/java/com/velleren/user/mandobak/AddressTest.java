/*
 * Robolectric tests of the customer's address screens: the home pickup screen, the saved address
 * list, region search in Add_Address, and the return of these screens after the activity is
 * re-created. Each test logs in with JobTest's logIn, calls settle after navigation and checks the
 * fragment that shown reports. Places are added through call on the server's php endpoints before
 * a screen is opened. v and click come from NewOrderTest.
 */
package com.velleren.user.mandobak;

import static com.velleren.user.mandobak.NewOrderTest.click;
import static com.velleren.user.mandobak.NewOrderTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.activities.MainActivity;
import com.velleren.user.mandobak.fragments.AddPickUpAddress;
import com.velleren.user.mandobak.fragments.Add_Address;
import com.velleren.user.mandobak.fragments.Complete_Order;
import com.velleren.user.mandobak.fragments.My_address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

public class AddressTest extends JobTest {

    // Home AddPickUpAddress shows five dots, the second active; its buttons open Complete_Order and the saved addresses.
    @Test
    public void homeShowsFiveDotsAndOpensOrderAndSavedAddresses() {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        assertTrue(shown(main) instanceof AddPickUpAddress);
        LinearLayout dots = v(main, R.id.dotslayout);
        assertEquals(5, dots.getChildCount());
        for (int i = 0; i < 5; i++) {
            // Only index 1 should come from dot_shape. For i = 0, 2, 3 and 4 the image must come
            // from inactive_dots, checked through the resource the drawable was created from.
            assertEquals(i == 1 ? R.drawable.dot_shape : R.drawable.inactive_dots,
                    shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        click(v(main, R.id.new_order));
        assertTrue(shown(main) instanceof Complete_Order);
        // popBackStack is asynchronous, so settle runs before the home screen's saved button is
        // clicked.
        main.getSupportFragmentManager().popBackStack();
        settle();
        click(v(main, R.id.saved));
        assertTrue(shown(main) instanceof My_address);
        // Opened from home, My_address hides continu. The recreation test reaches it from
        // Complete_Order and clicks continu there.
        assertEquals(View.GONE, v(main, R.id.continu).getVisibility());
    }

    // My_address from More shows its empty state, then lists the saved places.
    @Test
    public void myAddressFromMoreListsSavedPlaces() throws IOException {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        click(main.findViewById(R.id.icon4));
        click(v(main, R.id.address_rel));
        assertTrue(shown(main) instanceof My_address);
        assertEquals(View.VISIBLE, v(main, R.id.message).getVisibility());

        // A place added after the screen opened appears only once My_address is opened again,
        // which is why the test goes back and reopens it.
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"3\",\"block\":\"9\",\"building\":\"4\",\"type\":\"1\"}");
        main.getSupportFragmentManager().popBackStack();
        settle();
        click(v(main, R.id.address_rel));
        // With rows present the message is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, v(main, R.id.message).getVisibility());
        View place = row(v(main, R.id.recycler), 0);
        // The place added with region 3, block 9 and building 4 is shown as "Riffa,9,4".
        assertEquals("Riffa,9,4", ((TextView) place.findViewById(R.id.address)).getText().toString());
        assertEquals(View.GONE, place.findViewById(R.id.check).getVisibility());
    }

    // Add_Address's region search ignores case: "Rif", "rif" and "ISA" each list their one region, and a tap picks it.
    @Test
    public void regionSearchIgnoresCase() {
        AppCompatActivity main = (AppCompatActivity) logIn(false);
        settle();
        click(v(main, R.id.new_order));
        click(v(main, R.id.pick_rel));
        click(popup(R.id.yes));
        click(v(main, R.id.confirm));
        EditText region = v(main, R.id.region);
        // Each pair holds the typed text and the one region expected. Picking the row writes the
        // full name into the field and hides the list.
        for (String[] typedAndFound : new String[][]{{"Rif", "Riffa"}, {"rif", "Riffa"}, {"ISA", "Isa Town"}}) {
            region.setText(typedAndFound[0]);
            RecyclerView list = v(main, R.id.region_recycler);
            assertEquals(1, list.getAdapter().getItemCount());
            click(row(list, 0));
            assertEquals(typedAndFound[1], region.getText().toString());
            assertEquals(View.GONE, list.getVisibility());
        }
    }

    // My_address and Add_Address come back when the system re-creates the activity; their choice then only closes them.
    @Test
    public void addressScreensComeBackAfterRecreation() {
        // The place is added before login so that My_address has a row to check after recreation.
        call("add-client-destination-pickUp.php", "{\"client_id\":\"1\",\"region\":\"1\",\"block\":\"5\",\"type\":\"1\"}");
        logIn(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        click(v(controller.get(), R.id.new_order));
        click(v(controller.get(), R.id.pick_rel));
        // Choosing no here leads to My_address. In the second half, yes followed by confirm leads
        // to Add_Address.
        click(popup(R.id.no));
        // recreate rebuilds the activity from its saved state, so the fragment must come back from
        // the restored back stack.
        AppCompatActivity main = controller.recreate().get();
        settle();
        assertTrue(shown(main) instanceof My_address);
        click(row(v(main, R.id.recycler), 0).findViewById(R.id.check));
        click(v(main, R.id.continu));
        assertTrue(shown(main) instanceof Complete_Order);

        click(v(main, R.id.pick_rel));
        click(popup(R.id.yes));
        click(v(main, R.id.confirm));
        main = controller.recreate().get();
        settle();
        assertTrue(shown(main) instanceof Add_Address);
        ((EditText) v(main, R.id.block)).setText("8");
        ((EditText) v(main, R.id.road)).setText("2");
        ((EditText) v(main, R.id.region)).setText("Isa");
        click(row(v(main, R.id.region_recycler), 0));
        click(v(main, R.id.confirm));
        assertTrue(shown(main) instanceof Complete_Order);
        // Two places are expected: the one added at the start and the one just confirmed in the
        // re-created Add_Address.
        assertEquals(2, call("get-client-places.php?client_id=1&lang=en", null).getAsJsonArray("places").size());
    }
}
