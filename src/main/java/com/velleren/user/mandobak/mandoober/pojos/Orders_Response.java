/*
 * Adds a verify string to the shared orders reply, readable only through getVerify.
 */
package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Orders_Response, with the driver's verify flag.
 */
public class Orders_Response extends com.velleren.user.mandobak.beans.Orders_Response {
    private String verify;

    public String getVerify() {
        return verify;
    }
}
