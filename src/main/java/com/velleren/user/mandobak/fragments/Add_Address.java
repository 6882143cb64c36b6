/*
 * Runs an address form where the user enters phone, region, block, street, building, flat and
 * delivery notes, then saves it through the add_address API call. On view creation it sets the
 * toolbar title from the "type" and "AddPickUp" arguments, loads the region list asynchronously
 * into regions and pre-fills the phone from the stored user. Touching or typing in the region
 * field fills a RecyclerView through Region_Adapter, which calls get_region back to fix region_id.
 * Confirm checks the required fields, posts the form with coordinates taken from the "address"
 * argument, reports the saved address to Get_Location where one was given, and pops the back stack
 * twice.
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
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

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.Get_Location;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.adapters.Region_Adapter;
import com.velleren.user.mandobak.beans.Address_Response;
import com.velleren.user.mandobak.beans.Region_Model;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Add_Address extends Fragment {
    EditText apartment,phone,block,street1,building,note;
    AppCompatActivity activity1;
    View view;
    /**
     * Holds the display string built in the success handler. It starts empty and is extended part
     * by part there.
     */
    String region="";
    Context context;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    String lang;
    AutoCompleteTextView region1;
    Button confirm;
    RecyclerView recyclerView;
    Typeface typeface;
    TextView title;
    Toolbar toolbar;
    ImageView menu,back;
    TextView txt,txt1,txt2,txt3,txt4,txt5,txt6;
    String phone_txt,region_txt,block_txt,street_txt,building_txt,apartment_txt,note_txt;
     /**
      * regions is the full list from the server and stays empty until that request succeeds.
      * suggest is the filtered subset the TextWatcher rebuilds on each edit. Both are replaced in
      * init.
      */
     ArrayList<Region_Model.Region_class>suggest,regions;
    String pick_up_address;
    ProgressBar progressBar;
    /**
     * Sent as the "region" property on confirm. get_region sets it, and each touch on the region
     * field clears it to "". It stays null if the field is never touched.
     */
    String region_id;
    Region_Model.Region_class region_clas;
    /**
     * type selects the title, the payload "type" and the success branch: "1" means pick-up, "add"
     * means a plain address, and any other value means destination. AddPickUp only refines the
     * title when type is "add".
     */
    String type,AddPickUp;
    Address_Response.Address_Model address;
    /**
     * Only the one-argument constructor sets this. A form built through the no-argument
     * constructor leaves it null, so the success handler checks it before each call.
     */
    Get_Location get_location;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, for
     * example after a configuration change.
     */
    public Add_Address() {
    }

    public Add_Address(Get_Location get_location) {
        this.get_location = get_location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read once here. address must carry the coordinates, because confirm
        // reads getLat and getLang from it without a null check.
        if (getArguments() != null) {
            address=(Address_Response.Address_Model) getArguments().getSerializable("address");
            type=getArguments().getString("type");
            AddPickUp=getArguments().getString("AddPickUp");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_add__address, container, false);
        // Must run first, because everything below uses context, connectionDetection, the views
        // and the two lists that init assigns.
        init();
        // Title choice, traced: type "1" gives the pick-up title; "add" with AddPickUp "1" also
        // gives pick-up, "2" gives destination, and null or any other value gives address details;
        // any other type gives destination and also reads pick_up_address.
        if(type.equals("1")){
            title.setText(context.getResources().getString(R.string.pick_addres));
        }else {
            if(type.equals("add")&&AddPickUp!=null&&AddPickUp.equals("1")){
                title.setText(context.getResources().getString(R.string.pick_addres));
            }else if(type.equals("add")&&AddPickUp!=null&&AddPickUp.equals("2")){
                title.setText(context.getResources().getString(R.string.dest_address));
            }
            else if(type.equals("add"))
            {
                title.setText(context.getResources().getString(R.string.address_details));
            }
            else {
                title.setText(context.getResources().getString(R.string.dest_address));

                pick_up_address=getArguments().getString("pick_up_address");
            }
        }


        // Regions are fetched once per view creation. The call is asynchronous, so a touch on the
        // region field before the reply arrives shows the still-empty list.
        if (connectionDetection.isConnected()) {
            Api_Service apiService =
                    Config.getClient().create(Api_Service.class);
            Call<Region_Model> call = apiService.get_regions(lang);
            call.enqueue(new Callback<Region_Model>() {
                @Override
                public void onResponse(Call<Region_Model> call, final Response<Region_Model> response) {
                    if (response != null && response.body() != null) {
                        // regions is replaced only when success is 1 and the list is non-empty.
                        // Otherwise it keeps the empty list from init, and filtering finds
                        // nothing.
                        if(response.body().getSuccess()==1) {
                            if (response.body().getRegions().size() > 0) {
                                regions = response.body().getRegions();

                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<Region_Model> call, Throwable t) {
                    // A failed request only shows a toast; nothing retries, so regions stays empty
                    // for this view.
                    Toast.makeText(getContext(), activity1.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            });
        }else
        {
            Toast.makeText(getContext(), activity1.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }

        // Pre-fills the phone from the stored user. The user can still edit it before confirming.
        if(SharedPrefManager.getInstance(getContext()).getUser().getPhone()!=null) {
            phone.setText(SharedPrefManager.getInstance(getContext()).getUser().getPhone());
        }

        // Each touch resets region_id, so a region picked earlier is not sent once the text may
        // have changed. It then shows the full region list. Returning false lets the field still
        // handle the touch for focus and cursor.
        region1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                region_id="";
                Region_Adapter adapter=new Region_Adapter(context,regions,Add_Address.this);
                LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(recyclerViewLayoutManager);
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
                region1.dismissDropDown();
                return false;
            }

        });

        // The region list is shown in the RecyclerView, so each path here dismisses the
        // AutoCompleteTextView's own dropdown.
        region1.dismissDropDown();
        region1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                Log.d("jjjjjj",String.valueOf(count)+s);
                // count is the number of characters just inserted. An insertion filters on the
                // whole current text; a deletion has count 0 and shows the full list. For example,
                // typing "a" into an empty field filters by "a", and deleting one letter of "ab"
                // first shows every region.
                suggest.clear();
                if (count>0) {

                    for (int i = 0; i < regions.size(); i++) {

                        // Both the name and the typed text are lowercased, so case doesn't matter.
                        if (regions.get(i).getName().toLowerCase().contains(s.toString().toLowerCase())) {
                            suggest.add(regions.get(i));
                            Log.d("jjjjjj",String.valueOf(count)+s);

                        }

                    }

                    // When no region matches, the list is hidden rather than shown empty.
                    if (suggest.size() > 0) {

                        Region_Adapter adapter=new Region_Adapter(context,suggest,Add_Address.this);
                        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(context);
                        recyclerView.setLayoutManager(recyclerViewLayoutManager);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                        region1.dismissDropDown();


                    } else {
                        recyclerView.setVisibility(View.GONE);
                        region1.dismissDropDown();

                    }

                }else {

                    Region_Adapter adapter=new Region_Adapter(context,regions,Add_Address.this);
                    LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(recyclerViewLayoutManager);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    region1.dismissDropDown();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged for the same edit and filters on the whole text
                // whatever count was, so its result is what stays on screen. For empty text,
                // contains("") matches every region, so the full list reappears.
                suggest.clear();
                region1.dismissDropDown();

                for (int i = 0; i < regions.size(); i++) {
                    if (regions.get(i).getName().toLowerCase().contains(s.toString().toLowerCase())) {
                        suggest.add(regions.get(i));

                    }
                }

                // The same show-or-hide rule as in onTextChanged, applied to the final text.
                if (suggest.size() > 0) {

                    Region_Adapter adapter=new Region_Adapter(context,suggest,Add_Address.this);
                    LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(recyclerViewLayoutManager);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    region1.dismissDropDown();

                } else {
                    recyclerView.setVisibility(View.GONE);
                    region1.dismissDropDown();

                }

            }
        });





        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard first, so validation messages and focus changes are not
                // covered by it.
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);


                // trim makes a field holding only spaces count as empty in the checks below.
                street_txt = street1.getText().toString().trim();
                phone_txt = phone.getText().toString().trim();
                region_txt = region1.getText().toString().trim();
                block_txt = block.getText().toString().trim();
                building_txt = building.getText().toString().trim();
                apartment_txt= apartment.getText().toString().trim();

                note_txt=note.getText().toString().trim();

                // Phone, block and street are required, checked in that order. The first empty one
                // takes focus and the click ends without a request. Region text, building, flat
                // and notes may be empty.
                if (phone_txt == null || phone_txt.equals("")) {
                    phone.requestFocus();
                    return;
                }
                phone.clearFocus();
                region1.clearFocus();
                if (block_txt == null || block_txt.equals("")) {
                    block.requestFocus();
                    return;
                }
                block.clearFocus();
                if (street_txt == null || street_txt.equals("")) {
                    street1.requestFocus();
                    return;
                }
                street1.clearFocus();


                // Offline clicks only toast. The form keeps its values, so the user can press
                // confirm again.
                if (connectionDetection.isConnected()) {

                    Api_Service apiService =
                            Config.getClient().create(Api_Service.class);


                    // Bundle.getString yields null when the key is absent or holds a non-String
                    // value, so the Serializable stored under "address" does not stop this branch.
                    if(getArguments().getString("address")==null) {
                        JsonObject obj = new JsonObject();
                        // The payload sends region_id, not the typed region text, so a region must
                        // have been picked through get_region for the server to receive one. type
                        // is forwarded unchanged.
                        obj.addProperty("client_id", SharedPrefManager.getInstance(context).getUser().getId());
                        obj.addProperty("lang", lang);
                        obj.addProperty("block", block_txt);
                        obj.addProperty("road", street_txt);
                        obj.addProperty("building", building_txt);
                        obj.addProperty("region", region_id);
                        obj.addProperty("type", type);
                        obj.addProperty("delivery_instructions", note_txt);
                        obj.addProperty("client_phone", phone_txt);
                        obj.addProperty("flat_number", apartment_txt);

                        // Both branches send the same coordinates from the "address" argument;
                        // "longitude" is filled from getLang.
                        if (type.equals("1")) {
                            obj.addProperty("lat", address.getLat());
                            obj.addProperty("longitude", address.getLang());
                        } else {
                            obj.addProperty("lat", address.getLat());
                            obj.addProperty("longitude", address.getLang());
                        }


                                // Asynchronous: the handlers below run later on the main thread
                                // and use context, fragmentManager and get_location as they are
                                // then.
                                Call<Address_Response> call = apiService.add_address(obj);
                                call.enqueue(new Callback<Address_Response>() {
                                    @Override
                                    public void onResponse(Call<Address_Response> call, final Response<Address_Response> response) {
                                        Address_Response responce = response.body();
                                        if (responce != null) {
                                            if (responce.getSuccess() == 1) {
                                                // Called on every successful save, before the branch
                                                // on type.
                                                SharedPrefManager.getInstance(context).add_Cart();
                                                if (type.equals("1")) {

                                                    // Builds the display string from the non-empty parts
                                                    // joined by commas, led by the region name. For
                                                    // example region "R", block "5", road "", building
                                                    // "12" and flat "" give "R,5,12"; with an empty
                                                    // region name it gives "5,12". The response must
                                                    // carry at least one product.
                                                    if (responce.getProduct().get(0).getRegion_name() != null && !responce.getProduct().get(0).getRegion_name().equals("")) {
                                                        region = responce.getProduct().get(0).getRegion_name();
                                                    }
                                                    if (responce.getProduct().get(0).getBlock() != null && !responce.getProduct().get(0).getBlock().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getBlock();

                                                    }
                                                    if (responce.getProduct().get(0).getRoad() != null && !responce.getProduct().get(0).getRoad().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getRoad();

                                                    }
                                                    if (responce.getProduct().get(0).getBuilding() != null && !responce.getProduct().get(0).getBuilding().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getBuilding();

                                                    }

                                                    if (responce.getProduct().get(0).getFlat_number() != null && !responce.getProduct().get(0).getFlat_number().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getFlat_number();

                                                    }
                                                    if (region.startsWith(","))
                                                        region = region.substring(1);

                                                    // The caller receives "pickup" with the new address
                                                    // id and the joined string. "dest" is used for every
                                                    // type other than "1" and "add".
                                                    // A form that the system re-created has no
                                                    // get_location to hand the address to.
                                                    if (get_location != null)
                                                        get_location.get_location("pickup", responce.getProduct().get(0).getId(), region);
                                                    // Two pops remove the two most recent back-stack
                                                    // transactions, leaving this form and the screen
                                                    // that opened it.
                                                    fragmentManager.popBackStack();
                                                    fragmentManager.popBackStack();
                                                } else if (type.equals("add")) {

                                                    // A plain "add" save only closes the screens;
                                                    // nothing is reported to get_location.
                                                    fragmentManager.popBackStack();
                                                    fragmentManager.popBackStack();
                                                } else {

                                                    // Builds the same comma-joined string as the pick-up
                                                    // branch, starting from region's current value.
                                                    if (responce.getProduct().get(0).getRegion_name() != null && !responce.getProduct().get(0).getRegion_name().equals("")) {
                                                        region = responce.getProduct().get(0).getRegion_name();
                                                    }
                                                    if (responce.getProduct().get(0).getBlock() != null && !responce.getProduct().get(0).getBlock().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getBlock();

                                                    }
                                                    if (responce.getProduct().get(0).getRoad() != null && !responce.getProduct().get(0).getRoad().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getRoad();

                                                    }
                                                    if (responce.getProduct().get(0).getBuilding() != null && !responce.getProduct().get(0).getBuilding().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getBuilding();

                                                    }

                                                    if (responce.getProduct().get(0).getFlat_number() != null && !responce.getProduct().get(0).getFlat_number().equals("")) {
                                                        region = region + "," + responce.getProduct().get(0).getFlat_number();

                                                    }
                                                    // Drops the leading comma left when the region name
                                                    // was empty.
                                                    if (region.startsWith(","))
                                                        region = region.substring(1);

                                                    if (get_location != null)
                                                        get_location.get_location("dest", responce.getProduct().get(0).getId(), region);
                                                    fragmentManager.popBackStack();
                                                    fragmentManager.popBackStack();

                                                }

                                            } else {
                                                // success other than 1 shows the server's message,
                                                // and the form stays open for another try.
                                                Toast.makeText(getContext(), responce.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // A response with no body is treated as a network
                                            // error.
                                            Toast.makeText(getContext(), activity1.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();

                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<Address_Response> call, Throwable t) {
                                        // Transport failures show the exception's own message
                                        // rather than the network error string.
                                        Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();

                                    }
                                });
                            }

                        }
                        else {
                            // Offline: no request is made and only the network error toast is
                            // shown.
                            Toast.makeText(getContext(), activity1.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                        }




            }
        });


        return view;
    }

    /**
     * Assigns the shared fields the rest of the fragment relies on. The toolbar, title and back
     * button belong to the hosting activity, not to this view, so it also makes the back button
     * visible there.
     */
    private void init() {
        activity1 = ((AppCompatActivity)getActivity());
        context=getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager=activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title=toolbar.findViewById(R.id.toolbar_title1);
        menu=toolbar.findViewById(R.id.menu);
        back=toolbar.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        // lang picks the font: "en" and "ar" each load an asset, and any other value leaves
        // typeface null for every setTypeface call below.
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if(lang.equals("en"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        if(lang.equals("ar"))
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");


        // These lists are recreated with each view and shared with get_region.
        suggest =new ArrayList<>();
        // New lists per view, so a re-created view starts with no regions until the fetch in
        // onCreateView succeeds.
        regions =new ArrayList<>();


        // These lookups need view to be inflated already, which is why onCreateView inflates
        // before calling init.
        phone = view.findViewById(R.id.phone);
        region1 = view.findViewById(R.id.region);
        block = view.findViewById(R.id.block);
        street1 = view.findViewById(R.id.road);
        building = view.findViewById(R.id.building);
        apartment = view.findViewById(R.id.apartment);
        note = view.findViewById(R.id.notes);


        phone.setTypeface(typeface);
        region1.setTypeface(typeface);
        block.setTypeface(typeface);

        street1.setTypeface(typeface);
        building.setTypeface(typeface);
        apartment.setTypeface(typeface);
        note.setTypeface(typeface);
        title.setTypeface(typeface);
        txt=view.findViewById(R.id.txt);
        txt1=view.findViewById(R.id.txt1);
        txt2=view.findViewById(R.id.txt2);
        txt3=view.findViewById(R.id.txt3);
        txt4=view.findViewById(R.id.txt4);
        txt5=view.findViewById(R.id.txt5);
        txt6=view.findViewById(R.id.txt6);

        confirm = view.findViewById(R.id.confirm);
        recyclerView = view.findViewById(R.id.region_recycler);



        confirm.setTypeface(typeface);
        progressBar=view.findViewById(R.id.progressBar);
        // Tints the progress bar's indeterminate drawable with the primary color by multiplying
        // the two.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);




    }


    /**
     * Region_Adapter's entry point when a region is picked. It sets the region_id that confirm
     * sends.
     */
    public void get_region(Region_Model.Region_class region_class) {
        // region_id set here is the value confirm sends, unless a later touch on the field clears
        // it.
        region_clas = region_class;
        region_id = region_class.getId();

        // setText runs the TextWatcher at once, which refills suggest and shows the list again, so
        // the list is hidden after it.
        region1.setText(region_class.getName());
        recyclerView.setVisibility(View.GONE);
        // Clearing focus after the text is set keeps the keyboard from reopening on the region
        // field.
        region1.clearFocus();
        suggest.clear();
        region1.dismissDropDown();
    }
}
