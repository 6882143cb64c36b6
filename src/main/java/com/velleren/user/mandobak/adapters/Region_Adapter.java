/*
 * Lists region names as tappable rows. A tap gives the Region_class object itself, not its name or
 * index, to the Add_Address fragment through get_region. The regions list is held by reference, so
 * the rows show its current contents whenever the fragment notifies the adapter after changing it.
 */
package com.velleren.user.mandobak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.beans.Region_Model;
import com.velleren.user.mandobak.fragments.Add_Address;

import java.util.ArrayList;

/**
 * Region names under Add_Address's region field. A tap hands the region to Add_Address.get_region.
 */
public class Region_Adapter extends RecyclerView.Adapter<Region_Adapter.MyViewHolder>
{
    private final Context mContext;
    /**
     * Only getName is read from each entry for display; the whole entry is what a tap passes on.
     */
    private ArrayList<Region_Model.Region_class> regions;
    Add_Address add_address;

    public Region_Adapter(Context mContext, ArrayList<Region_Model.Region_class> regions, Add_Address add_address) {
        this.mContext = mContext;
        this.regions = regions;
        this.add_address = add_address;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.region_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.name.setText(regions.get(position).getName());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so the region passed matches the row the user
                // sees even after the list changed and was refreshed.
                add_address.get_region(regions.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }
}
