/*
 * Holds four strings (client_id, lang, pickup_id, order_id) that the constructor sets together,
 * each replaceable later through its setter. Nothing is validated, so null or empty values are
 * stored and returned unchanged.
 */
package com.velleren.user.mandobak.beans;

public class SendNotification {
    private String client_id;
    private String lang;
    private String pickup_id;
    private String order_id;

    /**
     * The only constructor, so every instance is built with all four values supplied at once, in
     * this argument order.
     */
    public SendNotification(String client_id, String lang, String pickup_id, String order_id) {
        this.client_id = client_id;
        this.lang = lang;
        this.pickup_id = pickup_id;
        this.order_id = order_id;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getPickup_id() {
        return pickup_id;
    }

    public void setPickup_id(String pickup_id) {
        this.pickup_id = pickup_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }
}
