/*
 * Reply with a numeric success flag; distance and charge_cost arrive as strings, so callers must
 * parse them before doing any arithmetic.
 */
package com.velleren.user.mandobak.beans;

/**
 * Reply holding the distance between two addresses and its cost.
 */
public class DistanceResponse {
    private int success;
    private String message;
    private String distance;
    private String charge_cost;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getDistance() {
        return distance;
    }

    public String getCharge_cost() {
        return charge_cost;
    }
}
