/*
 * Collects the details of a delivery order and hands them to PaymentFragment: a required note, up
 * to five photos, a pickup and a destination address, plus the fee and total from a server quote.
 * Tapping the image button opens a camera/gallery chooser, and onRequestPermissionsResult and
 * onActivityResult carry that request through permissions into the images list and the horizontal
 * RecyclerView. The address rows open Pick_location or My_address with this fragment as the
 * Get_Location callback, and get_location stores the returned IDs and names. Once both IDs are
 * set, get_location calls get_Fess to fill fees and total_amount, which the continue button copies
 * into an Order_pref. init has to run after the layout is inflated, because it looks up views in
 * the view field.
 */
package com.velleren.user.mandobak.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.Get_Location;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.RealPathUtil;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.adapters.Images_Adapter;
import com.velleren.user.mandobak.beans.Fees_Response;
import com.velleren.user.mandobak.beans.Order_pref;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Complete_Order extends Fragment implements Get_Location  {

    RecyclerView recyclerView ;
    ImageView add_image;
    Context context;
    AppCompatActivity activity1;
    View view;
    int position;
    String mandoober_type;
    Toolbar toolbar;
    /**
     * Request code for the gallery chooser; it must differ from CAMERA_REQUEST (2) so that
     * onActivityResult can tell the two results apart.
     */
    private static int RESULT_LOAD_IMG = 1;
    TextView title ;
    PopupWindow popupWindow;
    ImageView back,back1 ,back2;
    FragmentManager fragmentManager;
    ConnectionDetection connectionDetection;
    Button continu;
    String lang;
    Typeface typeface;
    ImageView menu;
    EditText name ;
    String path;
    String date;
    /**
     * Starts as the four-letter text "null", not a null reference, and is overwritten with each
     * image path added to images.
     */
    String realPathimg = "null";
    String fees ;
    String address_name1 ;
    String address_name2 ;
    String total_amount ;
    /**
     * Set only by getposition; nothing in this class reads it back.
     */
    int image_position;
    ProgressBar progressBar;
    /**
     * Request code for every camera launch, whether it comes from upload_camera or from the
     * 3000/4000 permission paths.
     */
    int CAMERA_REQUEST = 2;
    RelativeLayout pick_rel , dest_rel;
    TextView txt3 , txt31;
    Uri mCapturedImageURI;
    String imagePath ;
    ImageView close ;
    /**
     * Paths of the chosen images, created empty in init; every successful camera or gallery result
     * clears it before adding, so it never mixes two picks.
     */
    ArrayList<String> images;
    /**
     * Address IDs delivered through get_location; both must be non-null and non-empty before
     * continu moves on to payment.
     */
    String destination_address;
    String pick_up_address ;
    public Complete_Order()
    {

    }


    /**
     * Both parameters go unused; the bundle is empty but non-null, so onCreate still sets
     * mandoober_type to "1" while date stays null.
     */
    public static Complete_Order newInstance(String param1, String param2) {
        Complete_Order fragment = new Complete_Order();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments are set, neither date nor mandoober_type is assigned and both go into
        // Order_pref as null.
        if (getArguments() != null) {

            date = getArguments().getString("date");
            mandoober_type = "1" ;


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_complete__order, container, false);
        // Must come after inflate, because init calls view.findViewById for add_image, recycler,
        // continu and name.
        init();
        close = view.findViewById(R.id.close);
        back1 = view.findViewById(R.id.back1);
        back2 = view.findViewById(R.id.back2);

        pick_rel = view.findViewById(R.id.pick_rel);
        dest_rel = view.findViewById(R.id.dest_rel);
        txt3 = view.findViewById(R.id.txt3);
        txt31 = view.findViewById(R.id.txt31);
        pick_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddressDialog(true);
            }
        });

        dest_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddressDialog(false);
            }
        });


        // For English the two back arrows are turned 180 degrees so they point the other way from
        // the Arabic layout's default.
        if (SharedPrefManager.getInstance(activity1).getLang().equals("en")) {
            back1.setRotation(180);
            back2.setRotation(180);

        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentManager.popBackStack();
            }
        });

        // Hides the keyboard, then shows a full-screen chooser popup; dismissing it happens on a
        // tap on the dimmed "out" area or on either option.
        add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity1.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                final LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(R.layout.upload_image_popup, null);
                // The last argument makes the popup focusable, so it takes touches and the back
                // key while shown; the popupWindow field is replaced each time.
                popupWindow = new PopupWindow(customView,
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true); //Creating the PopupWindow

                RelativeLayout out = customView.findViewById(R.id.out);
                out.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                final LinearLayout rel = customView.findViewById(R.id.rel);
                final RelativeLayout camera, gallery;
                camera = customView.findViewById(R.id.camera);
                gallery = customView.findViewById(R.id.gallery);

                TextView txt1, txt, txt2;
                txt1 = customView.findViewById(R.id.txt1);

                txt = customView.findViewById(R.id.txt);
                txt2 = customView.findViewById(R.id.txt2);

                txt1.setTypeface(typeface);
                txt.setTypeface(typeface);
                txt2.setTypeface(typeface);

                // Closing the popup first means any permission dialog or camera screen opens over
                // the fragment and not over the popup.
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        upload_camera();
                        // position is set after the launch request, so it already reads 1 when
                        // onActivityResult or onRequestPermissionsResult runs later.
                        position = 1;
                    }
                });


                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        upload();
                        position = 1;
                    }
                });

                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0); //Initialize the PopupWindow
                out.setBackgroundColor(Color.parseColor("#88000000"));

                Animation animation = AnimationUtils.loadAnimation(context, R.anim.trans);
                animation.setDuration(300);
                rel.setAnimation(animation);
                animation.start();
            }

        });


        // Validates in two stages, note first and then both addresses, and shows a separate toast
        // for each failure.
        continu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check is what rejects an empty note; for example, a note "a" has
                // length 1 and passes.
                if (name.getText()==null || name.getText().equals("") || name.getText().length()<1)
                {
                    Toast.makeText(context, "Please complete required data", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Both address IDs must be non-null and non-empty; only the IDs are checked,
                    // not the display names.
                    if (pick_up_address != null && pick_up_address.length() > 0 && destination_address != null && destination_address.length() > 0) {

                        Order_pref order_pref = new Order_pref();
                        order_pref.setMandoob_type(mandoober_type);
                        order_pref.setDate_time_delivery(date);
                        order_pref.setImages(images);
                        order_pref.setNote(name.getText().toString());
                        order_pref.setPick_up_address(pick_up_address);
                        order_pref.setDestination_address(destination_address);
                        // fees and total_amount hold whatever get_Fess last stored from a success
                        // response, and stay null if no quote has succeeded yet.
                        order_pref.setDelivery_fees(fees);
                        order_pref.setOrder_amount(total_amount);

                        Fragment fragment = new PaymentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("order", order_pref);
                        fragment.setArguments(bundle);

                        // Replacing and adding to the back stack lets the back key return from
                        // payment to this fragment.
                        fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
                    } else {
                        Toast.makeText(context, activity1.getResources().getString(R.string.choose_addresses), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return view;
    }


    /**
     * Wires up the toolbar, the language-dependent typeface and this fragment's views; it relies
     * on the view field already being inflated.
     */
    private void init()
    {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        // The shared fragment manager is used for every navigation here, all into R.id.container.
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.order_details));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);


        // Only "en" and "ar" pick a font; for any other language the typeface stays null and the
        // setTypeface calls pass null.
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");

        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");

        }

        title.setTypeface(typeface);

        // images is reset to a new empty list here, so each new view starts with no photos.
        add_image = view.findViewById(R.id.add_image);
        recyclerView = view.findViewById(R.id.recycler);
        continu = view.findViewById(R.id.continu);
        images = new ArrayList<>();
        name = view.findViewById(R.id.name);
        continu.setTypeface(typeface);



    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes: 2000 is read storage for the gallery, 3000 is camera and 4000 is write
        // storage, both for a capture. The next step starts only when the user granted it.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;
        // Each case repeats the step whose permission was missing, so the user does not have to
        // tap the chooser again after granting.
        switch (requestCode) {
            case 2000:
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select Picture"),
                        RESULT_LOAD_IMG);
                break;
            case 3000:
                // A granted camera permission still needs write storage; if that is missing, the
                // request is chained to code 4000.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4000);
                } else {
                    // On this path the photo is written to a new MediaStore entry
                    // (mCapturedImageURI) rather than to a file from createImageFile, so imagePath
                    // is that entry's file.
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.TITLE, "Image File name");
                    // The insert returns the content URI of a new, empty gallery entry, which the
                    // camera app fills through EXTRA_OUTPUT.
                    mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    imagePath = RealPathUtil.getRealPath(context, mCapturedImageURI);
                    // Create camera intent
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
                break;
            case 4000:
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.TITLE, "Image File name");
                mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                imagePath = RealPathUtil.getRealPath(context, mCapturedImageURI);
                // Create camera intent
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                break;


        }
    }

    /**
     * Opens the gallery picker only when read storage is granted; otherwise it asks for it under
     * code 2000 and onRequestPermissionsResult launches the picker after a grant.
     */
    public void upload() {

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2000);
        } else {
            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select Picture"),
                    RESULT_LOAD_IMG);
        }
    }


    /**
     * Needs camera and write storage permissions, checked in that order; each missing one is
     * requested under its own code and the launch continues in onRequestPermissionsResult.
     */
    public void upload_camera() {

        // Only one permission is requested per call, so a user missing both sees the camera prompt
        // first and the storage prompt after it.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3000);
        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4000);

        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            // If createImageFile throws, photoFile stays null and the camera is not launched, with
            // no message shown.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File...
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is exposed through a FileProvider content URI, so the camera app gets
                // write access to this file in the app's external files directory.
                Uri photoURI = FileProvider.getUriForFile(activity1,
                        "com.mandoubk.android.provider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, CAMERA_REQUEST);
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker gives a result other than RESULT_OK, and then images and
        // the list stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            // imagePath is the file that the capture was launched with, createImageFile's or, after
            // a permission prompt, the MediaStore entry's. A new camera shot replaces the whole
            // list with that one image.
            if (requestCode == CAMERA_REQUEST) {
                images.clear();

                // The camera writes to the path fixed before launch and returns no path of its
                // own, which is why imagePath must be set before startActivityForResult.
                realPathimg = imagePath;
                images.add(realPathimg);
                add_image.setVisibility(View.GONE);
                Images_Adapter images_adapter = new Images_Adapter(context, images, this);
                LinearLayoutManager horizontalLayoutManager;
                // For Arabic the horizontal list is reversed, so the first image sits at the right
                // edge.
                if (lang.equals("ar")) {
                    horizontalLayoutManager = new LinearLayoutManager(activity1, LinearLayoutManager.HORIZONTAL, true);


                } else {
                    horizontalLayoutManager = new LinearLayoutManager(activity1, LinearLayoutManager.HORIZONTAL, false);

                }
                recyclerView.setLayoutManager(horizontalLayoutManager);
                recyclerView.setAdapter(images_adapter);

            } else if (requestCode == RESULT_LOAD_IMG) {

                // A single pick arrives as getData and a multi-select as ClipData; if ClipData is
                // absent and getData is null too, nothing changes.
                if (data.getClipData() == null) {
                    if (data.getData() != null) {
                        images.clear();
                        realPathimg = RealPathUtil.getRealPath(context, data.getData());
                        images.add(realPathimg);
                        add_image.setVisibility(View.GONE);
                        Images_Adapter images_adapter = new Images_Adapter(context, images, this);
                        LinearLayoutManager horizontalLayoutManager;
                        if (lang.equals("ar")) {
                            horizontalLayoutManager = new LinearLayoutManager(activity1, LinearLayoutManager.HORIZONTAL, true);


                        } else {
                            horizontalLayoutManager = new LinearLayoutManager(activity1, LinearLayoutManager.HORIZONTAL, false);

                        }
                        recyclerView.setLayoutManager(horizontalLayoutManager);

                        recyclerView.setAdapter(images_adapter);

                    }
                } else {
                    Log.e("++data", data.getClipData().getItemCount() + "");
                    // Choosing 6 or more images shows a fixed toast and keeps the earlier list; 1
                    // to 5 replace it.
                    if (data.getClipData().getItemCount() > 5) {
                        Toast.makeText(context, "من فضلك اضف لاعلانك حد اقصى 5 صور", Toast.LENGTH_SHORT).show();
                    } else {
                        // add_image is hidden once any image is chosen; nothing in this class
                        // shows it again.
                        this.images.clear();
                        add_image.setVisibility(View.GONE);
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            realPathimg = RealPathUtil.getRealPath(context, data.getClipData().getItemAt(i).getUri());

                            images.add(realPathimg);
                        }
                        Log.e("SIZE", images.size() + "");
                        Images_Adapter images_adapter = new Images_Adapter(context, images, this);
                        LinearLayoutManager horizontalLayoutManager;
                        if (lang.equals("ar")) {
                            horizontalLayoutManager = new LinearLayoutManager(activity1, LinearLayoutManager.HORIZONTAL, true);


                        } else {
                            horizontalLayoutManager = new LinearLayoutManager(activity1, LinearLayoutManager.HORIZONTAL, false);

                        }
                        recyclerView.setLayoutManager(horizontalLayoutManager);

                        recyclerView.setAdapter(images_adapter);

                    }

                }

            }


        }
    }

    /**
     * Opens the same camera/gallery chooser as add_image. image_position is kept, but any new pick
     * still replaces the whole images list.
     */
    public void getposition (int image_position) {
        // Stored before the popup opens; the popup itself works exactly like the one from
        // add_image, including the position = 1 assignments.
        this.image_position = image_position;


        InputMethodManager inputManager = (InputMethodManager)
                activity1.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.upload_image_popup, null);
        popupWindow = new PopupWindow(customView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true); //Creating the PopupWindow

        RelativeLayout out = customView.findViewById(R.id.out);
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        final LinearLayout rel = customView.findViewById(R.id.rel);
        final RelativeLayout camera, gallery;
        camera = customView.findViewById(R.id.camera);
        gallery = customView.findViewById(R.id.gallery);


        TextView txt1;
        TextView txt;
        TextView txt2;
        txt1 = customView.findViewById(R.id.txt1);

        txt = customView.findViewById(R.id.txt);
        txt2 = customView.findViewById(R.id.txt2);

        txt1.setTypeface(typeface);
        txt.setTypeface(typeface);
        txt2.setTypeface(typeface);

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                upload_camera();
                position = 1;
            }
        });


        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                upload();
                position = 1;
            }
        });

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0); //Initialize the PopupWindow
        out.setBackgroundColor(Color.parseColor("#88000000"));

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.trans);
        animation.setDuration(300);
        rel.setAnimation(animation);
        animation.start();
    }

    /**
     * Asks the server for a quote for the current pickup and destination IDs; without a connection
     * it shows a network error toast instead.
     */
    private void get_Fess() {
        if (connectionDetection.isConnected()) {
            Api_Service apiService =
                    Config.getClient().create(Api_Service.class);
            // Passes the two address IDs, the fixed value "0" and the language code, in that
            // order.
            Call<Fees_Response> call = apiService.get_fees(pick_up_address, destination_address,"0",lang);
            call.enqueue(new Callback<Fees_Response>() {
                @Override
                public void onResponse(Call<Fees_Response> call, Response<Fees_Response> response) {
                    Fees_Response response2 = response.body();
                    if (response2 != null) {
                        // Fees and total change only when the body is non-null and success is 1;
                        // any other reply leaves the previous values.
                        if (response2.getSuccess() == 1) {
                            total_amount = response2.getTotal_money();
                            fees = response2.getFees();


                        }

                    }
                }

                @Override
                public void onFailure(Call<Fees_Response> call, Throwable t) {
                    // A transport failure shows a fixed error toast and keeps the earlier fees and
                    // total.
                    Toast.makeText(getContext(), "خطأ حاول مجددا", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(getContext(), context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Creates an empty, uniquely named jpg in the app's external pictures directory and records
     * its absolute path in imagePath for onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile inserts its own unique digits between this prefix and ".jpg", so two
        // shots in the same second still get different files.
        String imageFileName = "IMG_" + timeStamp + "_";

        File storageDir = activity1.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        );

        // Setting imagePath here, before the camera starts, is what lets onActivityResult find the
        // captured photo.
        imagePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Callback from Pick_location and My_address: type "pickup" sets the pickup ID and name, and
     * any other type sets the destination.
     */
    @Override
    public void get_location(String type , String address_id ,String address_name) {
        // A null type would throw here, since equals is called on it.
        if (type.equals("pickup"))
        { pick_up_address = address_id;
            this.address_name1 = address_name;
            Log.d("get_locatioooooon", pick_up_address+"   "+address_name);
        }

        else{
            destination_address = address_id;
            this.address_name2 = address_name;
            Log.d("get_locatioooooon2", destination_address+"   "+address_name);
        }

        // Each call repaints whichever names are known, so choosing the destination also rewrites
        // the pickup label.
        if (address_name1!=null)
        {
            // The label update waits one second on a Handler bound to the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    txt3.setText(address_name1);
                }
            }, 1000);
        }

        if (address_name2!=null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    txt31.setText(address_name2);
                }
            }, 1000);
        }

        // A fresh quote is requested each time either address changes once both are set, so the
        // latest reply wins.
        if (pick_up_address != null && destination_address != null) {
            get_Fess();
        }

    }


    /**
     * pickup tells the pickup row from the destination row; the destination row picks the pickup
     * until one is chosen.
     */
    void showAddressDialog(final boolean pickup) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A yes/no popup asks whether to choose the address on a map (yes) or from saved addresses
        // (no).
        View customView = inflater.inflate(R.layout.dialoge_alert, null);
        popupWindow = new PopupWindow(customView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true); //Creating the PopupWindow
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0); //Initialize the PopupWindow
        RelativeLayout out = customView.findViewById(R.id.out);
        Button no = customView.findViewById(R.id.no);
        Button yes = customView.findViewById(R.id.yes);
        TextView text = customView.findViewById(R.id.text);
        text.setText(context.getResources().getString(R.string.want_address));
        yes.setText(activity1.getResources().getString(R.string.show_map));
        no.setText(activity1.getResources().getString(R.string.saved_addresses));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                // A destination choice is made only when a pickup already exists, and then the
                // pickup ID travels along to the picker.
                if (pick_up_address!=null && !pickup)
                {
                    Fragment fragment = new Pick_location(Complete_Order.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("pick_up_address", pick_up_address);
                    // Passes the existing pickup along with type "dest"; on the pickup row, or
                    // without a pickup, the type is "pickup".
                    bundle.putString("type", "dest");
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();

                }
                else {
                    Fragment fragment = new Pick_location(Complete_Order.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "pickup");
                    fragment.setArguments(bundle);

                    // This branch adds Pick_location on top of this fragment instead of replacing
                    // it, so this fragment's view stays in the container underneath.
                    fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack("xyz").commit();

                }

            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                // Same split for saved addresses: "2" with the pickup ID when choosing a
                // destination, "1" when choosing a pickup.
                if (pick_up_address!=null && !pickup)
                {
                    Fragment fragment = new My_address(Complete_Order.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("AddPickUp", "2");
                    bundle.putString("pick_up_address", pick_up_address);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();

                }
                else {
                    Fragment fragment = new My_address(Complete_Order.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("AddPickUp", "1");
                    fragment.setArguments(bundle);

                    fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();

                }

            }
        });
    }
}
