/*
 * Reply wrapping a list of Order_Model. Order_Model is both Serializable and Parcelable. On the
 * Parcel path every field is written and read by hand in a fixed order: the addresses are nested
 * as Serializable values and the driver is written with writeSerializable. Mandoob_info is
 * Serializable so it can travel inside that Parcel.
 */
package com.velleren.user.mandobak.beans;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply holding orders; a single order comes as the first item.
 */
public class Orders_Response {
    private int success;
    private String message;
    /**
     * order is null when the reply omits it, so reading the first item needs both a null check and
     * an empty check.
     */
    private List<Order_Model> order;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Order_Model> getOrder() {
        return order;
    }

    /**
     * One order, with its two addresses, its images and its driver.
     */
    public static class Order_Model implements Serializable, Parcelable {
        private String id;
        private String client_id;
        private String mandoob_id;
        private String status;
        private String order_name;
        private String client_name;
        private String client_phone;
        private String pay_for_order;
        private String amout_pay_for_order;
        private String instructions;
        private String total;
        private String delivery_fees;
        private String payment_method;
        /**
         * The four coordinate fields have setters but no getters here, so they are written locally
         * and leave the object only through writeToParcel or Java serialization.
         */
        private String pickup_lat;
        private String pickup_lang;
        private String dest_lat;
        private String dest_lang;
        /**
         * Pickup and destination each come as a list of Address_Model rather than a single
         * address; a list the reply omits stays null.
         */
        private ArrayList<String> order_images;
        private ArrayList<Address_Response.Address_Model> pickup_info;
        private ArrayList<Address_Response.Address_Model> destinati_info;
        private Mandoob_info mandoob_info;

        public String getId() {
            return id;
        }

        public String getClient_id() {
            return client_id;
        }

        public String getMandoob_id() {
            return mandoob_id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getOrder_name() {
            return order_name;
        }

        public String getClient_name() {
            return client_name;
        }

        public String getClient_phone() {
            return client_phone;
        }

        public String getPay_for_order() {
            return pay_for_order;
        }

        public String getAmout_pay_for_order() {
            return amout_pay_for_order;
        }

        public String getInstructions() {
            return instructions;
        }

        public String getTotal() {
            return total;
        }

        public String getDelivery_fees() {
            return delivery_fees;
        }

        public String getPayment_method() {
            return payment_method;
        }

        public void setPickup_lat(String pickup_lat) {
            this.pickup_lat = pickup_lat;
        }

        public void setPickup_lang(String pickup_lang) {
            this.pickup_lang = pickup_lang;
        }

        public void setDest_lat(String dest_lat) {
            this.dest_lat = dest_lat;
        }

        public void setDest_lang(String dest_lang) {
            this.dest_lang = dest_lang;
        }

        public ArrayList<String> getOrder_images() {
            return order_images;
        }

        public ArrayList<Address_Response.Address_Model> getPickup_info() {
            return pickup_info;
        }

        public ArrayList<Address_Response.Address_Model> getDestinati_info() {
            return destinati_info;
        }

        public Mandoob_info getMandoob_info() {
            return mandoob_info;
        }

        /**
         * Declaring the Parcel constructor removes Java's default constructor, so this empty one
         * is needed wherever an Order_Model is created without a Parcel.
         */
        public Order_Model() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. A Parcel carries no
         * field names, so adding, removing or reordering a field in one method but not the other
         * shifts every later value into the wrong field.
         */
        protected Order_Model(Parcel in) {
            id = in.readString();
            client_id = in.readString();
            mandoob_id = in.readString();
            status = in.readString();
            order_name = in.readString();
            client_name = in.readString();
            client_phone = in.readString();
            pay_for_order = in.readString();
            amout_pay_for_order = in.readString();
            instructions = in.readString();
            total = in.readString();
            delivery_fees = in.readString();
            payment_method = in.readString();
            pickup_lat = in.readString();
            pickup_lang = in.readString();
            dest_lat = in.readString();
            dest_lang = in.readString();
            // A list written as null comes back as null, not as an empty list.
            order_images = in.createStringArrayList();
            // Addresses were written by writeList as Serializable values, so they are rebuilt
            // through Java serialization using Address_Model's class loader.
            pickup_info = in.readArrayList(Address_Response.Address_Model.class.getClassLoader());
            destinati_info = in.readArrayList(Address_Response.Address_Model.class.getClassLoader());
            // The cast matches writeSerializable at the end of writeToParcel; a null driver comes
            // back as null.
            mandoob_info = (Mandoob_info) in.readSerializable();
        }

        /**
         * Android looks for this public static field named CREATOR to rebuild an Order_Model from
         * a Parcel, and newArray supplies typed arrays for batches of them.
         */
        public static final Creator<Order_Model> CREATOR = new Creator<Order_Model>() {
            @Override
            public Order_Model createFromParcel(Parcel in) {
                return new Order_Model(in);
            }

            @Override
            public Order_Model[] newArray(int size) {
                return new Order_Model[size];
            }
        };

        /**
         * Returns 0 because nothing written here is a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The strings go first, then the image list, the two address lists, and the driver
            // last; the Parcel constructor depends on this exact sequence.
            dest.writeString(id);
            dest.writeString(client_id);
            dest.writeString(mandoob_id);
            dest.writeString(status);
            dest.writeString(order_name);
            dest.writeString(client_name);
            dest.writeString(client_phone);
            dest.writeString(pay_for_order);
            dest.writeString(amout_pay_for_order);
            dest.writeString(instructions);
            dest.writeString(total);
            dest.writeString(delivery_fees);
            dest.writeString(payment_method);
            dest.writeString(pickup_lat);
            dest.writeString(pickup_lang);
            dest.writeString(dest_lat);
            dest.writeString(dest_lang);
            dest.writeStringList(order_images);
            dest.writeList(pickup_info);
            dest.writeList(destinati_info);
            dest.writeSerializable(mandoob_info);
        }
    }

    /**
     * The driver who took an order.
     */
    public static class Mandoob_info implements Serializable {
        /**
         * Only the driver id is kept; the class is Serializable so it can go through
         * writeSerializable.
         */
        private String id;

        public String getId() {
            return id;
        }
    }
}
