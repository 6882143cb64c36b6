/*
 * Shows the chat of one order between the stored user and a client, sends text and voice messages,
 * and plays voice messages inside the list. newInstance packs client_id and order_id, onCreate
 * reads them back, and onCreateView runs init, loads the conversation through get_Messages and
 * wires the input controls. Text goes out through add_comment. Voice is recorded by press-and-hold
 * into a fixed cache file, which UploadFileToServer posts when send is tapped while send_record is
 * 1. A text send that gets any response, or an upload answered with success 1, ends in
 * get_Messages, which rebuilds the rows from the server list. Voice rows share one player, one
 * play/seekBar pair, the last tapped row id, flag_play, current_position and timer1, all driven by
 * play_Sound; onPause stops playback, onStop stops a running recording and onResume subscribes to
 * push updates that reload the chat.
 */
package com.velleren.user.mandobak.mandoober.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.MyFirebaseMessagingService;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.mandoober.Api_Service;
import com.velleren.user.mandobak.mandoober.pojos.Messages_Response;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Chat extends Fragment {

    /**
     * Root of the inflated layout; init looks up its children here, so it must be assigned before
     * init runs.
     */
    View view;
    EditText comment;
    LinearLayout containerLayout;
    Toolbar toolbar;
    AppCompatActivity activity1;
    FragmentManager fragmentManager;
    /**
     * lang comes from SharedPrefManager in init and is sent with every request; id holds the
     * index, as a string, of the voice row tapped last, and is null before the first tap and after
     * onPause stops playback.
     */
    String lang, id;
    LayoutInflater inflate;
    /**
     * play is rebound by play_Sound to the play button of the row that owns the player, while send
     * also acts as the upload button while a recording is pending.
     */
    ImageView menu, back, send, play, record;
    TextView title;
    Typeface typeface;
    Context context;
    ConnectionDetection connectionDetection;
    /**
     * Latest list from the server; each voice row's view id is an index into it, and the click
     * handlers read this field at tap time, so they index whichever list was loaded last.
     */
    ArrayList<Messages_Response.Messages_Model> messages;
    /**
     * image is the empty-state view that get_Messages hides once messages arrive; bar is a view of
     * the host activity, hidden while the chat is shown and made visible again in onPause and
     * onStop.
     */
    LinearLayout image, bar;
    String order_id, client_id;
    MediaRecorder recorder;
    MediaPlayer player;
    String path;
    TextView txt_timer, cancel;
    Timer timer;
    /**
     * Milliseconds counted by the recording timer in steps of 1000; it is reset to 0 each time a
     * recording starts.
     */
    int duration_record;
    /**
     * send_record is 1 while a recorded clip waits for upload, which makes a send tap upload
     * instead of posting text; flag_record is 1 while the recorder runs; flag_play is 1 while the
     * player is playing.
     */
    int send_record = 0, flag_record = 0, flag_play = 0;
    SeekBar seekBar;
    ProgressBar progressBar;
    NestedScrollView scrollView;
    /**
     * Holds the delayed start of a recording so that a quick release can cancel it before it
     * begins.
     */
    Handler handler;
    /**
     * Polls the playback position every 100 ms; a new one replaces the old one at each start or
     * resume, and onPause cancels it.
     */
    Timer timer1;
    /**
     * The two ids go into the argument bundle rather than fields, so the framework can hand them
     * back to onCreate when it recreates the fragment.
     */
    public static Chat newInstance(String client_id, String order_id) {
        Chat chat = new Chat();
        Bundle bundle = new Bundle();
        bundle.putString("client_id", client_id);
        bundle.putString("order_id", order_id);
        chat.setArguments(bundle);
        return chat;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the ids
     * come from arguments instead.
     */
    public Chat() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null and every request is sent with them as they are.
        if (getArguments() != null) {
            order_id = getArguments().getString("order_id");
            client_id = getArguments().getString("client_id");
        }
    }

    @Override
    public void onPause() {
        bar.setVisibility(View.VISIBLE);

        // Only a playing clip is stopped; a paused one keeps its player, id and current_position,
        // so a later tap on the same row resumes where it stopped.
        if (player != null && flag_play == 1) {
            player.stop();
            seekBar.setProgress(0);
            play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
            flag_play = 0;
            // A stopped player can't resume, so the next tap on any row starts a new one.
            id = null;
        }
        // Stops position polling while the fragment is not in front; play_Sound starts a new timer
        // on the next play or resume.
        if (timer1 != null) timer1.cancel();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        // init needs view from the line above to find the input controls.
        init();

        bar = activity1.findViewById(R.id.bar);
        // Hidden while the chat is on screen; both onPause and onStop show it again.
        bar.setVisibility(View.GONE);
        Log.d("jjjjjjj", client_id + "/" + order_id);

        // Without a connection only a toast appears and the list stays as inflated, with no retry
        // until a push update or a send reloads it.
        if (connectionDetection.isConnected()) {
            get_Messages();
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A pending recording takes priority over typed text: the input row returns to
                // text mode and the upload reads the cached file; send_record stays 1 until the
                // server answers with success 1.
                if (send_record == 1) {
                    cancel.setVisibility(View.INVISIBLE);
                    txt_timer.setVisibility(View.INVISIBLE);
                    comment.setVisibility(View.VISIBLE);
                    send.setImageDrawable(context.getResources().getDrawable(R.drawable.send));
                    new UploadFileToServer().execute("");
                } else if (comment.getText().toString().length() >= 1) {
                    if (!comment.getText().toString().equals("")) {
                        // The box is cleared right after the request starts, without waiting for
                        // its result.
                        add_comment(comment.getText().toString());
                        comment.setText("");
                    }
                }
            }
        });

        // For the view with id m, the parent is told not to intercept touches until the finger
        // lifts, so a drag inside the box is not taken by the surrounding scroll view. Returning
        // false lets the EditText handle the touch as usual.
        comment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.m) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });



        // The two requests are independent checks (the second is not an else), so both permissions
        // can be asked for when the screen opens; request codes 5000 and 6000 tell them apart.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
        } if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    6000);

        }

        // Press-and-hold recording: ACTION_DOWN schedules the start 100 ms later and ACTION_UP
        // stops it. Returning true keeps the view receiving the rest of the gesture, including the
        // release.
        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("IMAGE", "motion event: " + event.toString());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Permission is checked again at each press; if it is missing this press
                        // only asks for it and records nothing.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
                        } else if (flag_record == 0) {
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {



                                        // A 100 ms vibration marks the moment recording actually
                                        // begins, after the delay.
                                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                        v.vibrate(100);
                                        comment.setVisibility(View.INVISIBLE);
                                        cancel.setVisibility(View.VISIBLE);
                                        txt_timer.setVisibility(View.VISIBLE);
                                        txt_timer.setText("00:00");
                                        timer = new Timer();
                                        duration_record = 0;
                                        // The first tick runs at once and later ones every second,
                                        // so the display reads 00:01 almost immediately after
                                        // start.
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {

                                                // TimerTask runs on the Timer's own thread, so the
                                                // counter and the label are updated on the UI
                                                // thread.
                                                activity1.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        duration_record = duration_record + 1000;
                                                        // Minutes and the remaining seconds: for
                                                        // duration_record = 75000, toMinutes gives 1 and 75
                                                        // - 60 leaves 15, so the label reads "01:15".
                                                        String time = (String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration_record),
                                                                TimeUnit.MILLISECONDS.toSeconds(duration_record) -
                                                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration_record))));

                                                        txt_timer.setText(time);
                                                    }
                                                });

                                            }
                                        }, 0, 1000);

                                        record.setImageDrawable(context.getResources().getDrawable(R.drawable.mic_orange));
                                        send.setImageDrawable(context.getResources().getDrawable(R.drawable.send_record));
                                        // MediaRecorder needs this order: source, output format,
                                        // file, encoder, then prepare and start. The file name is
                                        // fixed in the cache directory, so each recording
                                        // overwrites the previous one and uploadFile reads the
                                        // same name.
                                        recorder = new MediaRecorder();
                                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                                        recorder.setOutputFile(context.getCacheDir().getAbsolutePath() + "/myrecording.MPEG_5");
                                        path = context.getCacheDir().getAbsolutePath() + "/myrecording.MPEG_5";
                                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                                        recorder.prepare();
                                        recorder.start();
                                        // Both flags are set only after start succeeds. If prepare
                                        // throws IOException they stay 0 and release or cancel
                                        // does nothing. The catch then leaves recording mode
                                        // with an error.
                                        flag_record = 1;
                                        send_record = 1;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // The catch undoes the recording UI that was set before
                                        // prepare so the input row returns to text mode.
                                        timer.cancel();
                                        record.setImageDrawable(context.getResources().getDrawable(R.drawable.mic));
                                        send.setImageDrawable(context.getResources().getDrawable(R.drawable.send));
                                        cancel.setVisibility(View.INVISIBLE);
                                        txt_timer.setVisibility(View.INVISIBLE);
                                        comment.setVisibility(View.VISIBLE);
                                        Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, 100);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.d("lllllll", "lllllllll");
                        // A release within the first 100 ms drops the recording that has not
                        // started yet.
                        if (handler != null) handler.removeCallbacksAndMessages(null);
                        // Stops only a recorder that is running and has had a timer tick; since
                        // duration_record grows in steps of 1000, any tick passes the 200 check.
                        // send_record stays 1 and the timer row stays visible, so the next send
                        // tap uploads the clip.
                        if (recorder != null && flag_record == 1 && duration_record > 200) {
                            Log.d("lllllll", "jjjjjjj");
                            recorder.stop();
                            recorder.release();
                            record.setImageDrawable(context.getResources().getDrawable(R.drawable.mic));
                            flag_record = 0;
                            timer.cancel();
                            send_record = 1;

                        }
                        break;
                }

                return true;
            }
        });


        // Discards the recording while the recorder still runs: send_record goes back to 0 so send
        // posts text again; the cached file stays until the next recording overwrites it.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recorder != null && flag_record == 1) {

                    recorder.stop();
                    recorder.release();
                    record.setImageDrawable(context.getDrawable(R.drawable.mic));
                    flag_record = 0;
                    timer.cancel();
                    send_record = 0;

                    cancel.setVisibility(View.INVISIBLE);
                    txt_timer.setVisibility(View.INVISIBLE);
                    comment.setVisibility(View.VISIBLE);

                }
            }
        });
        return view;
    }

    /**
     * A recording still running when the fragment stops is finished as if released, and
     * send_record is left at 1 so the clip can still be sent later.
     */
    @Override
    public void onStop() {
        bar.setVisibility(View.VISIBLE);

        if (recorder != null && flag_record == 1) {


            recorder.stop();
            recorder.release();
            record.setImageDrawable(context.getResources().getDrawable(R.drawable.mic));
            flag_record = 0;
            timer.cancel();
            send_record = 1;

        }
        super.onStop();
    }

    /**
     * Runs uploadFile on a background thread and handles its result string on the UI thread in
     * onPostExecute; the argument passed to execute is not read.
     */
    private class UploadFileToServer extends AsyncTask<String, Void, String> {
        public UploadFileToServer() {
        }

        @Override
        protected String doInBackground(String... strings) {
            return uploadFile();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {


            // Non-200 statuses and network exceptions produce plain text here, which fails JSON
            // parsing, is logged and shown. The server must send success as a JSON integer for the
            // int cast to work. Only success == 1 clears the pending recording and reloads the
            // list.
            if (s != null) {
                try {
                    Log.d("xxxxxxx", s);
                    Log.d("asynccccc add eln", "cut string " + s);
                    JSONObject jsonObject = new JSONObject(s);
                    int success = (int) jsonObject.get("success");
                    progressBar.setVisibility(View.GONE);
                    if (success == 1) {
                        send_record = 0;
                        get_Messages();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();
                }

            }
        }

        // Posts the recorded audio file as a multipart request
        @SuppressWarnings("deprecation")
        private String uploadFile() {
            // from_type "2" marks the sender as this side, the value get_Messages renders with the
            // user's own name and image. The result is the body on status 200, or a text
            // describing the status or exception otherwise.
            String responseString = null;
            HttpClient httpclient;
            HttpPost httppost;

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(Config.BASE_URL + "add-chat-audio.php");

            try {


                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("from_type", new StringBody("2", Charset.forName("UTF-8")))
                        .addPart("client_id", new StringBody(client_id, Charset.forName("UTF-8")))
                        .addPart("lang", new StringBody(lang, Charset.forName("UTF-8")))
                        .addPart("order_id", new StringBody(order_id, Charset.forName("UTF-8")));

                // Same fixed cache path the recorder writes to, so this sends whatever was
                // recorded last.
                File sourceFile = new File(context.getCacheDir().getAbsolutePath(), "myrecording.MPEG_5");
                // Adding file data to http body
                entityBuilder.addPart("audio", new FileBody(sourceFile));


                httppost.setEntity(entityBuilder.build());

                Log.d("xxxxxxx", " after  MultipartEntityBuilder ");

                // Blocking call; allowed here because it runs inside doInBackground.
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                System.out.println("statusCode " + statusCode);
                if (statusCode == 200) {

                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                    Log.d("asynccccc", "sucess : " + responseString);

                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                    Log.d("asynccccc", "error : " + statusCode);
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
                System.out.println("responseString : " + responseString);

            } catch (IOException e) {
                responseString = e.toString();
                System.out.println("responseString : " + responseString);

            }
            // Reached after both a response and a caught IOException, so the client's connections
            // are released in both cases.
            httpclient.getConnectionManager().shutdown();

            return responseString;

        }
    }

    /**
     * Retrofit delivers the callback on the main thread, which lets it touch views directly. On a
     * non-empty list every row is removed and rebuilt in server order; on a null body or an empty
     * list the rows and empty-state view already on screen stay unchanged.
     */
    private void get_Messages() {
        Api_Service api_service = Config.getClient().create(Api_Service.class);

        api_service.get_messages(client_id, order_id, lang, "2").enqueue(new Callback<Messages_Response>() {
            @Override
            public void onResponse(Call<Messages_Response> call, Response<Messages_Response> response) {
                Messages_Response messages_response = response.body();
                if (messages_response != null) {
                    messages = messages_response.getChats();
                    if (messages != null && messages.size() > 0) {

                        image.setVisibility(View.GONE);
                        containerLayout.removeAllViews();

                        for (int i = 0; i < messages.size(); i++) {

                            // message_type "1" is rendered as text; any other value becomes a
                            // voice row whose message field is used as the audio URI. from_type
                            // "2" uses the own-message layouts and "1" the client's; other
                            // from_type values get no row.
                            if (messages.get(i).getMessage_type().equals("1")) {
                                if (messages.get(i).getFrom_type().equals("2")) {

                                    // Inflated with a null root so the row gets its layout params
                                    // when addView attaches it.
                                    RelativeLayout myMessage = (RelativeLayout) inflate.inflate(R.layout.my_message, null, false);

                                    TextView textView = myMessage.findViewById(R.id.text);
                                    textView.setText(messages.get(i).getMessage());
                                    textView.setTypeface(typeface);

                                    TextView name = myMessage.findViewById(R.id.name);
                                    name.setTypeface(typeface);
                                    // Own rows show the name and image stored in
                                    // SharedPrefManager, not values from the message.
                                    name.setText(SharedPrefManager.getInstance(context).getUser().getName());

                                    ImageView image = myMessage.findViewById(R.id.image);
                                    // Glide loads only a non-empty URL, with app_icon shown if
                                    // loading fails; otherwise the layout's own image stays.
                                    if (SharedPrefManager.getInstance(context).getUser().getImage() != null) {
                                        if (!SharedPrefManager.getInstance(context).getUser().getImage().equals("")) {
                                            Glide.with(context).load(SharedPrefManager.getInstance(context).getUser().getImage()).
                                                    apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon))).into(image);
                                        }
                                    }

                                    containerLayout.addView(myMessage);
                                } else if (messages.get(i).getFrom_type().equals("1")) {

                                    RelativeLayout serverMessage = (RelativeLayout) inflate.inflate(R.layout.sofra_message, null, false);

                                    TextView textView = serverMessage.findViewById(R.id.text);
                                    textView.setText(messages.get(i).getMessage());
                                    textView.setTypeface(typeface);

                                    TextView name = serverMessage.findViewById(R.id.name);
                                    name.setTypeface(typeface);
                                    name.setText(messages.get(i).getClient_name());

                                    ImageView image = serverMessage.findViewById(R.id.image);
                                    if (messages.get(i).getClient_image() != null) {
                                        if (!messages.get(i).getClient_image().equals("")) {
                                            Glide.with(context).load(messages.get(i).getClient_image()).
                                                    apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon))).into(image);
                                        }
                                    }

                                    containerLayout.addView(serverMessage);
                                }

                            } else {

                                if (messages.get(i).getFrom_type().equals("2")) {
                                    RelativeLayout myVoice = (RelativeLayout) inflate.inflate(R.layout.voice_my_message, null, false);
                                    // The row's view id is its index in messages; the click
                                    // handler reads it back to pick the model and to compare with
                                    // id in play_Sound. For the third message the id is 2 and the
                                    // string passed is "2".
                                    myVoice.setId(i);

                                    ImageView play = myVoice.findViewById(R.id.play);
                                    ImageView image = myVoice.findViewById(R.id.image);
                                    SeekBar seekBar = myVoice.findViewById(R.id.seekBar1_f);

                                    TextView name = myVoice.findViewById(R.id.name);
                                    name.setTypeface(typeface);
                                    name.setText(SharedPrefManager.getInstance(context).getUser().getName());

                                    if (SharedPrefManager.getInstance(context).getUser().getImage() != null) {
                                        if (!SharedPrefManager.getInstance(context).getUser().getImage().equals("")) {
                                            Glide.with(context).load(SharedPrefManager.getInstance(context).getUser().getImage()).
                                                    apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon))).into(image);
                                        }
                                    }

                                    play.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // play_Sound runs before id is updated, so inside it
                                            // id still names the previously tapped row, which is
                                            // how it tells a new row from a pause or resume of the
                                            // same one.
                                            play_Sound(String.valueOf(myVoice.getId()), myVoice, messages.get(myVoice.getId()));
                                            id=String.valueOf(myVoice.getId());
                                        }
                                    });

                                    containerLayout.addView(myVoice);
                                } else if (messages.get(i).getFrom_type().equals("1")) {
                                    RelativeLayout sofraVoice = (RelativeLayout) inflate.inflate(R.layout.sofra_voive_item, null, false);
                                    sofraVoice.setId(i);

                                    ImageView play = sofraVoice.findViewById(R.id.play);
                                    ImageView image = sofraVoice.findViewById(R.id.image);
                                    SeekBar seekBar = sofraVoice.findViewById(R.id.seekBar1_f);

                                    play.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // Same order as for own voice rows: compare with the
                                            // old id first, then store this row's index.
                                            play_Sound(String.valueOf(sofraVoice.getId()), sofraVoice, messages.get(sofraVoice.getId()));
                                            id=String.valueOf(sofraVoice.getId());

                                        }
                                    });


                                    TextView name = sofraVoice.findViewById(R.id.name);
                                    name.setTypeface(typeface);
                                    name.setText(messages.get(i).getClient_name());

                                    if (messages.get(i).getClient_image() != null) {
                                        if (!messages.get(i).getClient_image().equals("")) {
                                            Glide.with(context).load(messages.get(i).getClient_image()).
                                                    apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon))).into(image);
                                        }
                                    }
                                    containerLayout.addView(sofraVoice);
                                }
                            }

                        }

                        // Posting waits for the next layout pass, so the scroll reaches the bottom
                        // including the rows just added.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });

                    }

                }

            }

            @Override
            public void onFailure(Call<Messages_Response> call, Throwable t) {
                // The list is left as it was; nothing retries the load.
                Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same ids, from_type and lang as the audio upload, plus the text, sent as a JSON body.
     */
    private void add_comment(String comment) {
        Api_Service api_service = Config.getClient().create(Api_Service.class);

        JsonObject object = new JsonObject();
        object.addProperty("client_id", client_id);
        object.addProperty("order_id", order_id);
        object.addProperty("from_type", "2");
        object.addProperty("message", comment);
        object.addProperty("lang", lang);


        api_service.send_message(object).enqueue(new Callback<Messages_Response>() {
            @Override
            public void onResponse(Call<Messages_Response> call, retrofit2.Response<Messages_Response> response) {
                // Reloads after any response, whatever its HTTP status or body, so a message the
                // server rejected simply does not show up.
                get_Messages();
            }

            @Override
            public void onFailure(Call<Messages_Response> call, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        // Activity and context are taken first because every later lookup and resource call uses
        // them.
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        // The toolbar belongs to the host activity; this screen sets its title, shows back and
        // installs it as the action bar.
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.chat));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only "en" and "ar" choose a font; the same typeface is applied to the title, the input
        // box and every message row.
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
        containerLayout = view.findViewById(R.id.container);
        send = view.findViewById(R.id.send);

        // For "ar" the send icon is turned 180 degrees to mirror it.
        if (lang.equals("ar"))
            send.setRotation(180);

        comment = view.findViewById(R.id.comment);
        image = view.findViewById(R.id.image);
        record = view.findViewById(R.id.record);
        scrollView = view.findViewById(R.id.scrollview);
        txt_timer = view.findViewById(R.id.timer);
        cancel = view.findViewById(R.id.cancel);

        comment.setTypeface(typeface);

        // Kept for get_Messages, which inflates one row per message with it.
        inflate = LayoutInflater.from(getContext());
        progressBar = view.findViewById(R.id.progressBar);
        // Tints the spinner with colorPrimary.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }

    // Playback position kept between pause and resume of the current voice message
    int[] current_position={0};
    /**
     * Plays, pauses or resumes one voice message. When selectedId differs from the last tapped row,
     * any running playback is stopped, play and seekBar are rebound to the new row, and a new
     * MediaPlayer is built. When selectedId matches, it toggles between pause and resume at
     * current_position. On the very first tap id is null, so the new-message branch is taken.
     */
    private void play_Sound(String selectedId,View view,Messages_Response.Messages_Model messages_model)
    {
        // Receives the clip length read after the synchronous prepare and becomes the seek bar
        // maximum through finalTotal.
        int total=0;

        if (!selectedId.equals(id)) {
            // Starting another row while one plays stops the old clip and resets its button and
            // bar, and current_position goes to 0 so the new clip starts from the beginning.
            if (player!=null && flag_play==1) {
                current_position[0] =0;

                player.stop();
                seekBar.setProgress(0);
                play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
                flag_play=0;
            }

            // The bar of the row played before no longer moves the player.
            if (seekBar != null) seekBar.setOnSeekBarChangeListener(null);
            play = view.findViewById(R.id.play);
            seekBar= view.findViewById(R.id.seekBar1_f);
            // flag_play is 0 here unless no player existed, so a new player is built for the
            // tapped row.
            if (flag_play==0) {

                try {
                    // For voice messages the message field holds the audio location, parsed as a
                    // URI.
                    Uri uri = Uri.parse(messages_model.getMessage());


                    // The previous player is released before being replaced, so one player exists
                    // at a time.
                    if (player != null) player.release();
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(context, uri);
                    // At the end of a clip the row returns to play at position 0 and flag_play is
                    // cleared, so the next tap on the same row resumes from 0.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            flag_play=0;
                            play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));

                            seekBar.setProgress(0);
                            current_position[0]=0;
                        }
                    });


                    // prepare blocks until the source is ready, after which getDuration returns
                    // the clip length in milliseconds.
                    player.prepare();
                    total=player.getDuration();




                    player.prepareAsync();
                    int duration = player.getDuration();
                    String timer = (String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(duration),
                            TimeUnit.MILLISECONDS.toSeconds(duration) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                    Log.d("lll", timer);



                } catch (IOException e) {
                    // The clip could not be loaded: the row stays on play and says so.
                    Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();
                    return;
                } catch(Exception e) {
                    System.out.println(e.toString());
                }

                flag_play=1;

                play.setImageDrawable(context.getResources().getDrawable(R.drawable.pause));

                int finalTotal = total;
                // The seek bar gets its maximum, playback starts and the polling timer begins
                // here, once the player reports it is prepared.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        Log.d("kkkkk", "nnnnnnnnnn");

                        seekBar.setMax(finalTotal);
                        player.start();
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                                // b is true only for changes made by the user, so the timer's own
                                // setProgress calls don't feed back into seekTo.
                                if(b) {
                                    if (player != null) {
                                        current_position[0] = progress;
                                        player.seekTo(progress);

                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // Cancels the poller of any earlier clip so only one timer writes to
                        // seekBar and current_position.
                        if (timer1 != null) timer1.cancel();
                        timer1 = new Timer();
                        timer1.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                if (player!=null) {
                                    int currentPosition = player.getCurrentPosition();
                                    // Updates run only while playing and before the end, so a
                                    // finished or paused clip keeps its last recorded position.
                                    if (player.isPlaying() && currentPosition < finalTotal) {
                                        seekBar.setProgress(player.getCurrentPosition());
                                        current_position[0] = player.getCurrentPosition();
                                        Log.d("lllll", "position" + String.valueOf(player.getCurrentPosition()));

                                    }
                                }

                            }
                        }, 0, 100);

                    }
                });



            }
            else
            {
                Log.d("kkkkk","yyyyyy");
                // Pause path: the position is saved in current_position so a later resume on the
                // same row continues from it.
                player.pause();
                flag_play=0;

                current_position[0]=player.getCurrentPosition();
                seekBar.setProgress(current_position[0]);

                play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));


            }
        }
        else if (flag_play==0) {
            // Same row tapped while paused: playback resumes from current_position, which the
            // poller, a pause or a drag while paused last set.
            flag_play=1;

            play.setImageDrawable(context.getResources().getDrawable(R.drawable.pause));

            Log.d("kkkkk", "nnnnnnnnnn");
            player.seekTo(current_position[0]);
            seekBar.setProgress(current_position[0]);
            player.start();
            // Replaces the bar's listener: while paused a drag only stores the position for the
            // next resume, while playing it seeks directly.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    if(b) {
                        if (player != null && !player.isPlaying()) {
                            current_position[0] = progress;
                            seekBar.setProgress(progress);

                        } else if (player != null) {
                            player.seekTo(progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            if (timer1 != null) timer1.cancel();
            timer1 = new Timer();
            // Restarts the 100 ms poller for the resumed clip, comparing against the player's
            // duration instead of finalTotal.
            timer1.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (player.isPlaying() && player.getCurrentPosition() < player.getDuration()) {
                        seekBar.setProgress(player.getCurrentPosition());
                        current_position[0] = player.getCurrentPosition();
                        Log.d("lllll", "position" + String.valueOf(player.getCurrentPosition()));

                    }

                }
            }, 0, 100);
        }
        else
        {
            Log.d("kkkkk","yyyyyy");
            // Same row tapped while playing: pause, save the position and show play again so the
            // next tap takes the resume branch.
            player.pause();
            flag_play=0;

            current_position[0]=player.getCurrentPosition();
            seekBar.setProgress(current_position[0]);

            play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));


        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each change on the new-order stream reloads the chat, so incoming messages appear
        // without manual refresh. The observer is bound to the view lifecycle.
        // The one of an earlier resume goes first, so a push reloads the chat once.
        MyFirebaseMessagingService.Notification.getInstance().getNewOrder().removeObservers(getViewLifecycleOwner());
        // getViewLifecycleOwner ties the subscription to the fragment's view, so it ends when the
        // view is destroyed.
        MyFirebaseMessagingService.Notification.getInstance().getNewOrder().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                get_Messages();
            }
        });
    }
}
