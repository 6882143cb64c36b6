package com.velleren.user.mandobak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.velleren.user.mandobak.activities.Forget_Pass;
import com.velleren.user.mandobak.activities.Phone_verfication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgetPassTest extends JobTest {

    @Test
    public void emptyPhoneOnlyTakesFocusAndKnownPhoneOpensVerification() {
        Forget_Pass activity = Robolectric.setupActivity(Forget_Pass.class);
        EditText phone = activity.findViewById(R.id.email);
        activity.findViewById(R.id.login).performClick();
        assertTrue(phone.hasFocus());

        phone.setText("0500000001");
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Phone_verfication.class.getName(), next.getComponent().getClassName());
        assertEquals("0500000001", next.getStringExtra("phone"));
    }
}
