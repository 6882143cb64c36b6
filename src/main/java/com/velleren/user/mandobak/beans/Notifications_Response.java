/*
 * Reply with a success flag, a message and the notifications list that Notifications_Adapter shows
 * row by row; the list is null if the reply omits it.
 */
package com.velleren.user.mandobak.beans;

import java.util.List;

/**
 * Reply holding the user's notifications.
 */
public class Notifications_Response {
    private int success;
    private String message;
    private List<Notification_Model> notifications;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Notification_Model> getNotifications() {
        return notifications;
    }

    /**
     * One notification.
     */
    public static class Notification_Model {
        /**
         * Both fields are shown as received; the date is not parsed.
         */
        private String message;
        private String date_added;

        public String getMessage() {
            return message;
        }

        public String getDate_added() {
            return date_added;
        }
    }
}
