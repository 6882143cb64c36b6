/*
 * Shows one image per URL in the given list. Each row inflates image_item1 once, and on every bind
 * Glide loads that position's URL into the row's image view. The row count is read from the list's
 * current size each time it is asked.
 */
package com.velleren.user.mandobak.mandoober.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velleren.user.mandobak.R;

import java.util.List;

/**
 * Thumbnails of an order's images, loaded from their URLs.
 */
public class Images_Adapter1 extends RecyclerView.Adapter<Images_Adapter1.MyViewHolder>
{
    private final Context mContext;
    private List<String> images;

    public Images_Adapter1(Context mContext, List<String> images) {
        this.mContext = mContext;
        this.images = images;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_item1, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Glide replaces any earlier load into the same view, so a recycled row shows only the
        // image for its new position.
        Glide.with(mContext).load(images.get(position)).into(holder.image);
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
