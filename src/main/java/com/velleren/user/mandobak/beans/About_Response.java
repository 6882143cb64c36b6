/*
 * Read-only reply: a numeric success flag, a message, and the text itself in data. There are no
 * setters, so the values stay as received.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply holding one text: about or terms.
 */
public class About_Response {
    private int success;
    private String message;
    private String data;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
