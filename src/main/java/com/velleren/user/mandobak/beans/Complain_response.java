/*
 * Reply wrapping a list of Complain entries under data. The same Complain type is filled through
 * setters to send a new message, so its fields split into ones read from replies and ones written
 * out.
 */
package com.velleren.user.mandobak.beans;

import java.util.List;

/**
 * Reply holding complaints, or the messages of one complaint.
 */
public class Complain_response {
    private int success;
    private String message;
    private List<Complain> data;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Complain> getData() {
        return data;
    }

    /**
     * A complaint or one message of it; also the body of a new message.
     */
    public static class Complain {
        private String complaint_id;
        /**
         * client_id, user_type and lang have setters only: they are written when sending and never
         * read back here.
         */
        private String client_id;
        private String user_type;
        private String message;
        private String lang;
        /**
         * date has only a getter, so it arrives with a reply and is never set on an outgoing
         * message.
         */
        private String date;

        public String getComplaint_id() {
            return complaint_id;
        }

        public void setComplaint_id(String complaint_id) {
            this.complaint_id = complaint_id;
        }

        public void setClient_id(String client_id) {
            this.client_id = client_id;
        }

        public void setUser_type(String user_type) {
            this.user_type = user_type;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public String getDate() {
            return date;
        }
    }
}
