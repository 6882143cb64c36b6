/*
 * Loads each image path into a thumbnail with Glide and reports taps to the Complete_Order
 * fragment by row index, so the fragment decides what happens to that image. The images list is
 * held by reference, not copied, so the rows follow its changes only after the adapter is
 * notified.
 */
package com.velleren.user.mandobak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.fragments.Complete_Order;

import java.util.ArrayList;

/**
 * Thumbnails of the images picked for a new order, from their file paths. Tapping one lets the
 * user pick again through Complete_Order.getposition.
 */
public class Images_Adapter extends RecyclerView.Adapter<Images_Adapter.MyViewHolder>
{
    private final Context mContext;
    private ArrayList<String> images;
    Complete_Order complete_order;

    public Images_Adapter(Context mContext, ArrayList<String> images, Complete_Order complete_order) {
        this.mContext = mContext;
        this.images = images;
        this.complete_order = complete_order;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_item1, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Glide loads asynchronously into the recycled view, replacing whatever image that view
        // showed for an earlier row.
        Glide.with(mContext).load(images.get(position)).into(holder.image);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read at tap time so it matches the list as it is now, not as it was
                // when the row was bound.
                complete_order.getposition(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
