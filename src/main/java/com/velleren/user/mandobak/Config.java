/*
 * Holds the backend address and hands out one shared Retrofit client, rebuilt only when BASE_URL
 * differs from the address the cached client was built with. Screens read BASE_URL directly to
 * build page addresses and call getClient() to create service interfaces.
 */
package com.velleren.user.mandobak;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's address and the Retrofit client for it. BASE_URL ends with "/"; it comes from the
 * system property "mandobak.base_url" and may be changed, after which the next getClient() uses it.
 */
public class Config {

    public static String BASE_URL = System.getProperty("mandobak.base_url", "http://localhost:8080/");

    private static Retrofit retrofit;
    private static String retrofitUrl;

    public static Retrofit getClient() {
        // Comparing against retrofitUrl lets a changed BASE_URL take effect on the next call; a
        // null check alone would keep the first client forever.
        if (retrofit == null || !BASE_URL.equals(retrofitUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Replies come back on the main thread, as Retrofit does by itself on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            retrofitUrl = BASE_URL;
        }
        return retrofit;
    }
}
