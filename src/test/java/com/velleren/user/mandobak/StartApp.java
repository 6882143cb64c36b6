/*
 * Both test methods pass a role flag to start. start brings up Login_Activity through Robolectric
 * and prints its visible text. It then leaves the log-in itself to JobTest.logIn, which returns
 * whatever activity came next. After a one-second wall-clock wait it prints that activity the same
 * way. print hands collect the window's decor view, and collect walks it depth-first, so the
 * printed lines follow the layout order.
 */
package com.velleren.user.mandobak;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleren.user.mandobak.activities.Login_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test (surefire leaves it out): for each role it opens the
 * launcher activity under Robolectric against the backend stand-in at -Dmandobak.base_url
 * (default http://localhost:8080/), prints what the login screen shows, logs in with the seed
 * account of that role and prints what the first screen after it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void client() {
        start(false);
    }

    @Test
    public void driver() {
        start(true);
    }

    private void start(boolean driver) {
        Login_Activity login = Robolectric.setupActivity(Login_Activity.class);
        print((driver ? "driver" : "client") + ": Login_Activity", login);
        Activity first = JobTest.logIn(driver);
        // The deadline is computed once, outside the lambda, so the condition stays false until
        // one fixed second has passed and then stays true.
        long until = System.currentTimeMillis() + 1000;
        JobTest.waitFor(() -> System.currentTimeMillis() > until);
        print(first.getClass().getSimpleName(), first);
    }

    private static void print(String title, Activity activity) {
        StringBuilder out = new StringBuilder("== " + title + "\n");
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // Returning before the child walk drops a hidden or gone view together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an unfilled EditText still prints its
            // placeholder text. A view with neither text nor hint adds no line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
