/*
 * Turns each saved address into one comma-joined line and, when AddPickUp is non-null, makes the
 * rows' check boxes act as a single-choice picker. The caller passes in the places list and a
 * parallel check list of 0/1 flags. Both are held by reference, and the adapter rewrites check in
 * place on every click. Each change is reported through ListAllListeners with the address id and
 * its row, and then the whole list is redrawn.
 */
package com.velleren.user.mandobak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.beans.Address_Response;

import java.util.ArrayList;

/**
 * The user's saved places. When a pickup or destination is being chosen (AddPickUp set), each row
 * has a check box; check holds one flag per row and only one row is checked at a time.
 */
public class Address_adapter extends RecyclerView.Adapter<Address_adapter.MyViewHolder>
{
    /**
     * Callbacks for the picker; onItemUncheck fires when the user clears the only checked row,
     * which leaves nothing selected.
     */
    public interface ListAllListeners {
        void onItemCheck(String id, int pos);

        void onItemUncheck(String id, int pos);
    }

    private final Context mContext;
    private ArrayList<Address_Response.Address_Model> places;
    ArrayList<Integer> check;
    String AddPickUp;
    ListAllListeners listener;

    public Address_adapter(Context mContext, ArrayList<Address_Response.Address_Model> places, ArrayList<Integer> check, String AddPickUp, ListAllListeners listener) {
        this.mContext = mContext;
        this.places = places;
        this.check = check;
        this.AddPickUp = AddPickUp;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.address_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Address_Response.Address_Model place = places.get(position);
        // A null region starts the text empty, and each non-empty part is appended after a comma.
        // So region "A", block "12", road null and building "5" give "A,12,5", while a null region
        // with block "12" gives ",12".
        String text = place.getRegion_name() == null ? "" : place.getRegion_name();
        String[] parts = {place.getBlock(), place.getRoad(), place.getBuilding(), place.getFlat_number()};
        for (String part : parts) {
            if (part != null && !part.equals("")) {
                text = text + "," + part;
            }
        }
        holder.address.setText(text);
        holder.check.setVisibility(AddPickUp == null ? View.GONE : View.VISIBLE);
        // check must have an entry for every row of places, or get(position) throws when that row
        // is bound.
        holder.check.setChecked(check.get(position) == 1);
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, since the
                // holder may now show another row.
                int pos = holder.getAdapterPosition();
                if (holder.check.isChecked()) {
                    // Clearing every flag before setting pos keeps at most one 1 in check.
                    for (int i = 0; i < check.size(); i++) {
                        check.set(i, 0);
                    }
                    check.set(pos, 1);
                    listener.onItemCheck(places.get(pos).getId(), pos);
                } else {
                    check.set(pos, 0);
                    listener.onItemUncheck(places.get(pos).getId(), pos);
                }
                // A full refresh is needed because clearing the flags can change rows other than
                // the tapped one.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView address;
        CheckBox check;

        public MyViewHolder(View itemView) {
            super(itemView);
            address = itemView.findViewById(R.id.address);
            check = itemView.findViewById(R.id.check);
        }
    }
}
