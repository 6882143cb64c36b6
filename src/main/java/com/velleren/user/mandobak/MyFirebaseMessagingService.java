/*
 * Turns incoming Firebase data messages into system notifications and passes each message's id to
 * in-app observers. onMessageReceived first posts the id to the Notification singleton's LiveData.
 * It then picks which extras to forward based on the message type and calls sendNotification.
 * sendNotification builds an Intent for the driver or client main screen, wraps it in a
 * PendingIntent and shows it on a high-importance channel. For New Order and order messages with
 * order_status 3, the order id is also stored through SharedPrefManager.
 */
package com.velleren.user.mandobak;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velleren.user.mandobak.activities.MainActivity;
import com.velleren.user.mandobak.mandoober.activity.DriverMainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    /**
     * Firebase calls this off the main thread, so in-app state is reached only through postValue
     * in Notification. A message with an empty data map is logged and nothing else happens.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, " Message Body: " + remoteMessage.getData());

        if (remoteMessage.getData().size() > 0) {

            // This runs for every data message, whatever its type, before any notification is
            // built. It posts the value of the id key, which is null if that key is absent.
            Notification.getInstance().addOrder(remoteMessage.getData().get("id"));

            Log.d(TAG, " Message Body: " + remoteMessage.getData());

            // New Order and order are handled the same way: no id or client_id is forwarded, so
            // the opened screen gets only the type extra.
            if (remoteMessage.getData().get("type").equals("New Order")) {
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"), "", "", getApplicationContext());

                // Only an order_status of exactly 3 stores order_id in preferences; a missing or
                // different status leaves the stored order unchanged.
                if (remoteMessage.getData().get("order_status") != null)
                    if (remoteMessage.getData().get("order_status").equals("3"))
                        SharedPrefManager.getInstance(getApplicationContext()).set_order(remoteMessage.getData().get("order_id"));
            }


            if (remoteMessage.getData().get("type").equals("order")) {
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"), "", "", getApplicationContext());

                if (remoteMessage.getData().get("order_status") != null)
                    if (remoteMessage.getData().get("order_status").equals("3"))
                        SharedPrefManager.getInstance(getApplicationContext()).set_order(remoteMessage.getData().get("order_id"));
            }

            // Chat forwards order_id and client_id, which sendNotification puts into the Intent
            // extras.
            if (remoteMessage.getData().get("type").equals("chat"))
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"), remoteMessage.getData().get("order_id"), remoteMessage.getData().get("client_id"), getApplicationContext());

            // Complaint passes complaint_id in the same id argument that chat uses for order_id.
            if (remoteMessage.getData().get("type").equals("complaint"))
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"), remoteMessage.getData().get("complaint_id"), remoteMessage.getData().get("client_id"), getApplicationContext());


            // A type matching none of these branches gets no notification, although its id was
            // already posted above.
            if (remoteMessage.getData().get("type").equals("message"))
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"), "", "", getApplicationContext());

        }
    }


    /**
     * The target screen depends on the driver flag saved in SharedPrefManager, so the same message
     * opens DriverMainActivity or MainActivity.
     */
    public void sendNotification(String messageBody, String type, String id, String client_id, Context context) {
        Intent intent;

        if (SharedPrefManager.getInstance(context).isDriver())
            intent = new Intent(context, DriverMainActivity.class);

        else
            intent = new Intent(context, MainActivity.class);

        intent.putExtra("type", type);
        // The id argument lands under a different extra key per type: order_id for chat,
        // complaint_id for complaint.
        if (type.equals("chat")) {
            intent.putExtra("order_id", id);
            intent.putExtra("client_id", client_id);
        }

        if (type.equals("complaint")) {
            intent.putExtra("complaint_id", id);
            intent.putExtra("client_id", client_id);
        }

        // If the target activity is already in the task, CLEAR_TOP finishes the activities above
        // it before delivering this Intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int notificationId = generateRandom();

        PendingIntent pendingIntent;
        // Android 12 and later require every PendingIntent to state FLAG_MUTABLE or
        // FLAG_IMMUTABLE. Older versions use FLAG_ONE_SHOT, so the intent can be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        String channelId = "channel-01";
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle();
        // Notification channels exist only from Android 8. Creating a channel whose id already
        // exists does not change the user's settings for it, so this runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = "Channel Name";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

            mNotificationManager.createNotificationChannel(mChannel);

        }


        // From Android 8 the channel's importance governs sound and interruption, so setPriority
        // and setSound take effect only on older versions.
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.mainicon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(defaultSoundUri)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.app_icon))
                .setContentIntent(pendingIntent);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // This replaces the content intent set on the builder above with a new PendingIntent built
        // the same way, with the same request code and flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mNotificationBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            mNotificationBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    intent, PendingIntent.FLAG_ONE_SHOT));
        }

        // The fixed id 1 makes each new notification replace the previous one posted here rather
        // than add another.
        mNotificationManager.notify(1, mNotificationBuilder.build());

    }

    ////random numbers
    public int generateRandom() {
        Random random = new Random();
        // nextInt(8999) returns 0..8998, so adding 1000 gives 1000..9998; for example, 0 becomes
        // 1000 and 8998 becomes 9998. Distinct request codes keep PendingIntents with different
        // extras from being merged.
        return random.nextInt(8999) + 1000;
    }

    /**
     * Process-wide holder for the id of the latest data message. Observers of getNewOrder receive
     * changes on the main thread.
     */
    public static class Notification {

        private static Notification instance;

        private MutableLiveData<String> newOrder = new MutableLiveData<>();

        private Notification() {
        }

        // Synchronized: the messaging thread and the main thread may ask for it first at once.
        public static synchronized Notification getInstance() {
            if (instance == null)
                instance = new Notification();
            return instance;
        }

        /**
         * It is exposed as read-only LiveData, so only addOrder can change the value.
         */
        public LiveData<String> getNewOrder() {
            return newOrder;
        }

        public void addOrder(String status) {
            // postValue works from the messaging thread. If several values are posted before the
            // main thread handles them, observers receive only the last one.
            newOrder.postValue(status);
        }
    }
}
