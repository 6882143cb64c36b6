/*
 * Shows a summary of an order built in earlier steps and submits it. onCreateView reads the order
 * and the payment id from the arguments, fills the summary and wires the confirm button.
 * confirm_order builds a JSON body, including images read and encoded by encode, and posts it. On
 * success it fires sendNotification, resets the back stack to My_Orders and opens a payment screen
 * for card methods. Every step after onCreateView uses the fields order and payment_id, so both
 * arguments must be present.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.activities.Payment;
import com.velleren.user.mandobak.activities.Payment2;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.Order_pref;
import com.velleren.user.mandobak.beans.Orders_Response;
import com.velleren.user.mandobak.beans.SendNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fifth step of the order flow: shows the order with its fees, total and payment method, and
 * sends it. Card payments ("2", "3") go on to the gateway; cash and wallet end at My_Orders.
 */
public class ConfirmOrderFragment extends Fragment {
    View view;
    AppCompatActivity activity1;
    Context context;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    ImageView menu, back;
    TextView title;
    ConnectionDetection connectionDetection;
    Typeface typeface;
    String lang;
    LinearLayout linearLayout;
    TextView note, fees, total, payment;
    Button confirm;
    ProgressBar progressBar;
    /**
     * Set only from the "order" argument; every later step reads it and assumes it is not null.
     */
    Order_pref order;
    String payment_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_confirm_order, container, false);
        init();
        // Read after init but before any view is filled, because the summary and confirm_order
        // both depend on these two values.
        if (getArguments() != null) {
            order = (Order_pref) getArguments().getSerializable("order");
            payment_id = getArguments().getString("payment_id");
        }
        // Position 4 of five dots lights the last dot, which marks this as the fifth step.
        createDots(4);
        note.setText(order.getNote());
        // The fee and the total get the currency word appended only when present; a null value
        // leaves the layout's default text.
        if (order.getDelivery_fees() != null)
            fees.setText(order.getDelivery_fees() + " " + activity1.getResources().getString(R.string.coin));
        if (order.getOrder_amount() != null)
            total.setText(order.getOrder_amount() + " " + activity1.getResources().getString(R.string.coin));
        // Putting the constant first in equals keeps a null payment id from throwing here. An id
        // outside 1 to 4 leaves the payment label unchanged.
        if ("1".equals(payment_id))
            payment.setText(activity1.getResources().getString(R.string.cash));
        if ("2".equals(payment_id))
            payment.setText(activity1.getResources().getString(R.string.benefit));
        if ("3".equals(payment_id))
            payment.setText(activity1.getResources().getString(R.string.credit));
        if ("4".equals(payment_id))
            payment.setText(activity1.getResources().getString(R.string.wallet));

        // Each click checks the connection first; confirm_order itself disables the button while a
        // request is running.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionDetection.isConnected()) {
                    confirm_order();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Needs view inflated first. It also keeps the activity's fragment manager, which the success
     * path uses to reset the back stack.
     */
    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.confirm_order));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
        linearLayout = view.findViewById(R.id.dotslayout);
        note = view.findViewById(R.id.note);
        fees = view.findViewById(R.id.fees);
        total = view.findViewById(R.id.total);
        payment = view.findViewById(R.id.payment);
        confirm = view.findViewById(R.id.confirm);
        confirm.setTypeface(typeface);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * Rebuilds the dot row from scratch. For current_position 4, the loop makes dots 0 to 4 and
     * gives the active drawable only to i equal to 4. Each dot gets 8-pixel margins on both sides.
     */
    private void createDots(int current_position) {
        linearLayout.removeAllViews();
        for (int i = 0; i < 5; i++) {
            ImageView dot = new ImageView(activity1);
            dot.setImageDrawable(ContextCompat.getDrawable(activity1, i == current_position ? R.drawable.dot_shape : R.drawable.inactive_dots));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            linearLayout.addView(dot, params);
        }
    }

    /**
     * Sends the order. The picked images travel in the JSON body as base64 text.
     */
    void confirm_order() {
        // The button stays disabled until one of the callbacks runs, so one tap sends only one
        // order at a time.
        progressBar.setVisibility(View.VISIBLE);
        confirm.setEnabled(false);
        final String client_id = SharedPrefManager.getInstance(activity1).getUser().getId();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("client_id", client_id);
        jsonObject.addProperty("pickup_id", order.getPick_up_address());
        jsonObject.addProperty("destination_id", order.getDestination_address());
        jsonObject.addProperty("instructions", order.getNote());
        jsonObject.addProperty("date_time_delivery", order.getDate_time_delivery());
        jsonObject.addProperty("mandoob_type", order.getMandoob_type());
        jsonObject.addProperty("delivery_fees", order.getDelivery_fees());
        jsonObject.addProperty("total", order.getOrder_amount());
        jsonObject.addProperty("payment_method", payment_id);
        jsonObject.addProperty("lang", lang);
        // The array is always added, and it is empty when there are no images or when every path
        // fails to read.
        JsonArray images = new JsonArray();
        if (order.getImages() != null) {
            for (String path : order.getImages()) {
                // A path that cannot be read yields null and is skipped without telling the user,
                // so the order goes out with only the images that did encode.
                String image = encode(path);
                if (image != null)
                    images.add(image);
            }
        }
        jsonObject.add("images", images);

        Api_Service apiService = Config.getClient().create(Api_Service.class);
        apiService.confirm_order(jsonObject).enqueue(new Callback<Orders_Response>() {
            @Override
            public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {
                progressBar.setVisibility(View.GONE);
                confirm.setEnabled(true);
                Orders_Response response1 = response.body();
                // A missing body counts as a network error; a body whose success is not 1, or that
                // has no order, shows the server's message instead.
                if (response1 == null) {
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                } else if (response1.getSuccess() != 1 || response1.getOrder() == null || response1.getOrder().isEmpty()) {
                    Toast.makeText(context, response1.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first returned order is used; its id feeds the notification and the
                    // payment screen.
                    Orders_Response.Order_Model new_order = response1.getOrder().get(0);
                    // Sent before navigating. Its outcome is ignored, so a failed notification
                    // never blocks the rest of this path.
                    sendNotification(client_id, new_order.getId());
                    if (response1.getMessage() != null)
                        Toast.makeText(context, response1.getMessage(), Toast.LENGTH_SHORT).show();
                    // Popping with a null name and the inclusive flag clears every back stack
                    // entry, which removes the order steps before My_Orders is pushed as the only
                    // entry.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().replace(R.id.container, new My_Orders()).addToBackStack("xyz").commit();
                    // Card methods open a payment activity over My_Orders: "2" picks Payment and
                    // "3" picks Payment2. Each gets the server's total, type "1" and the order id.
                    if (payment_id.equals("2") || payment_id.equals("3")) {
                        Intent intent = new Intent(context, payment_id.equals("2") ? Payment.class : Payment2.class);
                        intent.putExtra("total", new_order.getTotal());
                        intent.putExtra("type", "1");
                        intent.putExtra("order_id", new_order.getId());
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<Orders_Response> call, Throwable t) {
                // The button is enabled again, so the user can retry.
                progressBar.setVisibility(View.GONE);
                confirm.setEnabled(true);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Tells the drivers near the pickup address about the new order.
     */
    void sendNotification(String client_id, String order_id) {
        // Fires one request with the client id, language, pickup address and order id. Both
        // callbacks are empty, so success and failure look the same to the user.
        Api_Service apiService = Config.getClient().create(Api_Service.class);
        apiService.sendNotification(new SendNotification(client_id, lang, order.getPick_up_address(), order_id)).enqueue(new Callback<Check_Model>() {
            @Override
            public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
            }

            @Override
            public void onFailure(Call<Check_Model> call, Throwable t) {
            }
        });
    }

    /**
     * Reads the whole file into memory in chunks of up to 8192 bytes, then encodes it as a single
     * base64 line with NO_WRAP. For a 20000-byte file, the reads can return 8192, 8192 and 3616
     * bytes, and the result is 26668 characters. Any IOException, including a missing file,
     * returns null, and try-with-resources closes the stream either way.
     */
    private String encode(String path) {
        if (path == null)
            return null;
        try (FileInputStream in = new FileInputStream(new File(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }
}
