/*
 * Lets the signed-in courier edit their profile and send the changes to the server as a multipart
 * POST. onCreateView fills the form from the user cached in SharedPrefManager and wires two
 * buttons. The upload button asks for storage permission if needed, then opens a gallery picker,
 * and onActivityResult keeps the chosen file path in the image field. The continue button checks
 * the four fields, copies them into the name_/email_/password_/phone_ fields, and starts
 * UploadFileToServer, which reads those fields and image on a background thread. On success it
 * overwrites the cached user and pops the back stack.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.RealPathUtil;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.User_response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class    Edit_Profile extends Fragment {

    AppCompatActivity activity1;
    Button continu;
    EditText name, email, password, phone;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    Context context;
    /**
     * Trimmed form values captured on the UI thread when continue is tapped, read later by
     * uploadFile on the background thread; lang is also reused as the "lang" form part.
     */
    String name_,email_,password_,phone_,lang;
    Toolbar toolbar;
    TextView txt,txt1, txt2, txt3,txt4;
    Typeface typeface;
    TextView title;
    View view;
    ImageView user_image,upload;
    Uri mCapturedImageURI;
    ImageView back,menu;
    ProgressBar progressBar;
    /**
     * Filesystem path of the picked picture, resolved by RealPathUtil; when null or empty the
     * request is sent without an image part.
     */
    String image;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the gallery result.
     */
    private static int RESULT_LOAD_IMG = 1;
    int CAMERA_REQUEST = 2;


    /**
     * Arguments are attached but left empty, so nothing is read back from them in this fragment.
     */
    public static Edit_Profile newInstance() {

        Edit_Profile fragment = new Edit_Profile();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // init() must run before the setText calls below, because it is what assigns context and
        // the EditText fields they use.
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        init();
        name.setText(SharedPrefManager.getInstance(context).getUser().getName());
        email.setText(SharedPrefManager.getInstance(context).getUser().getEmail());
        password.setText(SharedPrefManager.getInstance(context).getUser().getPassword());
        phone.setText(SharedPrefManager.getInstance(context).getUser().getPhone());
        // A remote image is loaded only when the cached user has a non-empty URL; a failed load
        // falls back to the app icon.
        if(SharedPrefManager.getInstance(context).getUser().getImage()!=null&&!SharedPrefManager.getInstance(context).getUser().getImage().equals("")){
            Glide.with(context).load(SharedPrefManager.getInstance(context).getUser().getImage()).apply(new RequestOptions().error(R.drawable.app_icon)).into(user_image);

        }
        continu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                password_ = password.getText().toString().trim();
                name_ = name.getText().toString().trim();
                phone_ = phone.getText().toString().trim();
                email_ = email.getText().toString().trim();

                // Fields are checked in the order name, email, password, phone, and only the first
                // empty one gets focus, so the upload starts only when all four are filled. For
                // example, a name of "   " trims to "" and focuses the name field without checking
                // the others.
                if (name_.isEmpty() || name_.length() == 0 || name_.equals("") || name_ == null) {
                    name.requestFocus();

                }else {
                    name.clearFocus();
                    if (email_.isEmpty() || email_.length() == 0 || email_.equals("") || email_ == null) {
                        email.requestFocus();

                    }else {
                        email.clearFocus();
                        if (password_.isEmpty() || password_.length() == 0 || password_.equals("") || password_ == null) {
                            password.requestFocus();

                        }else {
                            password.clearFocus();
                            if (phone_.isEmpty() || phone_.length() == 0 || phone_.equals("") || phone_ == null) {
                                phone.requestFocus();

                            }else {
                                // The spinner is hidden again in onPostExecute, on success or on a
                                // JSON parse failure.
                                progressBar.setVisibility(View.VISIBLE);



                            // The string argument is not read by doInBackground; the form data
                            // comes from the fragment fields.
                            new UploadFileToServer().execute("");


                            }


                        }


                    }



                }

            }

        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 ties this request to case 1 in onRequestPermissionsResult, which
                // opens the same picker once the permission is granted; a denial leaves the screen
                // unchanged.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }else {

                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), RESULT_LOAD_IMG);
                }

            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before index 0 is read.
            case 1: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), RESULT_LOAD_IMG);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_LOAD_IMG) {

                // A single pick normally arrives through getData with no ClipData; some pickers
                // put it in ClipData instead, so both paths set image and preview it.
                if (data.getClipData() == null) {
                    if (data.getData() != null) {
                        //do something with single image
                        image = RealPathUtil.getRealPath(context, data.getData());
                        Glide.with(context).load(image).into(user_image);
                    }
                } else {
                    Log.e("++data", "" + data.getClipData().getItemCount());
                    // Only a ClipData with zero or one item is used, so with one item the loop
                    // runs once; selections of two or more leave image unchanged.
                    if (data.getClipData().getItemCount() <= 1) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            image = RealPathUtil.getRealPath(context, data.getClipData().getItemAt(i).getUri());
                            Glide.with(context).load(image).into(user_image);
                        }
                    }
                }
            }
        }
    }



    /**
     * Binds the shared activity toolbar and this layout's views and picks a font from the saved
     * language. The font is set only for "en" or "ar"; any other value leaves typeface null, and
     * setTypeface(null) keeps the default font.
     */
    private void init() {

        activity1 = ((AppCompatActivity) getActivity());
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title=toolbar.findViewById(R.id.toolbar_title1);
        menu=toolbar.findViewById(R.id.menu);
        back=toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.edit_profile));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        if(lang.equals("en")){
            typeface=Typeface.createFromAsset(activity1.getAssets(),  "fonts/amaranth.regular.ttf");
        }
        if(lang.equals("ar")){
            typeface=Typeface.createFromAsset(activity1.getAssets(),  "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
        txt = view.findViewById(R.id.txt);
        txt1 = view.findViewById(R.id.txt1);
        txt2 = view.findViewById(R.id.txt2);
        txt3 = view.findViewById(R.id.txt3);
        txt4 = view.findViewById(R.id.txt4);
        continu = view.findViewById(R.id.continu);
        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        password = view.findViewById(R.id.password);
        phone = view.findViewById(R.id.phone);
        txt.setTypeface(typeface);
        txt1.setTypeface(typeface);
        txt2.setTypeface(typeface);
        txt3.setTypeface(typeface);
        txt4.setTypeface(typeface);
        continu.setTypeface(typeface);
        name.setTypeface(typeface);
        email.setTypeface(typeface);
        password.setTypeface(typeface);
        phone.setTypeface(typeface);
        user_image=view.findViewById(R.id.user_image);
        upload=view.findViewById(R.id.upload);
        progressBar = view.findViewById(R.id.progressBar);

        // Tints the indeterminate spinner with the primary colour by multiplying it over the
        // drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Runs the network call off the main thread and hands the raw response text to onPostExecute,
     * which parses it as JSON.
     */
    private class UploadFileToServer extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.d("llllll", "kkkkkkkkkkkkkkk");
            return uploadFile();
        }

        @SuppressWarnings("deprecation")
        private String uploadFile() {
            // Holds the body on HTTP 200, an error message on any other status, or the exception
            // text; the last two are not JSON and end in the JSONException branch.
            String responseString = null;

            HttpClient httpClient = new DefaultHttpClient();
            String url = com.velleren.user.mandobak.Config.BASE_URL + "update_mandoob_info.php";
            HttpPost httpPost = new HttpPost(url);

            try {
                // Every field is sent as UTF-8 text, together with the stored user id, the stored
                // device token and the constant type "android".
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("email", new StringBody(email_, Charset.forName("UTF-8")))
                        .addPart("lang", new StringBody(lang, Charset.forName("UTF-8")))
                        .addPart("name", new StringBody(name_, Charset.forName("UTF-8")))
                        .addPart("phone", new StringBody(phone_, Charset.forName("UTF-8")))
                        .addPart("mandoob_id", new StringBody(SharedPrefManager.getInstance(context).getUser().getId(), Charset.forName("UTF-8")))
                        .addPart("type", new StringBody("android", Charset.forName("UTF-8")))
                        .addPart("device_token", new StringBody(SharedPrefManager.getInstance(context).get_token(), Charset.forName("UTF-8")))
                        .addPart("password", new StringBody(password_, Charset.forName("UTF-8")));

                // Attach the picked image, if any
                if (image != null&&!image.equals("")) {

                    File sourceFile = new File(image);
                    multipartEntityBuilder.addPart("image", new FileBody(sourceFile));

                    Log.d("imageeeee1", image + "    ");
                }
                Log.d("imageeeee", image + "    ");
                httpPost.setEntity(multipartEntityBuilder.build());

                Log.d("xxxxxxx", " after  MultipartEntityBuilder ");
                // Making server call
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();

                System.out.println("statusCode " + statusCode);

                // Only HTTP 200 returns the server's body. A 500, for example, returns "Error
                // occurred! Http Status Code: 500", which fails JSON parsing and shows the network
                // error toast.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);

                    Log.d("asynccccc", "sucess : " + statusCode);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                    Log.d("asynccccc", "error : " + statusCode);
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
                System.out.println("responseString : " + responseString);

            } catch (IOException e) {
                responseString = e.toString();
                System.out.println("responseString : " + responseString);
            }

            // Closes the client's connections after the success path or either caught exception,
            // before the result is returned.
            httpClient.getConnectionManager().shutdown();
            return responseString;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(String result) {

            // A null result skips the whole block, so the spinner stays visible.
            if (result != null) {

                try {

                    continu.setEnabled(true);

                    Log.d("xxxxxxx", "response received");
                    Log.d("asynccccc add eln", "cut string length " + result.length());

                    JSONObject jsonObject = new JSONObject(result);
                    // The server reports the outcome in "success"; 1 means the update was
                    // accepted, and any other value shows the server's message and stays on this
                    // screen.
                    int success = (int) jsonObject.get("success");
                    progressBar.setVisibility(View.GONE);


                    if (success == 1) {
                        progressBar.setVisibility(View.GONE);
                        // A new User is built from the returned "mandoob" object and replaces the
                        // cached one, so values the server changed are what the other screens see.
                        JSONObject mandoob = (JSONObject) jsonObject.get("mandoob");
                        User_response.User user= new User_response.User();
                        user.setId(mandoob.getString("id"));
                        user.setName(mandoob.getString("name"));
                        user.setEmail(mandoob.getString("email"));
                        user.setDate_added(mandoob.getString("date_added"));
                        user.setPhone(mandoob.getString("phone"));
                        user.setPassword(mandoob.getString("password"));
                        // org.json turns a JSON null into the string "null" in getString, so this
                        // check leaves the date and image unset instead of storing that text.
                        if(mandoob.getString("date_of_birth").startsWith("null")) {
                        }else {
                            user.setDate_of_birth(mandoob.getString("date_of_birth"));
                        }
                        if(mandoob.getString("image").startsWith("null")) {
                        }else {
                            user.setImage((String) mandoob.get("image"));
                        }
                        // "online" is read as a string and parsed, so a non-numeric value throws
                        // NumberFormatException, which the JSONException catch below does not
                        // handle.
                        user.setOnline(Integer.valueOf(mandoob.getString("online")));

                        SharedPrefManager.getInstance(context).userLogin(user);
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        // Popping the back stack returns to the screen that opened this one, after
                        // the new user is stored.
                        fragmentManager.popBackStack();

                    }else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();


                    }

                } catch (JSONException e) {
                    // Any JSONException, including non-JSON error text from uploadFile, hides the
                    // spinner and shows a generic network error.
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, context.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }

            }
        }


    }


}
