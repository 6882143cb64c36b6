/*
 * MainActivity calls onTokenRefresh on a worker thread just before send_Token, so the token saved
 * here is the one that request reads.
 */
package com.velleren.user.mandobak;

import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches this device's FCM token and stores it through SharedPrefManager, where send_token reads
 * it. Runs on a background thread, so it waits for the token. Without an initialized FirebaseApp
 * there is no token and nothing is stored.
 */
public class FirebaseIDService {

    private static final String TAG = "FirebaseIDService";

    public void onTokenRefresh() {
        try {
            // Tasks.await blocks until the token task ends, throws if the task fails, and throws
            // IllegalStateException when called on the main thread.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            SharedPrefManager.getInstance(FirebaseApp.getInstance().getApplicationContext()).set_token(token);
        } catch (Exception e) {
            Log.e(TAG, "No token: " + e.getMessage());
        }
    }
}
