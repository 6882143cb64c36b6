/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method maps to one server script
 * relative to the client's base URL. Calling a method only builds a Call, and nothing is sent
 * until execute or enqueue runs. Data goes either as query parameters or as a request body that
 * the client's converter serializes, and nearly every call passes a lang code. Responses are
 * parsed into the bean type named in each Call, and related endpoints often share one bean type.
 */
package com.velleren.user.mandobak;

import com.velleren.user.mandobak.beans.About_Response;
import com.velleren.user.mandobak.beans.Address_Response;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.Complain_response;
import com.velleren.user.mandobak.beans.DistanceResponse;
import com.velleren.user.mandobak.beans.Fees_Response;
import com.velleren.user.mandobak.beans.Info_response;
import com.velleren.user.mandobak.beans.Login_response;
import com.velleren.user.mandobak.beans.Messages_Response;
import com.velleren.user.mandobak.beans.Notifications_Response;
import com.velleren.user.mandobak.beans.Order_pref;
import com.velleren.user.mandobak.beans.Orders_Response;
import com.velleren.user.mandobak.beans.PaymentMethodsResponse;
import com.velleren.user.mandobak.beans.QuestionsResponse;
import com.velleren.user.mandobak.beans.Questions_Response;
import com.velleren.user.mandobak.beans.Region_Model;
import com.velleren.user.mandobak.beans.SendNotification;
import com.velleren.user.mandobak.beans.SettingsResponse;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.beans.Verify_Model;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit implements this at run time through create, as Forget_Pass does with
 * Config.getClient(). A Call can be executed only once, so repeating a request needs clone or a
 * fresh call.
 */
public interface Api_Service {
    ///Authontication urls
    @POST("login.php?")
    Call<User_response> login(@Body JsonObject jsonObject);

    /**
     * Sign-up is parsed into the same User_response type as login.
     */
    @POST("registerations.php")
    Call<User_response> signup(@Body JsonObject jsonObject);

    /**
     * The fields go as a raw JsonObject body, so the caller alone chooses the keys sent, and
     * nothing here checks them.
     */
    @POST("check-client-have-order.php")
    Call<Order_pref> check_order(@Body JsonObject data);

    /**
     * Phone verification is a GET, so phone, lang and email travel in the query string. Retrofit
     * leaves out any query parameter whose value is null.
     */
    @GET("phone-verification.php?")
    Call<Verify_Model> verifyPhone(@Query("phone") String phone, @Query("lang") String lang, @Query("email") String email);

    ///Profile urls
    @POST("update_pass.php?")
    Call<Check_Model> update_password(@Body JsonObject jsonObject);

    //Order urls
    @POST("add-order.php")
    Call<Orders_Response> confirm_order(@Body JsonObject jsonObject);

    /**
     * Current and previous orders share Orders_Response and the same client_id and lang
     * parameters; only the script path differs.
     */
    @GET("get-current-orders.php?")
    Call<Orders_Response> get_Current_Orders(@Query("client_id") String client_id, @Query("lang") String lang);

    @GET("get-previous-orders.php?")
    Call<Orders_Response> get_Past_Orders(@Query("client_id") String client_id, @Query("lang") String lang);

    /**
     * Order details also come back as Orders_Response, looked up by order_id rather than
     * client_id.
     */
    @GET("get-order-detials.php?")
    Call<Orders_Response> get_Order_Details(@Query("order_id") String order_id, @Query("lang") String lang);

    @GET("get-regions.php?")
    Call<Region_Model> get_regions(@Query("lang") String lang);

    @POST("add-rate.php")
    Call<Check_Model> add_rate(@Body JsonObject jsonObject);

    ///Addresses urls
    @POST("edit-client-address.php")
    Call<Address_Response> edit_Address(@Body Address_Response.Address_Model address);

    @POST("add-client-destination-pickUp.php")
    Call<Address_Response> add_address(@Body JsonObject jsonObject);

    /**
     * Listing, adding, editing and deleting places all return Address_Response.
     */
    @GET("get-client-places.php")
    Call<Address_Response> get_Address(@Query("client_id") String client_id, @Query("lang") String lang);

    /**
     * Deletion is sent as a GET, with both client_id and the address id in the query.
     */
    @GET("delete-client-address.php?")
    Call<Address_Response> deleteAddress(@Query("client_id") String client_id, @Query("id") String id, @Query("lang") String lang);

    ///Notifications urls
    @GET("get-notify.php?")
    Call<Notifications_Response> get_Notifcations(@Query("client_id") String client_id, @Query("lang") String lang);

    @GET("get_about.php?")
    Call<About_Response> get_About(@Query("lang") String lang);

    @GET("get-terms-conditions.php?")
    Call<About_Response> get_Terms(@Query("lang") String lang);

    @GET("get-questions.php?")
    Call<Questions_Response> get_Questions(@Query("lang") String lang);

    @GET("app_info.php?")
    Call<Info_response> get_contacts(@Query("lang") String lang);

    ///Compalins urls
    @POST("add-complaint-message.php")
    Call<Complain_response> add_message(@Body Complain_response.Complain jsonObject);

    /**
     * Unlike getMessages, listing complaints also sends a user_type, passed through as a String.
     */
    @GET("get-complains.php?")
    Call<Complain_response> get_complains(@Query("client_id") String client_id, @Query("lang") String lang, @Query("user_type") String user_type);

    @GET("get-message-by-complain-id.php")
    Call<Complain_response> getMessages(@Query("complaint_id") String complaint_id, @Query("lang") String lang);

    ///Messages urls
    @POST("add-chat.php")
    Call<Messages_Response> send_message(@Body JsonObject jsonObject);

    /**
     * Chat history is selected by client, order and a type value. New entries go through
     * send_message as a JsonObject body.
     */
    @GET("get-chat.php?")
    Call<Messages_Response> get_messages(@Query("client_id") String client_id, @Query("order_id") String order_id, @Query("lang") String lang, @Query("type") String type);

    @GET("get-payment-methods.php")
    Call<PaymentMethodsResponse> getPaymentMethods(@Query("client_id") String client_id, @Query("lang") String lang, @Query("type") String type);

    ///firebase token url
    @POST("update-token.php")
    Call<Login_response> send_Token(@Body JsonObject jsonObject);

    ///delivery fees url
    @GET("get-delivery-fees.php")
    Call<Fees_Response> get_fees(@Query("pickup_id") String pickup_id, @Query("destination_id") String destination_id, @Query("money") String money, @Query("lang") String lang);

    /**
     * Logout reports only through Check_Model, as do the password update, rating, payment result,
     * cancel and sendNotification calls.
     */
    @GET("logout.php?")
    Call<Check_Model> logout(@Query("client_id") String client_id, @Query("lang") String lang);

    ///payemnt result
    @GET("payment-result.php?")
    Call<Check_Model> check_payment_result(@Query("client_id") String client_id, @Query("session_id") String session_id, @Query("order_id") String order_id, @Query("type") String type, @Query("amount") String amount);

    /**
     * Forget_Pass posts phone, lang and type here and reads getSuccess, getMessage and
     * getClient_id from the Login_response.
     */
    @POST("check-number-exist.php")
    Call<Login_response> check_exist(@Body JsonObject jsonObject);

    @GET("get-setting.php")
    Call<SettingsResponse> getSettings(@Query("client_id") String client_id, @Query("lang") String lang);

    /**
     * Distance is requested with saved pickup and destination ids, not coordinates. get_fees
     * likewise takes pickup_id and destination_id, plus a money value.
     */
    @GET("calculate-distance.php")
    Call<DistanceResponse> calculateDistance(@Query("client_id") String client_id, @Query("lang") String lang, @Query("pickup_id") String pickup_id, @Query("destination_id") String destination_id);

    @GET("get-common-questions.php")
    Call<QuestionsResponse> getQuestions(@Query("client_id") String client_id, @Query("lang") String lang);

    ///cancel order
    @GET("client-cancel-order.php")
    Call<Check_Model> cancelOrder(@Query("client_id") String client_id, @Query("mandoob_id") String mandoob_id, @Query("order_id") String order_id, @Query("lang") String lang);

    /**
     * The whole SendNotification object is serialized as the body, unlike the JsonObject bodies
     * used by most POST methods here.
     */
    @POST("send-notification.php")
    Call<Check_Model> sendNotification(@Body SendNotification jsonObject);
}
