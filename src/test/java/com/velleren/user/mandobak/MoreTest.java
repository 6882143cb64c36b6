/*
 * Tests the More tab and the screens it links to, all reached from MainActivity after logIn.
 * Navigation reuses ClientOrdersTest's open, list, text, order and confirm helpers. tap clicks a
 * link on whatever fragment shown reports, then polls until a fragment of the wanted class is
 * shown with a view, so each step starts only on a laid-out screen. The values checked are those
 * the backend serves for the seeded client, plus data the tests create through the app or through
 * call.
 */
package com.velleren.user.mandobak;

import static com.velleren.user.mandobak.ClientOrdersTest.list;
import static com.velleren.user.mandobak.ClientOrdersTest.open;
import static com.velleren.user.mandobak.ClientOrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.fragments.ClientSupport;
import com.velleren.user.mandobak.fragments.Complains;
import com.velleren.user.mandobak.fragments.Complains_Detaills;
import com.velleren.user.mandobak.fragments.MoreFragment;
import com.velleren.user.mandobak.fragments.Profile;
import com.velleren.user.mandobak.fragments.SettingsFragment;
import com.velleren.user.mandobak.fragments.WorkMandobk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MoreTest extends JobTest {

    /** Taps a link of the current screen and waits for the screen that it opens. */
    static <T extends Fragment> T tap(Activity main, int link, Class<T> screen) {
        shown(main).getView().findViewById(link).performClick();
        waitFor(() -> screen.isInstance(shown(main)) && shown(main).getView() != null);
        return screen.cast(shown(main));
    }

    /**
     * The cast is unchecked, so field must name an EditText in screen's view, and that view must
     * already exist.
     */
    static void type(Fragment screen, int field, String value) {
        ((EditText) screen.getView().findViewById(field)).setText(value);
    }

    @Test // name, phone, order count, balance; Profile changes the password
    public void moreShowsTheAccountAndProfileChangesThePassword() throws Exception {
        // One order placed before logging in is what makes the count read "1 Orders".
        ClientOrdersTest.order(0);
        Activity main = logIn(false);
        View more = open(main, R.id.icon4, MoreFragment.class).getView();
        // Waits only on the balance, then reads the other fields, which are expected to be filled
        // by then.
        waitFor(() -> text(more, R.id.amount).length() > 0);
        assertEquals("Client One", text(more, R.id.name));
        assertEquals("0500000001", text(more, R.id.email));
        assertEquals("1 Orders", text(more, R.id.order_no));
        assertEquals("0.000 BHD", text(more, R.id.amount));

        Profile profile = tap(main, R.id.image, Profile.class);
        assertEquals("0500000001", text(profile.getView(), R.id.phone));
        type(profile, R.id.password, "654321");
        type(profile, R.id.confirm_password, "654320");
        profile.getView().findViewById(R.id.save).performClick();
        // The mismatch shows up at once: the toast is read straight after the click, with no wait.
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        type(profile, R.id.confirm_password, "654321");
        profile.getView().findViewById(R.id.save).performClick();
        // This toast follows a server reply, so unlike the mismatch it has to be waited for.
        waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // A real login with the new password proves the change reached the server, not just the
        // screen.
        assertEquals(1, call("login.php?phone=0500000001&password=654321", null).get("success").getAsInt());
    }

    @Test // clientSupport and WorkMandobk show the server's contacts and texts
    public void supportAndWorkWithUsShowTheServersTexts() {
        Activity main = logIn(false);
        open(main, R.id.icon4, MoreFragment.class);
        View support = tap(main, R.id.support_rel, ClientSupport.class).getView();
        // The questions and texts arrive from the server after the fragment is shown. All three
        // conditions must hold before anything is asserted.
        waitFor(() -> ((LinearLayout) support.findViewById(R.id.questions)).getChildCount() == 2
                && text(support, R.id.terms).length() > 0 && text(support, R.id.phone).length() > 0);
        assertEquals("+97317000000", text(support, R.id.phone));
        assertTrue(text(support, R.id.about).startsWith("This app delivers"));

        // Back returns to MoreFragment. The next link is tapped only once that fragment has a view
        // again.
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof MoreFragment && shown(main).getView() != null);
        View work = tap(main, R.id.work_rel, WorkMandobk.class).getView();
        waitFor(() -> text(work, R.id.whatsapp).length() > 0);
        assertEquals("support@example.com", text(work, R.id.email));
    }

    @Test // choosing Arabic re-creates the screen in Arabic
    public void settingsSwitchRecreatesTheScreenInArabic() {
        Activity main = logIn(false);
        open(main, R.id.icon4, MoreFragment.class);
        tap(main, R.id.settings_rel, SettingsFragment.class);
        // Choosing a language re-creates the activity, so main no longer shows the result. This
        // callback collects the new instance so its screen can be read.
        List<Activity> created = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        shown(main).getView().findViewById(R.id.arabic).performClick();
        // created.get(0) is the first activity made after the switch. It must show
        // SettingsFragment again, with a view.
        waitFor(() -> !created.isEmpty() && shown(created.get(0)) instanceof SettingsFragment
                && shown(created.get(0)).getView() != null);
        assertEquals("ar", SharedPrefManager.getInstance(main).getLang());
        // The toolbar title is read from the new activity's window and must be the Arabic text.
        assertEquals("الإعدادات", text(created.get(0).getWindow().getDecorView(), R.id.toolbar_title1));
    }

    @Test // a new complaint is listed, opened and replied to
    public void complaintIsSentOpenedAndRepliedTo() {
        Activity main = logIn(false);
        open(main, R.id.icon4, MoreFragment.class);
        Complains complains = tap(main, R.id.complaint_rel, Complains.class);
        // The client starts with no complaints, so the empty-state view appears first.
        waitFor(() -> complains.getView().findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        complains.getView().findViewById(R.id.send).performClick();
        // Sending with an empty box moves focus to it instead of sending.
        assertTrue(complains.getView().findViewById(R.id.complaint).hasFocus());
        type(complains, R.id.complaint, "The driver was late");
        complains.getView().findViewById(R.id.send).performClick();
        // list is given the row count it should reach. Tapping the single new row opens that
        // complaint's details.
        row(list(complains, 1), 0).performClick();

        waitFor(() -> shown(main) instanceof Complains_Detaills && shown(main).getView() != null);
        Complains_Detaills details = (Complains_Detaills) shown(main);
        assertEquals("The driver was late", text(row(list(details, 1), 0), R.id.text));
        type(details, R.id.reply, "Still waiting");
        details.getView().findViewById(R.id.send).performClick();
        // The reply is appended after the complaint, so the list grows to 2 rows and the reply
        // sits at row 1.
        assertEquals("Still waiting", text(row(list(details, 2), 1), R.id.text));
    }

    @Test // logout returns to Login_Activity with the user cleared
    public void logoutReturnsToLoginAndClearsTheUser() {
        Activity main = logIn(false);
        open(main, R.id.icon4, MoreFragment.class);
        // The screen stays on MoreFragment until the logout dialog is answered, so tap waits for
        // the same class.
        tap(main, R.id.logout, MoreFragment.class);
        ClientOrdersTest.confirm();
        assertEquals(Login_Activity.class.getName(), started(main).getComponent().getClassName());
        // After logout the stored user has no id, the same state as before any login.
        assertNull(SharedPrefManager.getInstance(main).getUser().getId());
    }
}
