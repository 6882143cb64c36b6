/*
 * Reply carrying a success flag, a message and up to two lists of Address_Model. A list the reply
 * leaves out stays null, so callers must check the one they read. Address_Model is Serializable so
 * a single address can be passed whole between screens.
 */
package com.velleren.user.mandobak.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply holding the client's places, or the place just added (product).
 */
public class Address_Response {
    private int success;
    private String message;
    private ArrayList<Address_Model> places;
    private ArrayList<Address_Model> product;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Address_Model> getPlaces() {
        return places;
    }

    public ArrayList<Address_Model> getProduct() {
        return product;
    }

    /**
     * One address; lat and lang hold its coordinates as text.
     */
    public static class Address_Model implements Serializable {
        /**
         * id is the value Address_adapter hands to its listener when a row is checked or
         * unchecked.
         */
        private String id;
        private String region_name;
        private String block;
        private String road;
        private String building;
        private String flat_number;
        private String delivery_instructions;
        private String lat;
        private String lang;

        public String getId() {
            return id;
        }

        public String getRegion_name() {
            return region_name;
        }

        public String getBlock() {
            return block;
        }

        public String getRoad() {
            return road;
        }

        public String getBuilding() {
            return building;
        }

        public String getFlat_number() {
            return flat_number;
        }

        public String getDelivery_instructions() {
            return delivery_instructions;
        }

        public String getLat() {
            return lat;
        }

        /**
         * Only the coordinates have setters, so they are the one part of an address that can be
         * changed after it is received.
         */
        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }
    }
}
