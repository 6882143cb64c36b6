/*
 * Driver order lists backed by three server calls: new, current and past orders, all keyed by the
 * stored driver id and the language. onCreateView loads new orders at once. Each button builds a
 * fresh call for its list and passes it to get_Orders, which checks the connection, shows the
 * spinner and replaces the RecyclerView's adapter with the reply. Orders_Adapter is an inner
 * class, so its rows use this fragment's context, typeface and fragmentManager to open
 * Order_Details or Chat over the activity's container.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.pojos.Orders_Response;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's orders in three lists: new orders waiting for a driver, current ones and previous
 * ones. A row opens its details; an accepted order also opens its chat.
 */
public class My_Orders extends Fragment {

    AppCompatActivity activity1;
    Context context;
    View view;
    Toolbar toolbar;
    TextView title, message;
    ImageView menu, back;
    Typeface typeface;
    String lang, mandoob_id;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    Button new_orders, current, previous;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driver_orders, container, false);
        init();
        // api_service is final so the click listeners below can capture it. Each click asks it for
        // a new Call because a Retrofit Call can be enqueued only once.
        final Api_Service api_service = Config.getClient().create(Api_Service.class);
        get_Orders(api_service.getOrders(mandoob_id, lang));

        new_orders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Orders(api_service.getOrders(mandoob_id, lang));
            }
        });
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Orders(api_service.get_Current_Orders(mandoob_id, lang));
            }
        });
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_Orders(api_service.get_Past_Orders(mandoob_id, lang));
            }
        });
        return view;
    }

    private void init() {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = activity1.findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.my_orders));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // The driver id is read once here, and every list request this fragment makes sends it.
        mandoob_id = SharedPrefManager.getInstance(activity1).getUser().getId();
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
        new_orders = view.findViewById(R.id.new_orders);
        current = view.findViewById(R.id.current);
        previous = view.findViewById(R.id.previous);
        message = view.findViewById(R.id.message);
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        progressBar = view.findViewById(R.id.progressBar);
        // MULTIPLY tints the spinner's drawable with colorPrimary.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Shows the orders of one of the three lists, or the empty message when it has none.
     */
    void get_Orders(Call<Orders_Response> call) {
        // The connection is checked on each request. A button press while offline shows a toast
        // and leaves the current list and message unchanged.
        if (!connectionDetection.isConnected()) {
            Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        call.enqueue(new Callback<Orders_Response>() {
            @Override
            public void onResponse(Call<Orders_Response> call, Response<Orders_Response> response) {
                progressBar.setVisibility(View.GONE);
                Orders_Response orders_response = response.body();
                // Rows are shown only for a non-null body with success 1 and at least one order.
                // Anything else is treated as empty.
                if (orders_response != null && orders_response.getSuccess() == 1 && orders_response.getOrder() != null && orders_response.getOrder().size() > 0) {
                    message.setVisibility(View.GONE);
                    recyclerView.setAdapter(new Orders_Adapter(orders_response.getOrder()));
                } else {
                    message.setVisibility(View.VISIBLE);
                    // Clearing the adapter removes the rows of the list shown before, so switching
                    // to an empty list does not leave old orders under the message.
                    recyclerView.setAdapter(null);
                }
            }

            @Override
            public void onFailure(Call<Orders_Response> call, Throwable t) {
                // A failed request hides the spinner but keeps whatever list was shown before.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    class Orders_Adapter extends RecyclerView.Adapter<Orders_Adapter.MyViewHolder> {
        List<Orders_Response.Order_Model> orders;

        Orders_Adapter(List<Orders_Response.Order_Model> orders) {
            this.orders = orders;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.driver_order_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final Orders_Response.Order_Model order = orders.get(position);
            // For example, order id 15 named Groceries shows as "#15 Groceries", and total 7 shows
            // as 7 followed by the coin string.
            holder.order_name.setText("#" + order.getId() + " " + order.getOrder_name());
            holder.order_name.setTypeface(typeface);
            holder.total.setText(order.getTotal() + " " + context.getResources().getString(R.string.coin));
            // The listener is set on every bind, so a recycled row opens the order it now shows
            // and not the one it was first created for.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentManager.beginTransaction().replace(R.id.container, Order_Details.newInstance(order)).addToBackStack("xyz").commit();
                }
            });
            // Only an accepted order, on its way to pickup or delivery, has a chat with its client.
            if (order.getStatus().equals("1") || order.getStatus().equals("2")) {
                holder.chat.setVisibility(View.VISIBLE);
                holder.chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentManager.beginTransaction().replace(R.id.container, Chat.newInstance(order.getClient_id(), order.getId())).addToBackStack("xyz").commit();
                    }
                });
            } else {
                // The chat button is hidden explicitly because rows are recycled. Without this, a
                // row that last held a status 1 or 2 order would keep its button for an order with
                // another status.
                holder.chat.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        /**
         * Holds the three views of driver_order_item, looked up once per created row rather than
         * on every bind.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView order_name, total;
            Button chat;

            MyViewHolder(View itemView) {
                super(itemView);
                order_name = itemView.findViewById(R.id.order_name);
                total = itemView.findViewById(R.id.total);
                chat = itemView.findViewById(R.id.chat);
            }
        }
    }
}
