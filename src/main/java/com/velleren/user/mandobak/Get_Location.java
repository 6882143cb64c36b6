package com.velleren.user.mandobak;

/**
 * Callback that receives a chosen address: its type ("pickup" or "dest"), its id and its label.
 */
public interface Get_Location {

    void get_location(String type ,String address_id ,String address_name);
}
