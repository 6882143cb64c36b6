/*
 * Binds chat messages to a RecyclerView using two row layouts chosen by sender. Messages whose
 * from_type is "1" use my_message and show the client's name and image; all others use
 * sofra_message and show the driver's name and image. getItemViewType and onBindViewHolder make
 * the same from_type test, so each row is filled with the data that matches its layout. Every
 * field is reset when its value is missing, so recycled rows keep no stale text or image. The list
 * is held by reference, so the adapter must be notified after the list changes for the rows to
 * update.
 */
package com.velleren.user.mandobak.mandoober.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Messages_Response;

import java.util.ArrayList;

public class DriverChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final Context mContext;
    private ArrayList<Messages_Response.Messages_Model> messages;
    String lang;
    FragmentManager fragmentManager;

    public DriverChatAdapter(Context mContext, ArrayList<Messages_Response.Messages_Model> messages) {
        this.messages = messages;
        this.mContext = mContext;

        lang=SharedPrefManager.getInstance(mContext).getLang();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Both layouts use the same MyViewHolder, so each must contain the ids name, text, date
        // and image.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(mContext).inflate(R.layout.my_message,parent, false);
                return new MyViewHolder(view);

            case 2:
                view = LayoutInflater.from(mContext).inflate(R.layout.sofra_message,parent, false);
                return new MyViewHolder(view);


        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {

        // from_type must be non-null. "1" gives type 1, and any other value, such as "2" or "0",
        // gives type 2.
        if(messages.get(position).getFrom_type().equals("1"))
        {
            return 1;
        }

        else {
            return 2;

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A fade from transparent to opaque over 500 ms runs on every bind, including rows rebound
        // while scrolling.
        setFadeAnimation(holder.itemView);
        Messages_Response.Messages_Model messages_model = messages.get(position);
        // A null message is set explicitly so that a recycled row does not keep the previous row's
        // text.
        if (messages_model.getMessage() != null) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.message.setText(messages_model.getMessage());
        } else {
            ((MyViewHolder) holder).message.setText(null);
        }

        if (messages_model.getFrom_type().equals("1")) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.name.setText(messages_model.getClient_name());
            // The image is loaded only for a non-empty URL. If loading fails, app_icon is shown.
            // Without a URL, the image that a recycled row still holds is cleared.
            if (messages_model.getClient_image()!= null &&!messages_model.getClient_image() .equals(""))
            {

                Glide.with(mContext).load(messages_model.getClient_image())
                        .apply(new RequestOptions().error(mContext.getResources().getDrawable(R.drawable.app_icon)))
                        .into(myViewHolder.imageView);
            } else {
                Glide.with(mContext).clear(myViewHolder.imageView);
            }

        } else {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            // For mandoob_name "A", the label reads the mandoober string followed by " (A) :". A
            // null name is concatenated as "null".
            myViewHolder.name.setText(mContext.getResources().getString(R.string.mandoober)+ " (" + messages_model.getMandoob_name() + ") :");
            if (messages_model.getMandoob_image()!= null &&!messages_model.getMandoob_image() .equals(""))
            {

                Glide.with(mContext).load(messages_model.getMandoob_image())
                        .apply(new RequestOptions().error(mContext.getResources().getDrawable(R.drawable.app_icon)))
                        .into(myViewHolder.imageView);
            } else {
                Glide.with(mContext).clear(myViewHolder.imageView);
            }

        }
        // The date string is shown as received; null clears the field for the same recycling
        // reason as the message text.
        if (messages_model.getDate_added() != null) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.time.setText(messages_model.getDate_added());
        } else {
            ((MyViewHolder) holder).time.setText(null);
        }

    }
    @Override
    public int getItemCount() {
        return messages.size();
    }
    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    /**
     * One holder type serves both layouts. Its views are looked up once per inflated row and
     * reused each time the row is recycled.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView message;
        private final TextView time;
        ImageView imageView;
        public   View view;
        public MyViewHolder(View itemView) {
            super(itemView);
            view=itemView;
            name=view.findViewById(R.id.name);
            message =view. findViewById(R.id.text);
            time =view. findViewById(R.id.date);
            imageView =view. findViewById(R.id.image);


        }
    }
}
