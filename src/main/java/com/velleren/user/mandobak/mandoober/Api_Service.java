/*
 * Declares the courier app's HTTP endpoints for Retrofit. Each method names a PHP script resolved
 * against the base URL of the Retrofit instance that builds the interface. Every GET method sends
 * its arguments as query parameters, always including lang, and every POST method sends a Gson
 * JsonObject as the request body. Each returns a Call, which is run with execute or enqueue, and
 * whose body is converted into the named response class.
 */
package com.velleren.user.mandobak.mandoober;

import com.velleren.user.mandobak.beans.SettingsResponse;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.mandoober.pojos.About_Response;
import com.velleren.user.mandobak.mandoober.pojos.Check_Model;
import com.velleren.user.mandobak.mandoober.pojos.Days_Response;
import com.velleren.user.mandobak.mandoober.pojos.Info_response;
import com.velleren.user.mandobak.mandoober.pojos.Login_response;
import com.velleren.user.mandobak.mandoober.pojos.Messages_Response;
import com.velleren.user.mandobak.mandoober.pojos.Notifications_Response;
import com.velleren.user.mandobak.mandoober.pojos.Orders_Response;
import com.velleren.user.mandobak.mandoober.pojos.Questions_Response;
import com.velleren.user.mandobak.mandoober.pojos.Statics_Response;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Api_Service {

    /**
     * The reply type is beans.User_response, unlike most methods here, which use classes from
     * mandoober.pojos.
     */
    @POST("login-mandoob.php")
    Call<User_response> login(@Body JsonObject jsonObject);

    @GET("app_info.php?")
    Call<Info_response> get_contacts(@Query("lang") String lang);

    @GET("get-questions.php?")
    Call<Questions_Response> get_Questions(@Query("lang") String lang);

    @GET("get_about.php?")
    Call<About_Response> get_About(@Query("lang") String lang);

    @GET("get-terms-conditions.php?")
    Call<About_Response> get_Terms(@Query("lang") String lang);

    @GET("get-mandoob-notification.php?")
    Call<Notifications_Response> get_Notifcations(@Query("mandoob_id") String mandoob_id ,   @Query("lang") String lang);

    @POST("update-token-mandoob.php")
    Call<Login_response> send_Token(@Body JsonObject jsonObject);

    @POST("mandoob-profile-statics.php?")
    Call<Statics_Response> get_statics(@Body JsonObject jsonObject);

    @GET("get-chat.php?")
    Call<Messages_Response> get_messages( @Query("client_id") String client_id, @Query("order_id") String order_id,@Query("lang") String lang, @Query("type") String type);

    @POST("drive-pickup-location.php")
    Call<Orders_Response> picked_up(@Body JsonObject jsonObject);

    @GET("get-order-by-mandoob-id.php")
    Call<Orders_Response> getOrders(@Query("mandoob_id") String mandoob_id ,  @Query("lang") String lang);

    /**
     * Fully qualified because the imported Check_Model is the mandoober.pojos one used by add_rate
     * and update_password; this method and logout use the beans version.
     */
    @GET("check-new-orders.php")
    Call<com.velleren.user.mandobak.beans.Check_Model> checkOrder(@Query("mandoob_id") String mandoob_id ,  @Query("lang") String lang);

    @GET("get-mandoob-current-orders.php")
    Call<Orders_Response> get_Current_Orders(@Query("mandoob_id") String mandoob_id ,   @Query("lang") String lang);

    @GET("get-mandoob-previous-orders.php")
    Call<Orders_Response> get_Past_Orders(@Query("mandoob_id") String mandoob_id ,   @Query("lang") String lang);

    @POST("add-rate.php")
    Call<Check_Model> add_rate(@Body JsonObject jsonObject);

    /**
     * Cancelling is done with a GET, sending the client, courier and order ids as query
     * parameters.
     */
    @GET("driver-cancel-order.php")
    Call<Orders_Response> cancel_order(@Query("client_id") String client_id, @Query("mandoob_id")String mandoob_id ,
                                       @Query("order_id")String order_id ,    @Query("lang") String lang);

    @POST("add-chat.php")
    Call<Messages_Response> send_message(@Body JsonObject jsonObject);


    @POST("change-status-mandoob.php")
    Call<Login_response> change_status(@Body JsonObject jsonObject);

    @POST("drive-destination-location.php")
    Call<Orders_Response> drived_order(@Body JsonObject jsonObject);

    @GET("get-date-from-LookUp.php?")
    Call<Days_Response> get_From(@Query("mandoob_id") String mandoob_id ,   @Query("lang") String lang);

    /**
     * Sends the same mandoob_id and lang as get_From, plus a from_date.
     */
    @GET("get-date-to-LookUp.php?")
    Call<Days_Response> get_To(@Query("mandoob_id") String mandoob_id ,  @Query("from_date") String from_date ,   @Query("lang") String lang);

    @GET("get-order-detials.php?")
    Call<Orders_Response> get_Order_Details(@Query("order_id") String order_id , @Query("lang") String lang);

    @POST("accept-order.php")
    Call<Orders_Response> accept_order(@Body JsonObject jsonObject);

    /**
     * The id goes out as driver_id, not the mandoob_id name that the other GET methods use.
     */
    @GET("get-driver-wallet-balance.php")
    Call<SettingsResponse> getSettings(@Query("driver_id") String driver_id , @Query("lang") String lang);

    /**
     * Returns Statics_Response, the same type as get_statics, but posts to the filter script.
     */
    @POST("mandoob-statics-filter.php")
    Call<Statics_Response> get_from_to(@Body JsonObject jsonObject);

    @GET("mandoob-logout.php?")
    Call<com.velleren.user.mandobak.beans.Check_Model> logout(@Query("mandoob_id") String mandoob_id, @Query("lang") String lang);

    @POST("update_pass.php?")
    Call<Check_Model> update_password(@Body JsonObject jsonObject);

    @POST("check-number-exist.php")
    Call<Login_response> check_exist(@Body JsonObject jsonObject);



}
