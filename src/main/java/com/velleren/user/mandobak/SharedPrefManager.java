/*
 * Every screen reaches persisted state through getInstance, which always wraps the application
 * context, and reads or writes typed values under fixed keys. Objects are stored as Gson JSON
 * strings and rebuilt on each read, so a returned user or order is a new object, not a shared
 * instance. Writes use apply, which updates the in-memory values at once and saves to disk later,
 * so a read right after a write sees the new value.
 */
package com.velleren.user.mandobak;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.mandoober.pojos.Orders_Response;

/**
 * The app's stored state: language, logged-in user and role, device token, and the driver's
 * accepted order, kept in one SharedPreferences file. One instance per application.
 */
public class SharedPrefManager {

    private static final String SHARED_PREF_NAME = "mandobak_prefs";
    private static final String KEY_LANG = "lang";
    private static final String KEY_USER = "user";
    private static final String KEY_DRIVER = "driver";
    private static final String KEY_TOKEN = "token";
    /**
     * Holds a plain order id through set_order and get_order, separate from the JSON order kept
     * under KEY_ORDER_GSON.
     */
    private static final String KEY_ORDER = "order_id";
    private static final String KEY_ORDER_GSON = "order_gson";
    private static final String KEY_CART = "cart";

    private static SharedPrefManager mInstance;
    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final Gson gson = new Gson();

    private SharedPrefManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is replaced only when a different application context arrives; an Activity
        // passed in is never held, as only its application context is kept.
        if (mInstance == null || mInstance.context != appContext) {
            mInstance = new SharedPrefManager(appContext);
        }
        return mInstance;
    }

    public String getLang() {
        // Defaults to "en"; the activities treat every value other than "ar" as English.
        return sharedPreferences.getString(KEY_LANG, "en");
    }

    public void setLang(String lang) {
        sharedPreferences.edit().putString(KEY_LANG, lang).apply();
    }

    /** The stored user, or a user with empty fields when nobody is logged in. */
    public User_response.User getUser() {
        String json = sharedPreferences.getString(KEY_USER, null);
        // A missing entry yields a new User, whose id Login_Activity then finds null or empty, and
        // so it shows the login form.
        if (json == null) {
            return new User_response.User();
        }
        return gson.fromJson(json, User_response.User.class);
    }

    public void userLogin(User_response.User user) {
        sharedPreferences.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    /** Forgets the user, the role and the orders; the language and device token stay. */
    public void logout() {
        // KEY_CART is not removed either, so the address count outlives a logout.
        sharedPreferences.edit()
                .remove(KEY_USER)
                .remove(KEY_DRIVER)
                .remove(KEY_ORDER)
                .remove(KEY_ORDER_GSON)
                .apply();
    }

    public boolean isDriver() {
        return sharedPreferences.getBoolean(KEY_DRIVER, false);
    }

    public void setDriver(boolean driver) {
        sharedPreferences.edit().putBoolean(KEY_DRIVER, driver).apply();
    }

    public String get_token() {
        // Defaults to an empty string, which send_Token then sends as the device token.
        return sharedPreferences.getString(KEY_TOKEN, "");
    }

    public void set_token(String token) {
        sharedPreferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public void set_order(String order_id) {
        sharedPreferences.edit().putString(KEY_ORDER, order_id).apply();
    }

    public String get_order() {
        return sharedPreferences.getString(KEY_ORDER, "");
    }

    /** Counts the addresses added. */
    public void add_Cart() {
        // Reads the current count, 0 when unset, and stores it plus one: 2 becomes 3.
        sharedPreferences.edit().putInt(KEY_CART, sharedPreferences.getInt(KEY_CART, 0) + 1).apply();
    }

    /** Stores the driver's accepted order as JSON. */
    public void save_gson(Orders_Response.Order_Model order) {
        sharedPreferences.edit().putString(KEY_ORDER_GSON, gson.toJson(order)).apply();
    }

    /** The driver's stored order, or null when none is stored. */
    public Orders_Response.Order_Model get_Order_Gson() {
        String json = sharedPreferences.getString(KEY_ORDER_GSON, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, Orders_Response.Order_Model.class);
    }
}
