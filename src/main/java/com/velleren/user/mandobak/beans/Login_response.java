/*
 * Reply shared by several calls: a numeric success flag, a message, and client_id, which is null
 * when the reply leaves it out.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply of the token, status and phone-exists calls.
 */
public class Login_response {
    private int success;
    private String message;
    private String client_id;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getClient_id() {
        return client_id;
    }
}
