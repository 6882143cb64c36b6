/*
 * Carries a reply listing regions, each an id and a name kept as strings. The fields have only
 * getters, so nothing in this code changes them after the reply object is built.
 */
package com.velleren.user.mandobak.beans;

import java.util.ArrayList;

/**
 * Reply holding the regions.
 */
public class Region_Model {
    private int success;
    private String message;
    private ArrayList<Region_class> regions;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Region_class> getRegions() {
        return regions;
    }

    /**
     * One region.
     */
    public static class Region_class {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
