/*
 * Lists the signed-in user's saved addresses from the server and lets the user pick one or go on
 * to add a new one. Arguments read in onCreate and onCreateView decide the toolbar title, where
 * the add button leads and what the confirm button reports. The list adapter writes the checked
 * row into pos and address_id. Confirm then reads pos to look up that row in address, builds a
 * label and hands it to the Get_Location listener before popping this screen. The address list is
 * fetched once per view creation, right after init has found the views.
 */
package com.velleren.user.mandobak.fragments;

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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.Get_Location;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.adapters.Address_adapter;
import com.velleren.user.mandobak.beans.Address_Response;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class My_address extends Fragment {


    AppCompatActivity activity1;
    Typeface typeface;
    String lang;
    Context context;
    ConnectionDetection connectionDetection;
    Toolbar toolbar;
    ImageView menu, back;
    TextView title;
    FragmentManager fragmentManager;
    ProgressBar progressBar;
    View view;
    TextView message;
    ImageView no_address;
    Button add, confirm;
    RecyclerView recyclerView;
    /**
     * Replaced by the server's list in the response callback; pos indexes into this list, so it
     * must hold the same rows the adapter shows.
     */
    ArrayList<Address_Response.Address_Model> address;
    Address_Response.Address_Model address_model;
    /**
     * One entry per address, filled with 0 when the list arrives and passed to the adapter
     * together with address.
     */
    ArrayList<Integer> check;
    /**
     * "1" means choosing a pick-up address and "2" a destination; null means a plain address list,
     * with confirm hidden.
     */
    String AddPickUp;
    String address_id;
    String type;
    /**
     * Stays -1 until the adapter reports a checked row; confirm refuses to continue while it is
     * -1.
     */
    int pos = -1;
    String region = "";
    /**
     * Non-null only when the caller passed pick_up_address; then the add button opens the picker
     * in destination mode.
     */
    String pick_up_address;
    Get_Location get_location;
    /**
     * When set, the add button pops the top back-stack entry before opening the picker, instead of
     * stacking the picker on top.
     */
    String more;
    int flag;

    /**
     * Leaves get_location null, so the pick-up and destination branches of confirm skip the
     * callback.
     */
    public My_address() {
    }

    /**
     * The listener given here receives the kind, address id and label when the user confirms a
     * choice.
     */
    public My_address(Get_Location get_Location) {
        this.get_location = get_Location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so they are set before onCreateView uses them for the title, the add target
        // and the confirm behaviour.
        if (getArguments() != null) {
            type = getArguments().getString("type");
            AddPickUp = getArguments().getString("AddPickUp");
            more=getArguments().getString("more");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_address, container, false);
        init();
        // pick_up_address only changes where the add button leads.
        if (getArguments() != null) {
            pick_up_address = getArguments().getString("pick_up_address");
        }
        // Replaces the default title that init set; any other AddPickUp value keeps that default.
        if (AddPickUp != null && AddPickUp.equals("1")) {
            title.setText(activity1.getResources().getString(R.string.choose_pick_address));
        }
        if (AddPickUp != null && AddPickUp.equals("2")) {
            title.setText(activity1.getResources().getString(R.string.choose_des_address));
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // more takes precedence over pick_up_address. The top back-stack entry is popped
                // before Pick_location is added with its own entry, and the picker gets no
                // AddPickUp value.
                if(more!=null)
                {
                    Fragment pick_location = new Pick_location(null);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "add");
                    pick_location.setArguments(bundle);
                    fragmentManager.popBackStack();
                    fragmentManager.beginTransaction().add(R.id.container, pick_location)
                            .addToBackStack(null)
                            .commit();
                }
                else if (pick_up_address != null) {
                    Fragment pick_location = new Pick_location(null);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "add");
                    bundle.putString("AddPickUp", "2");
                    pick_location.setArguments(bundle);
                    activity1.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, pick_location)
                            .addToBackStack(null)
                            .commit();
                } else {
                    Fragment pick_location = new Pick_location(null);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "add");
                    bundle.putString("AddPickUp", "1");
                    pick_location.setArguments(bundle);
                    activity1.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, pick_location)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // Without a pick mode there is nothing to report, so confirm is hidden.
        if (AddPickUp == null) {
            confirm.setVisibility(View.GONE);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming before any row is checked only shows a hint and keeps the screen
                // open.
                if (pos == -1)
                    Toast.makeText(context, activity1.getResources().getString(R.string.choose), Toast.LENGTH_SHORT).show();
                else {
                    if (AddPickUp != null && AddPickUp.equals("1")) {
                        // Builds a comma-joined label from the non-empty parts, in the order
                        // region, block, road, building, flat. For example, region "North", block
                        // "12", an empty road, building "5" and flat "3" give "North,12,5,3", and an
                        // empty region gives "12,5,3".
                        if (address.get(pos).getRegion_name() != null && !address.get(pos).getRegion_name().equals("")) {
                            region = address.get(pos).getRegion_name();
                        }
                        if (address.get(pos).getBlock() != null && !address.get(pos).getBlock().equals("")) {
                            region = region + "," + address.get(pos).getBlock();
                        }
                        if (address.get(pos).getRoad() != null && !address.get(pos).getRoad().equals("")) {
                            region = region + "," + address.get(pos).getRoad();
                        }
                        if (address.get(pos).getBuilding() != null && !address.get(pos).getBuilding().equals("")) {
                            region = region + "," + address.get(pos).getBuilding();
                        }
                        if (address.get(pos).getFlat_number() != null && !address.get(pos).getFlat_number().equals("")) {
                            region = region + "," + address.get(pos).getFlat_number();
                        }
                        if (region.startsWith(","))
                            region = region.substring(1);

                        // "pickup" and "dest" tell the listener which end of the trip the id and
                        // label belong to. The screen is popped right after the call. A screen that
                        // the system re-created has no listener.
                        if (get_location != null)
                            get_location.get_location("pickup", address.get(pos).getId(), region);
                        fragmentManager.popBackStack();
                    }
                    else if (AddPickUp != null && AddPickUp.equals("2")) {
                        if (address.get(pos).getRegion_name() != null && !address.get(pos).getRegion_name().equals("")) {
                            region = address.get(pos).getRegion_name();
                        }
                        if (address.get(pos).getBlock() != null && !address.get(pos).getBlock().equals("")) {
                            region = region + "," + address.get(pos).getBlock();
                        }
                        if (address.get(pos).getRoad() != null && !address.get(pos).getRoad().equals("")) {
                            region = region + "," + address.get(pos).getRoad();
                        }
                        if (address.get(pos).getBuilding() != null && !address.get(pos).getBuilding().equals("")) {
                            region = region + "," + address.get(pos).getBuilding();
                        }
                        if (address.get(pos).getFlat_number() != null && !address.get(pos).getFlat_number().equals("")) {
                            region = region + "," + address.get(pos).getFlat_number();
                        }
                        if (region.startsWith(","))
                            region = region.substring(1);

                        if (get_location != null)
                            get_location.get_location("dest", address.get(pos).getId(), region);
                        fragmentManager.popBackStack();
                    }
                else {
                    // Any other mode reports the caller's type argument as the kind, with the id
                    // and an empty label.
                    get_location.get_location(type, address.get(pos).getId(), "");
                    fragmentManager.popBackStack();
                }}

            }
        });
        // Without a connection no request is made, and the empty-state message and image are shown
        // at once.
        if (connectionDetection.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            Api_Service api_service = Config.getClient().create(Api_Service.class);
            // The request is keyed by the stored user's id and the language that init read.
            Call<Address_Response> call = api_service.get_Address(SharedPrefManager.getInstance(context).getUser().getId(), lang);
            call.enqueue(new Callback<Address_Response>() {
                @Override
                public void onResponse(Call<Address_Response> call, Response<Address_Response> response) {
                    // The spinner hides on every response, whatever its content.
                    progressBar.setVisibility(View.INVISIBLE);
                    Address_Response response1 = response.body();
                    // Rows appear only when the body is present, success is 1 and the list has
                    // items. Every other outcome shows the empty-state views.
                    if (response1 != null) {
                        if (response1.getSuccess() == 1) {
                            address = response1.getPlaces();
                            if (address.size() > 0) {
                                message.setVisibility(View.INVISIBLE);
                                no_address.setVisibility(View.INVISIBLE);
                                // Builds check to the same length as address, with one 0 per row,
                                // before the adapter is made from both.
                                for (int i = 0; i < address.size(); i++) {
                                    check.add(0);
                                }
                                Address_adapter adapter = new Address_adapter(context, address, check, AddPickUp, new Address_adapter.ListAllListeners() {
                                    @Override
                                    public void onItemCheck(String id, int pos) {
                                        address_id = id;
                                        My_address.this.pos = pos;

                                    }

                                    @Override
                                    public void onItemUncheck(String id, int pos) {
                                        address_id = id;
                                    }
                                });
                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                            } else {
                                message.setVisibility(View.VISIBLE);
                                no_address.setVisibility(View.VISIBLE);
                            }
                        } else {
                            message.setVisibility(View.VISIBLE);
                            no_address.setVisibility(View.VISIBLE);
                        }
                    } else {
                        message.setVisibility(View.VISIBLE);
                        no_address.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<Address_Response> call, Throwable t) {
                    // On failure the throwable's message is shown and the list stays empty.
                    progressBar.setVisibility(View.INVISIBLE);
                    message.setVisibility(View.VISIBLE);
                    no_address.setVisibility(View.VISIBLE);
                    Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, activity1.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            message.setVisibility(View.VISIBLE);
            no_address.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Must run after view is inflated, because it looks up views in it. The toolbar belongs to the
     * activity, so its title, font and back button are set for this screen here.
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
        title.setText(context.getResources().getString(R.string.my_address));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only "en" and "ar" select a font; for any other language typeface stays unset.
        if (lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if (lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        title.setTypeface(typeface);
        // Fresh lists each time the view is made, so check starts empty before the response adds
        // its rows.
        address = new ArrayList<>();
        check = new ArrayList<>();
        add = view.findViewById(R.id.add);
        confirm = view.findViewById(R.id.continu);
        message = view.findViewById(R.id.message);
        no_address = view.findViewById(R.id.no_address);
        recyclerView = view.findViewById(R.id.recycler);
        progressBar = view.findViewById(R.id.progressBar);
        // MULTIPLY tints the indeterminate spinner with the primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
    }
}
