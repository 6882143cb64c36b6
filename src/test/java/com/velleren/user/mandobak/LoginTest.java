/*
 * Drives Login_Activity under Robolectric against the backend that JobTest serves. The first test
 * walks the form's checks in order: phone, then password, then a rejected login, then an accepted
 * one. The second shows that a user already kept by SharedPrefManager is sent on without seeing
 * the form.
 */
package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends JobTest {

    // Empty fields take focus, a wrong password shows the server's message, the right one opens MainActivity.
    @Test
    public void wrongPasswordShowsServerMessageAndRightOneOpensMain() {
        Login_Activity login = Robolectric.setupActivity(Login_Activity.class);
        EditText phone = login.findViewById(R.id.phone), password = login.findViewById(R.id.password);
        // With both fields empty nothing is sent. The only visible result is that focus moves to
        // the phone field.
        login.findViewById(R.id.login).performClick();
        assertTrue(phone.hasFocus());
        phone.setText("0500000001");
        login.findViewById(R.id.login).performClick();
        assertTrue(password.hasFocus());

        password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong phone number or password", ShadowToast.getTextOfLatestToast());
        // A rejected login must start no activity and must leave the stored user without an id.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SharedPrefManager.getInstance(login).getUser().getId());

        // logIn(false) is expected to return the activity it ends on. The stored name then has to
        // come from the server's login reply.
        assertTrue(logIn(false) instanceof MainActivity);
        assertEquals("Client One", SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getUser().getName());
    }

    // A stored user skips the form and goes straight to MainActivity.
    @Test
    public void storedUserGoesStraightToMain() {
        logIn(false);
        Login_Activity login = Robolectric.setupActivity(Login_Activity.class);
        // Two things must both hold: Login_Activity starts MainActivity and also finishes itself,
        // rather than staying behind MainActivity.
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
