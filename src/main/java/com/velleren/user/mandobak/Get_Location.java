package com.velleren.user.mandobak;

/**
 * Callback that receives a position and its address, all as Strings.
 */
public interface Get_Location {

    void get_location(String lat ,String lng ,String address);
}
