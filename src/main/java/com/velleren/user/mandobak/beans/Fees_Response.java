/*
 * Read-only reply; fees and total_money are strings as received, so any sum or comparison needs
 * them parsed first.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply holding the delivery fees and the total.
 */
public class Fees_Response {
    private int success;
    private String message;
    private String fees;
    private String total_money;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getFees() {
        return fees;
    }

    public String getTotal_money() {
        return total_money;
    }
}
