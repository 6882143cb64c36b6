/*
 * Mutable carrier for a draft order: each step sets its own fields and passes the whole object on
 * as Serializable, so later steps see earlier choices. Every field starts null and nothing here
 * checks them, so a step reading a field that an earlier step skipped gets null.
 */
package com.velleren.user.mandobak.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The order being composed, handed from screen to screen.
 */
public class Order_pref implements Serializable {
    private String mandoob_type;
    private String date_time_delivery;
    /**
     * The list is stored and returned by reference, not copied, so changes made through getImages
     * show up in this object too.
     */
    private ArrayList<String> images;
    private String note;
    private String pick_up_address;
    private String destination_address;
    /**
     * delivery_fees and order_amount are kept as text, matching the string fields of
     * Fees_Response.
     */
    private String delivery_fees;
    private String order_amount;

    public String getMandoob_type() {
        return mandoob_type;
    }

    public void setMandoob_type(String mandoob_type) {
        this.mandoob_type = mandoob_type;
    }

    public String getDate_time_delivery() {
        return date_time_delivery;
    }

    public void setDate_time_delivery(String date_time_delivery) {
        this.date_time_delivery = date_time_delivery;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPick_up_address() {
        return pick_up_address;
    }

    public void setPick_up_address(String pick_up_address) {
        this.pick_up_address = pick_up_address;
    }

    public String getDestination_address() {
        return destination_address;
    }

    public void setDestination_address(String destination_address) {
        this.destination_address = destination_address;
    }

    public String getDelivery_fees() {
        return delivery_fees;
    }

    public void setDelivery_fees(String delivery_fees) {
        this.delivery_fees = delivery_fees;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public void setOrder_amount(String order_amount) {
        this.order_amount = order_amount;
    }
}
