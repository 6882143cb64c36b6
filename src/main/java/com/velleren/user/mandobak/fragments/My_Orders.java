/*
 * Lists the stored customer's orders in one of two tabs and lets the user act on each row.
 * get_Orders fetches the chosen tab from the server and puts the result into an Orders_Adapter,
 * whose rows show a set of buttons that depends on the order's status. cancel_order and rate_order
 * first ask for confirmation or a rating in a dialog, then send the request with reload().
 * reload() shows the server's message and, on success, fetches the same tab again through the
 * shared previous_tab flag. Track_Order and Chat replace this fragment on the activity's container
 * and go on the back stack, so Back returns here and rebuilds the view on the current tab.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.Orders_Response;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The customer's current (new, accepted, picked up) and previous (delivered, cancelled) orders.
 * The row of an order on its way (accepted or picked up) opens Track_Order, which follows its
 * driver; the buttons open the chat, cancel a new order or rate a delivered one.
 */
public class My_Orders extends Fragment {

    AppCompatActivity activity1;
    Toolbar toolbar;
    TextView title;
    ImageView menu, back;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    View view;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ImageView image;
    TextView message, current, previous;
    /**
     * Holds the tab last asked for by get_Orders; reload() reads it so that a successful cancel or
     * rating refreshes the tab the user is looking at.
     */
    boolean previous_tab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_client_orders, container, false);
        init();
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Orders(false);
            }
        });
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Orders(true);
            }
        });
        get_Orders(false);
        return view;
    }

    /**
     * Reads the toolbar from the host activity, so the activity layout must contain R.id.toolbar
     * with its title, menu and back views; this fragment only sets the title text, shows back and
     * picks the font.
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
        title.setText(context.getResources().getString(R.string.my_orders));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // The font is chosen from the stored language; for any value other than "en" or "ar",
        // typeface stays null and the views keep their default font.
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        message = view.findViewById(R.id.message);
        image = view.findViewById(R.id.image);
        current = view.findViewById(R.id.current);
        previous = view.findViewById(R.id.previous);
        message.setTypeface(typeface);
        current.setTypeface(typeface);
        previous.setTypeface(typeface);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * The tab buttons are recoloured before the connection check, so when offline the chosen tab
     * is highlighted while the list still shows the other tab's orders and only a toast appears.
     */
    void get_Orders(boolean previous_tab) {
        this.previous_tab = previous_tab;
        current.setBackgroundResource(previous_tab ? android.R.color.darker_gray : R.color.colorPrimary);
        previous.setBackgroundResource(previous_tab ? R.color.colorPrimary : android.R.color.darker_gray);
        if (!connectionDetection.isConnected()) {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        Api_Service client = Config.getClient().create(Api_Service.class);
        String id = SharedPrefManager.getInstance(context).getUser().getId();
        // Both endpoints take the same customer id and language; only the tab decides which one is
        // called.
        Call<Orders_Response> call = previous_tab ? client.get_Past_Orders(id, lang) : client.get_Current_Orders(id, lang);
        call.enqueue(new Callback<Orders_Response>() {
            @Override
            public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {
                progressBar.setVisibility(View.GONE);
                Orders_Response response1 = response.body();
                // A missing body, a success flag other than 1, or an absent or empty list all lead
                // to the empty-state message and image, and the adapter is removed so old rows
                // vanish. Example: success 1 with zero orders still shows the empty state.
                if (response1 != null && response1.getSuccess() == 1 && response1.getOrder() != null && response1.getOrder().size() > 0) {
                    message.setVisibility(View.GONE);
                    image.setVisibility(View.GONE);
                    recyclerView.setAdapter(new Orders_Adapter(response1.getOrder()));
                } else {
                    message.setVisibility(View.VISIBLE);
                    image.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(null);
                }
            }

            @Override
            public void onFailure(Call<Orders_Response> call, Throwable t) {
                // On a transport failure, the list and the empty-state views are left as they
                // were.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the server's message, then reloads the list on success.
     */
    Callback<Check_Model> reload() {
        // Each call gets its own callback instance; it holds no state of its own and reads
        // previous_tab only when the response arrives.
        return new Callback<Check_Model>() {
            @Override
            public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
                Check_Model response1 = response.body();
                if (response1 == null) {
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context, response1.getMessage(), Toast.LENGTH_SHORT).show();
                // The server's message is shown whether or not the request succeeded; only success
                // 1 triggers the refetch, which shows the progress bar while it loads.
                if (response1.getSuccess() == 1)
                    get_Orders(previous_tab);
            }

            @Override
            public void onFailure(Call<Check_Model> call, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Needs the order's driver id as well as the order's own id; nothing is sent unless Yes is
     * pressed, and No just closes the dialog.
     */
    void cancel_order(final Orders_Response.Order_Model order) {
        new AlertDialog.Builder(activity1, R.style.MyAlertDialogLanguages)
                .setMessage(getResources().getString(R.string.sure_cancel))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Api_Service client = Config.getClient().create(Api_Service.class);
                        client.cancelOrder(SharedPrefManager.getInstance(context).getUser().getId(), order.getMandoob_id(), order.getId(), lang).enqueue(reload());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), null)
                .show();
    }

    /**
     * Inflated with no parent because the dialog supplies the container for the rating layout.
     */
    void rate_order(final Orders_Response.Order_Model order) {
        View rate_view = LayoutInflater.from(context).inflate(R.layout.rate_popup, null);
        final RatingBar rating = rate_view.findViewById(R.id.rating);
        new AlertDialog.Builder(activity1, R.style.MyAlertDialogLanguages)
                .setView(rate_view)
                .setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("client_id", SharedPrefManager.getInstance(context).getUser().getId());
                        jsonObject.addProperty("mandoob_id", order.getMandoob_id());
                        jsonObject.addProperty("order_id", order.getId());
                        // The rating is truncated to a whole number and sent as text, so 3.5 stars
                        // becomes "3" and 0.5 becomes "0".
                        jsonObject.addProperty("rate", String.valueOf((int) rating.getRating()));
                        jsonObject.addProperty("lang", lang);
                        Api_Service client = Config.getClient().create(Api_Service.class);
                        client.add_rate(jsonObject).enqueue(reload());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }

    /**
     * Keeps the list it was given; a new adapter is built for each successful fetch rather than
     * this one being updated.
     */
    class Orders_Adapter extends RecyclerView.Adapter<Orders_Adapter.Holder> {
        List<Orders_Response.Order_Model> orders;

        Orders_Adapter(List<Orders_Response.Order_Model> orders) {
            this.orders = orders;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(context).inflate(R.layout.client_order_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Orders_Response.Order_Model order = orders.get(position);
            // The status string is parsed as an int and used as an index into the order_states
            // array. With the checks below, this means 0 is new, 1 and 2 are on the way, and 3 is
            // delivered, so the array order must match those codes.
            String[] states = context.getResources().getStringArray(R.array.order_states);
            int state = Integer.parseInt(order.getStatus());
            holder.order_no.setText(context.getResources().getString(R.string.order_number, order.getId()));
            holder.status.setText(states[state]);
            holder.total.setText(order.getTotal() + " " + context.getResources().getString(R.string.coin));
            // All three buttons have their visibility set on every bind because holders are
            // recycled; leaving one unset would keep the previous row's state. Example: a status 2
            // row shows only Chat.
            holder.chat.setVisibility(state == 1 || state == 2 ? View.VISIBLE : View.GONE);
            holder.cancel.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
            holder.rate.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
            // Listeners are set on every bind so that a recycled holder acts on its current order;
            // a tap on a row whose status is not 1 or 2 does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (state == 1 || state == 2) {
                        fragmentManager.beginTransaction().replace(R.id.container, Track_Order.newInstance(order)).addToBackStack("xyz").commit();
                    }
                }
            });
            holder.chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat is opened with the customer id and the order id.
                    Chat chat = Chat.newInstance(SharedPrefManager.getInstance(context).getUser().getId(), order.getId());
                    fragmentManager.beginTransaction().replace(R.id.container, chat).addToBackStack("xyz").commit();
                }
            });
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel_order(order);
                }
            });
            holder.rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate_order(order);
                }
            });
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView order_no, status, total;
            Button chat, cancel, rate;

            Holder(View itemView) {
                super(itemView);
                order_no = itemView.findViewById(R.id.order_no);
                status = itemView.findViewById(R.id.status);
                total = itemView.findViewById(R.id.total);
                chat = itemView.findViewById(R.id.chat);
                cancel = itemView.findViewById(R.id.cancel);
                rate = itemView.findViewById(R.id.rate);
                // Fonts are set once, when the holder is made, since typeface does not change
                // while this fragment lives; total and the buttons keep their default font.
                order_no.setTypeface(typeface);
                status.setTypeface(typeface);
            }
        }
    }
}
