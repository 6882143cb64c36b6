/*
 * Carries the reply of a phone verification request: a status, a message and the code string, all
 * read-only through getters.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply of the phone verification call, with the code that was sent.
 */
public class Verify_Model {
    private int success;
    private String message;
    private String code;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
