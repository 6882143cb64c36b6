/*
 * Binds notification models to rows that show the message and the date as received, with no
 * formatting and no click handling. The list is held by reference, so entries added to it appear
 * only once the caller notifies the adapter.
 */
package com.velleren.user.mandobak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.beans.Notifications_Response;

import java.util.List;

/**
 * One row per notification: its message and the date it was added.
 */
public class Notifications_Adapter extends RecyclerView.Adapter<Notifications_Adapter.MyViewHolder>
{
    private final Context mContext;
    private List<Notifications_Response.Notification_Model> notifications;

    public Notifications_Adapter(Context mContext, List<Notifications_Response.Notification_Model> notifications) {
        this.mContext = mContext;
        this.notifications = notifications;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.notification_item, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Both fields are read from the same list entry; a null string leaves its TextView empty.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.message.setText(notifications.get(position).getMessage());
        holder.date.setText(notifications.get(position).getDate_added());
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once per holder and reused each time the row is rebound.
         */
        TextView message, date;

        public MyViewHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message);
            date = itemView.findViewById(R.id.date);
        }
    }
}
