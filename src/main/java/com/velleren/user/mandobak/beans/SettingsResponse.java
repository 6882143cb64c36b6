/*
 * Carries one reply holding a status, a message, and an order count and a balance, both kept as
 * text rather than numbers.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply holding the order count and the wallet balance.
 */
public class SettingsResponse {
    private int success;
    private String message;
    private String orders_count;
    private String balance;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getOrders_count() {
        return orders_count;
    }

    public String getBalance() {
        return balance;
    }
}
