/*
 * Walks the forgotten-password flow. Forget_Pass takes a phone number, Phone_verfication checks a
 * texted code and saves a new password, and Login_Activity then accepts that password. The code is
 * read from standard output, which is captured only while the verification screen starts and
 * prints it.
 */
package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import com.velleren.user.mandobak.activities.Forget_Pass;
import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.activities.Phone_verfication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPassTest extends JobTest {

    // Forget_Pass opens with its views and font; an empty phone only takes focus, an unknown one shows the server's message.
    @Test
    public void opensWithFontAndEmptyOrUnknownPhoneStays() {
        Forget_Pass activity = Robolectric.setupActivity(Forget_Pass.class);
        EditText phone = activity.findViewById(R.id.email);
        assertNotNull(activity.findViewById(R.id.driver));
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/amaranth.regular.ttf"), phone.getTypeface());
        // With the field empty, the login button only moves focus to the phone field.
        activity.findViewById(R.id.login).performClick();
        assertTrue(phone.hasFocus());

        phone.setText("0599999999");
        activity.findViewById(R.id.login).performClick();
        // The server's refusal shows in a popup window, not a toast, and no activity is started.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        TextView text = popup(R.id.text);
        assertEquals("This phone number is not registered", text.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Forget_Pass -> Phone_verfication; a wrong code is refused, the texted code sets the new password, which then logs in.
    @Test
    public void textedCodeResetsPasswordAndWrongCodeIsRefused() {
        Forget_Pass forget = Robolectric.setupActivity(Forget_Pass.class);
        ((EditText) forget.findViewById(R.id.email)).setText("0500000001");
        forget.findViewById(R.id.login).performClick();
        // started waits for the intent, which must carry the phone as the extra "phone".
        Intent next = started(forget);
        assertEquals(Phone_verfication.class.getName(), next.getComponent().getClassName());
        assertEquals("0500000001", next.getStringExtra("phone"));

        // System.out is swapped for a buffer only while the verification screen starts and the
        // code appears; the finally restores it, so a timeout does not leave later output
        // captured.
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(sms, true));
        Activity verify;
        Matcher code;
        try {
            verify = start(next);
            Pattern sent = Pattern.compile("code for 0500000001: (\\d+)");
            waitFor(() -> sent.matcher(sms.toString()).find());
            code = sent.matcher(sms.toString());
            // find is needed before group can be read; the wait above has already proved a match
            // exists.
            code.find();
        } finally {
            System.setOut(out);
        }
        // Input is typed only after the progress bar stops being visible.
        waitFor(() -> verify.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        ((EditText) verify.findViewById(R.id.password)).setText("654321");
        ((EditText) verify.findViewById(R.id.code)).setText("0" + code.group(1));
        verify.findViewById(R.id.confirm).performClick();
        assertEquals(verify.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());

        ((EditText) verify.findViewById(R.id.code)).setText(code.group(1));
        // With the right code the screen opens Login_Activity.
        verify.findViewById(R.id.confirm).performClick();
        assertEquals(Login_Activity.class.getName(), started(verify).getComponent().getClassName());

        // Logging in with the new password must succeed and store the client's profile in
        // SharedPrefManager.
        Login_Activity login = Robolectric.setupActivity(Login_Activity.class);
        ((EditText) login.findViewById(R.id.phone)).setText("0500000001");
        ((EditText) login.findViewById(R.id.password)).setText("654321");
        login.findViewById(R.id.login).performClick();
        started(login);
        assertEquals("Client One", SharedPrefManager.getInstance(login).getUser().getName());
    }
}
