/*
 * Reply with a success flag and a message, nesting the contact details in a single Info object
 * under data; data is null if the reply omits it.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply holding the app's contact details.
 */
public class Info_response {
    private int success;
    private String message;
    private Info data;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Info getData() {
        return data;
    }

    /**
     * Contact details of the app.
     */
    public static class Info {
        /**
         * Each contact field is plain text as received; none is checked or formatted here.
         */
        private String phone;
        private String email;
        private String whatsapp;

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getWhatsapp() {
            return whatsapp;
        }
    }
}
