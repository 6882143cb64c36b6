/*
 * Reply with a success flag, a message and the payment methods under product; the list is null if
 * the reply omits it.
 */
package com.velleren.user.mandobak.beans;

import java.util.List;

/**
 * Reply holding the payment methods, each with its display flag.
 */
public class PaymentMethodsResponse {
    private int success;
    private String message;
    private List<Method> product;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Method> getProduct() {
        return product;
    }

    /**
     * One payment method; display "1" shows it.
     */
    public static class Method {
        private String name;
        /**
         * display is a string, so checking it for "1" is a text comparison, not a numeric one.
         */
        private String display;

        public String getName() {
            return name;
        }

        public String getDisplay() {
            return display;
        }
    }
}
