/*
 * Mutable holder for three int flags (exist, success, hase_orders) and four strings (message,
 * client_id, order_id, verify), each with a plain getter and setter that does no checking. The
 * fields are package-private, so classes in this package can also read and write them directly.
 * Until set, ints read as 0 and strings as null.
 */
package com.velleren.user.mandobak.beans;

public class Check_Model {
    int exist;
    String message;
    int success;
    String client_id;
    String order_id;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    int hase_orders;
    String verify;

    public int getHase_orders() {
        return hase_orders;
    }

    public void setHase_orders(int hase_orders) {
        this.hase_orders = hase_orders;
    }

    public String getVerify() {
        return verify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public int getExist() {
        return exist;
    }

    public void setExist(int exist) {
        this.exist = exist;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
