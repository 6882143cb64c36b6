/*
 * Reply with a success flag, a message and the chats list of one order. Every row carries name and
 * image fields for both the client and the mandoob, alongside from_type and the message itself.
 */
package com.velleren.user.mandobak.beans;

import java.util.ArrayList;

/**
 * Reply holding the chat of one order.
 */
public class Messages_Response {
    private int success;
    private String message;
    /**
     * chats is null when the reply omits it, so callers must check it before iterating.
     */
    private ArrayList<Messages_Model> chats;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Messages_Model> getChats() {
        return chats;
    }

    /**
     * One chat row: text, or an audio URL when message_type is not "1".
     */
    public static class Messages_Model {
        private String message;
        private String message_type;
        private String from_type;
        /**
         * Both name and image pairs are kept on every row, so a view can show either side without
         * another lookup.
         */
        private String client_name;
        private String client_image;
        private String mandoob_name;
        private String mandoob_image;
        /**
         * date_added stays as text as received; nothing here parses it.
         */
        private String date_added;

        public String getMessage() {
            return message;
        }

        public String getMessage_type() {
            return message_type;
        }

        public String getFrom_type() {
            return from_type;
        }

        public String getClient_name() {
            return client_name;
        }

        public String getClient_image() {
            return client_image;
        }

        public String getMandoob_name() {
            return mandoob_name;
        }

        public String getMandoob_image() {
            return mandoob_image;
        }

        public String getDate_added() {
            return date_added;
        }
    }
}
