/*
 * Shows the chat for one order: it loads the message list through Retrofit, turns each message
 * into a text or voice row by message and sender type, and refreshes the list after sends, after
 * uploads and on each push notification. Text goes out as a JSON body through add_comment, and a
 * held mic button records audio to one fixed file that the send button then uploads as a multipart
 * POST on a background task. Voice rows share one MediaPlayer, and the fields id, play, seekBar
 * and current_position track which row owns it. The int flags send_record, flag_record and
 * flag_play carry the recording, upload and playback state between the touch listeners, timers,
 * callbacks and lifecycle methods. onCreate must read the arguments and onCreateView must inflate
 * the view before init runs, because init looks up its views in that view.
 */
package com.velleren.user.mandobak.fragments;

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
import android.view.KeyEvent;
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
import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.MyFirebaseMessagingService;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.Messages_Response;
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
     * Built in init and used by get_Messages to inflate one layout per message row.
     */
    LayoutInflater inflate;
    ProgressBar progressBar;
    /**
     * Ticks the on-screen recording clock once a second. It is cancelled when a recording is
     * released, cancelled, stopped in onStop, or fails to start.
     */
    Timer timer;
    /**
     * One MediaPlayer shared by every voice row. It is released and rebuilt only when a different
     * row is tapped.
     */
    MediaPlayer player;
    /**
     * Milliseconds recorded so far, raised by 1000 on each clock tick. The first tick fires with
     * no delay, so after that tick has run on the UI thread the value is already 1000 and passes
     * the 200 test in ACTION_UP.
     */
    int duration_record;
    EditText comment;
    ImageView send, record;
    /**
     * image is the empty-chat view hidden once messages arrive. bar is a view of the host activity
     * that is hidden while this fragment is shown and made visible again in onPause and onStop.
     */
    LinearLayout image, bar;

    Typeface typeface;
    /**
     * Key of the voice row whose clip is loaded in player, as the string form of the row's index.
     * Null means no row, so the next tap loads a fresh clip.
     */
    String lang, id;
    Context context;
    NestedScrollView scrollView;
    /**
     * Both come from the arguments that newInstance packs. order_id goes into every request, and
     * client_id is only logged here because requests use the stored user's id.
     */
    String order_id, client_id;
    AppCompatActivity activity1;
    /**
     * send_record is 1 from the start of a recording until a successful upload or a cancel, and
     * while it is 1 the send button uploads the file. flag_record is 1 only while the
     * MediaRecorder is running. flag_play is 1 while the shared player is meant to be playing.
     */
    int send_record = 0, flag_record = 0, flag_play = 0;
    View view;
    ConnectionDetection connectionDetection;
    FragmentManager fragmentManager;
    /**
     * play is rebound by play_Sound to the play button of the row played last. menu and back come
     * from the activity toolbar.
     */
    ImageView menu, back, play;
    LinearLayout containerLayout;
    Toolbar toolbar;
    TextView title;
    /**
     * Like play, this points at the seek bar of the row played last, and onPause, the completion
     * listener and the timers all act on it.
     */
    SeekBar seekBar;
    TextView txt_timer, cancel;
    /**
     * Set when a recording starts. The uploader builds the same path again on its own.
     */
    String path;
    MediaRecorder recorder;
    /**
     * Holds the 100 ms delayed start of a recording so that ACTION_UP can drop it.
     */
    Handler handler;
    /**
     * The 100 ms playback progress timer. Only one is kept: it is cancelled before a new one is
     * made and in onPause.
     */
    Timer timer1;

    /**
     * Note the parameter order, client first and order second. Both values are stored as arguments
     * so that onCreate can read them back after recreation.
     */
    public static Chat newInstance(String client_id, String order_id
    ) {
        Chat fragment = new Chat();
        Bundle args = new Bundle();
        args.putString("client_id", client_id);
        args.putString("order_id", order_id);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both ids stay null.
        if (getArguments() != null) {
            order_id = getArguments().getString("order_id");
            client_id = getArguments().getString("client_id");

        }
    }

    @Override
    public void onPause() {
        // Shows the activity bar again, since onCreateView hid it.
        bar.setVisibility(View.VISIBLE);
        // This branch runs only while a clip is actually playing. A paused clip keeps its player
        // and id, so tapping the same row later resumes it.
        if (player != null && flag_play == 1) {
            player.stop();
            seekBar.setProgress(0);
            play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
            flag_play = 0;
            // A stopped player can't resume, so the next tap on any row starts a new one.
            id = null;
        }
        // Stops the progress timer so it no longer touches the player or seek bar after the pause.
        if (timer1 != null) timer1.cancel();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view has to be assigned before init, because init finds every widget of the fragment in
        // it.
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        init();
        // This has to come after init, because activity1 is set there.
        bar = activity1.findViewById(R.id.bar);
        bar.setVisibility(View.GONE);
        // get_Messages clears this layout and fills it again with one row per message.
        containerLayout = view.findViewById(R.id.container);
        Log.d("jjjjjjj", client_id + "/" + order_id);
        // Offline, the list is not loaded at all and only a toast is shown. The input handlers
        // below are still attached.
        if (connectionDetection.isConnected()) {

            get_Messages();

        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
        // The scroll is posted so it runs after layout, keeping the newest message in view while
        // typing. Returning false lets the editor's default action go on.
        comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });

                return false;
            }
        });
        send.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d("send_record", send_record + "    mmmmm   " + flag_record);

                        // When a recording is pending, the send button uploads it instead of text
                        // and puts the bar back into text mode right away. The result comes back
                        // in onPostExecute.
                        if (send_record == 1) {
                            cancel.setVisibility(View.INVISIBLE);
                            txt_timer.setVisibility(View.INVISIBLE);
                            comment.setVisibility(View.VISIBLE);
                            send.setImageDrawable(context.getResources().getDrawable(R.drawable.send));
                            // The string argument is ignored, because uploadFile reads the
                            // recording from its fixed path.
                            new UploadFileToServer().execute("");


                        } else {
                            // An empty field sends nothing. Text made only of spaces still has a
                            // length of at least 1, so it is sent.
                            if (comment.getText().toString().length() >= 1 && !comment.getText().toString().equals(""))

                            {
                                add_comment(comment.getText().toString());
                                // The field is cleared at once, but the list only refreshes when
                                // the send call returns.
                                comment.setText("");
                            }

                        }


                    }
                });

        // When the touched view has id m, the parent is told not to intercept the gesture until
        // ACTION_UP, so the scroll view does not take it. Returning false leaves normal text
        // handling in place.
        comment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                switch (view.getId()) {
                    case R.id.m:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                }
                return false;
            }
        });


        // Cancel does anything only while recording. It stops and releases the recorder, stops the
        // clock, and sets send_record to 0 so that send goes back to text.
        cancel.setOnClickListener(
                new View.OnClickListener() {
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

                }
        );

        // Each missing permission is asked for separately, using request codes 5000 and 6000.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    5000);
        }
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    6000);
        }


        // Pressing the mic starts recording after a 100 ms delay, and releasing it stops the
        // recorder. The clock, the flags and the send icon tell the user and the other handlers
        // which mode is active.
        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                Log.i("IMAGE", "motion event: " + event.toString());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    5000);
                        } else {

                            // A press while flag_record is already 1 schedules nothing, so two
                            // recorders never run at once.
                            if (flag_record == 0) {

                                // The delay gives ACTION_UP a chance to drop a quick tap before
                                // the recorder or the clock starts.
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {


                                        try {

                                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                            vibrator.vibrate(100);
                                            comment.setVisibility(View.INVISIBLE);
                                            cancel.setVisibility(View.VISIBLE);
                                            txt_timer.setVisibility(View.VISIBLE);

                                            txt_timer.setText("00:00");

                                            // Ticks once a second starting at once: the first run
                                            // adds 1000, so the label reads 00:01 almost
                                            // immediately.
                                            timer = new Timer();
                                            duration_record = 0;
                                            timer.scheduleAtFixedRate(new TimerTask() {
                                                @Override
                                                public void run() {

                                                    // TimerTask runs on the timer's own thread, so the
                                                    // counter and the label are updated on the UI
                                                    // thread.
                                                    activity1.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            duration_record = duration_record + 1000;
                                                            // For example, 75000 ms gives toMinutes 1 and
                                                            // toSeconds 75, and 75 - 60 = 15, so the label reads
                                                            // "01:15".
                                                            String hms = String.format("%02d:%02d",
                                                                    TimeUnit.MILLISECONDS.toMinutes(duration_record),

                                                                    TimeUnit.MILLISECONDS.toSeconds(duration_record) -
                                                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration_record))

                                                            );
                                                            txt_timer.setText(hms);


                                                        }
                                                    });
                                                }
                                            }, 0, 1000);


                                            // The orange mic and the record-send icon show that a
                                            // press of send will now upload the recording.
                                            record.setImageDrawable(context.getResources().getDrawable(R.drawable.mic_orange));
                                            send.setImageDrawable(context.getResources().getDrawable(R.drawable.send_record));


                                            recorder = new MediaRecorder();
                                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                            // Every recording writes to this same file, so each
                                            // one replaces the last. UploadFileToServer reads it
                                            // back from the same directory and name.
                                            recorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/myrecording.MPEG_4");
                                            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myrecording.MPEG_4";
                                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                            recorder.prepare();
                                            recorder.start();
                                            // The flags are set only after start succeeds. If
                                            // prepare throws, both flags stay 0 and the catch
                                            // below leaves recording mode with an error.
                                            flag_record = 1;
                                            send_record = 1;

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // The clock was started before prepare, so it has to
                                            // be cancelled on failure. The icons and the text
                                            // field are then put back into text mode.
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

                        }
                        break;
                    // On release, the pending delayed start is dropped first.
                    case MotionEvent.ACTION_UP:
                        // RELEASE
                        // A release within the first 100 ms drops the recording that has not
                        // started yet.
                        if (handler != null) handler.removeCallbacksAndMessages(null);
                        if (recorder != null && flag_record == 1) {
                            // The recorder is stopped only after the first clock tick has run.
                            // Until then it stays running with flag_record still 1.
                            if (duration_record > 200) {
                                recorder.stop();
                                recorder.release();

                                record.setImageDrawable(context.getDrawable(R.drawable.mic));
                                flag_record = 0;
                                timer.cancel();
                                // send_record stays 1, so the next press of send uploads this
                                // file.
                                send_record = 1;
                            }
                        }

                        break;
                }
                // Consuming every event makes sure this listener receives the ACTION_UP that
                // follows the ACTION_DOWN.
                return true;
            }
        });


        return view;
    }


    /**
     * Asks for all messages of this order for the stored user in the current language, then
     * rebuilds the container from the reply on the main thread. It is called at start, after each
     * send or upload, and on every push.
     */
    private void get_Messages() {
        Api_Service service = Config.getClient().create(Api_Service.class);
        Call<Messages_Response> call = service.get_messages(SharedPrefManager.getInstance(context).getUser().getId(), order_id, lang, "1");
        call.enqueue(new Callback<Messages_Response>() {
            @Override
            public void onResponse(Call<Messages_Response> call, Response<Messages_Response> response) {

                Messages_Response messages_response = response.body();
                // A null body, a null chat list or an empty chat list leaves the existing rows and
                // the empty-chat view as they are.
                if (messages_response != null) {
                    final ArrayList<Messages_Response.Messages_Model> finalMessages = messages_response.getChats();
                    if (finalMessages != null) {
                        if (finalMessages.size() > 0) {
                            image.setVisibility(View.GONE);

                            // Clearing first keeps a reload from adding the same messages twice.
                            containerLayout.removeAllViews();
                            for (int i = 0; i < finalMessages.size(); i++)

                            {
                                // A message_type of "1" is a text message. Any other type is
                                // treated as voice, and its message field is the clip address that
                                // play_Sound parses as a Uri. Within each type, from_type "1" uses
                                // the client layouts and "2" uses the mandoob layouts. Any other
                                // from_type adds no row.
                                if (finalMessages.get(i).getMessage_type().equals("1")) {
                                    if (finalMessages.get(i).getFrom_type().equals("1")) {

                                        RelativeLayout relativeLayout = ( RelativeLayout) inflate.inflate(R.layout.my_message, null, false);
                                        TextView textView = relativeLayout.findViewById(R.id.text);
                                        textView.setText(finalMessages.get(i).getMessage());
                                        textView.setTypeface(typeface);
                                        TextView name1 = relativeLayout.findViewById(R.id.name);
                                        name1.setTypeface(typeface);

                                        name1.setText(finalMessages.get(i).getClient_name());
                                        TextView date = relativeLayout.findViewById(R.id.date);
                                        date.setTypeface(typeface);

                                        date.setText(finalMessages.get(i).getDate_added());
                                        ImageView imageView = relativeLayout.findViewById(R.id.image);
                                        // An image is loaded only for a non-null, non-empty
                                        // address, and a failed load shows the app icon. Without
                                        // an address, the layout's own image stays.
                                        if (finalMessages.get(i).getClient_image() != null) {
                                            if (!finalMessages.get(i).getClient_image().equals("")) {
                                                Glide.with(context)
                                                        .load(finalMessages.get(i).getClient_image())
                                                        .apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon)))
                                                        .into(imageView);
                                            }
                                        }
                                        containerLayout.addView(relativeLayout);


                                    }
                                    else if (finalMessages.get(i).getFrom_type().equals("2")) {
                                        RelativeLayout relativeLayout = (RelativeLayout) inflate.inflate(R.layout.sofra_message, null, false);


                                        TextView textView = relativeLayout.findViewById(R.id.text);
                                        textView.setText(finalMessages.get(i).getMessage());
                                        textView.setTypeface(typeface);
                                        TextView date = relativeLayout.findViewById(R.id.date);
                                        date.setTypeface(typeface);

                                        date.setText(finalMessages.get(i).getDate_added());
                                        TextView name1 = relativeLayout.findViewById(R.id.name);
                                        name1.setTypeface(typeface);
                                        // The label is the mandoober string, then the name in
                                        // brackets, then a colon: for example, the name Sam gives
                                        // mandoober + " (Sam) :".
                                        name1.setText(context.getResources().getString(R.string.mandoober) + " (" + finalMessages.get(i).getMandoob_name() + ")" + " :");
                                        ImageView imageView = relativeLayout.findViewById(R.id.image);
                                        if (finalMessages.get(i).getMandoob_image() != null) {
                                            if (!finalMessages.get(i).getMandoob_image().equals("")) {
                                                Glide.with(context)
                                                        .load(finalMessages.get(i).getMandoob_image())
                                                        .apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon)))
                                                        .into(imageView);
                                            }
                                        }
                                        containerLayout.addView(relativeLayout);

                                    }
                                }
                                else {
                                    if (finalMessages.get(i).getFrom_type().equals("1")) {

                                        final RelativeLayout relativeLayout = (RelativeLayout) inflate.inflate(R.layout.voice_my_message, null, false);
                                        // The row id is its index in finalMessages. The click
                                        // handler uses it both to fetch the message model and as
                                        // the key play_Sound compares with id. Index 3, for
                                        // example, gives view id 3 and key "3".
                                        relativeLayout.setId(i);
                                        ImageView play = relativeLayout.findViewById(R.id.play);
                                        ImageView imageView = relativeLayout.findViewById(R.id.image);
                                        // play_Sound looks this seek bar up again from the row by
                                        // the same id.
                                        SeekBar seekBar1 = relativeLayout.findViewById(R.id.seekBar1_f);

                                        TextView name1 = relativeLayout.findViewById(R.id.name);

                                        name1.setTypeface(typeface);
                                        name1.setText(finalMessages.get(i).getClient_name());
                                        if (finalMessages.get(i).getClient_image() != null) {
                                            if (!finalMessages.get(i).getClient_image().equals("")) {
                                                Glide.with(context)
                                                        .load(finalMessages.get(i).getClient_image())
                                                        .apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon)))
                                                        .into(imageView);
                                            }
                                        }
                                        play.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        play_Sound(String.valueOf(relativeLayout.getId()), relativeLayout, finalMessages.get(relativeLayout.getId()));
                                                        // id is set after play_Sound returns, so inside
                                                        // play_Sound id still names the row tapped before.
                                                        // That is how it tells a new row from a repeat tap.
                                                        id = String.valueOf(relativeLayout.getId());

                                                    }
                                                }

                                        );

                                        containerLayout.addView(relativeLayout);


                                    } else if (finalMessages.get(i).getFrom_type().equals("2")) {
                                        final RelativeLayout relativeLayout = (RelativeLayout) inflate.inflate(R.layout.sofra_voive_item, null, false);
                                        relativeLayout.setId(i);
                                        ImageView play = relativeLayout.findViewById(R.id.play);
                                        ImageView imageView = relativeLayout.findViewById(R.id.image);
                                        SeekBar seekBar1 = relativeLayout.findViewById(R.id.seekBar1_f);

                                        play.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Same handling as for the client's voice rows: the
                                                        // row index selects the model and serves as the
                                                        // playback key.
                                                        play_Sound(String.valueOf(relativeLayout.getId()), relativeLayout, finalMessages.get(relativeLayout.getId()));
                                                        id = String.valueOf(relativeLayout.getId());

                                                    }
                                                }

                                        );

                                        TextView name1 = relativeLayout.findViewById(R.id.name);
                                        name1.setTypeface(typeface);
                                        name1.setText(context.getResources().getString(R.string.mandoober) + " (" + finalMessages.get(i).getMandoob_name() + ")" + " :");
                                        if (finalMessages.get(i).getMandoob_image() != null) {
                                            if (!finalMessages.get(i).getMandoob_image().equals("")) {
                                                Glide.with(context)
                                                        .load(finalMessages.get(i).getMandoob_image())
                                                        .apply(new RequestOptions().error(context.getResources().getDrawable(R.drawable.app_icon)))
                                                        .into(imageView);
                                            }
                                        }
                                        containerLayout.addView(relativeLayout);


                                    }
                                }
                            }
                            // Posted so the scroll happens after the new rows have been laid out,
                            // leaving the latest message in view.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Messages_Response> call, Throwable t) {
                // A network failure leaves the rows from the last successful load in place.
                Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();

            }

        });
    }

    /**
     * Posts the text as a JSON body with from_type "1" and the stored user's id. Any HTTP
     * response, success or not, leads to a full reload with get_Messages rather than adding the
     * new message locally.
     */
    private void add_comment(String message) {
        Api_Service service = Config.getClient().create(Api_Service.class);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("client_id", SharedPrefManager.getInstance(context).getUser().getId());
        jsonObject.addProperty("order_id", order_id);
        jsonObject.addProperty("from_type", "1");
        jsonObject.addProperty("message", message);
        jsonObject.addProperty("lang", lang);
        retrofit2.Call<Messages_Response> call = service.send_message(jsonObject);
        call.enqueue(new retrofit2.Callback<Messages_Response>() {
            @Override
            public void onResponse(retrofit2.Call<Messages_Response> call, final retrofit2.Response<Messages_Response> response) {

                get_Messages();

            }

            @Override
            public void onFailure(retrofit2.Call<Messages_Response> call, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Fills the fields that the rest of the fragment relies on: the activity, the context, the
     * toolbar views, the language, the typeface and the widgets. It has to run after view is
     * inflated.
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
        title.setText(context.getResources().getString(R.string.chat));
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only "en" and "ar" choose a font. Any other language leaves typeface null, and the
        // setTypeface calls with null keep the default font.
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");

        }
        if (lang.equals("ar")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");


        }
        title.setTypeface(typeface);

        send = view.findViewById(R.id.send);
        if (lang.equals("ar")) {
            // For Arabic, the send icon is turned 180 degrees so that it points the other way for
            // right-to-left text.
            send.setRotation(180);
        }
        comment = view.findViewById(R.id.comment);
        image = view.findViewById(R.id.image);
        record = view.findViewById(R.id.record);

        scrollView = view.findViewById(R.id.scrollview);
        txt_timer = view.findViewById(R.id.timer);
        cancel = view.findViewById(R.id.cancel);


        comment.setTypeface(typeface);


        inflate = LayoutInflater.from(getContext());
        progressBar = view.findViewById(R.id.progressBar);
        // Tints the spinner with the primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Uploads the recorded file off the main thread and hands the reply text to onPostExecute,
     * which reloads the chat on success.
     */
    private class UploadFileToServer extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadFile();
        }

        /**
         * Builds a fresh HTTP client for each upload and returns the body when the status is 200.
         * Otherwise it returns a message with the status code, or the text of a protocol or IO
         * exception.
         */
        private String uploadFile() {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(
                    Config.BASE_URL + "add-chat-audio.php");

            try {

                // Browser-compatible multipart mode carries the four UTF-8 text fields, which give
                // the sender type, the user, the language and the order, next to the audio part.
                MultipartEntityBuilder entity = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("from_type",
                                new StringBody("1", Charset.forName("UTF-8")))
                        .addPart("client_id",
                                new StringBody(SharedPrefManager.getInstance(context).getUser().getId(), Charset.forName("UTF-8"))
                        )
                        .addPart("lang", new StringBody(lang, Charset.forName("UTF-8")))
                        .addPart("order_id", new StringBody(order_id, Charset.forName("UTF-8")));
                // This is the same file the recorder writes, so whatever was recorded last is what
                // gets sent.
                File sourceFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "myrecording.MPEG_4");

                entity.addPart("audio", new FileBody(sourceFile));
                httppost.setEntity(entity.build());
                Log.d("xxxxxxx", " after  MultipartEntityBuilder ");


                HttpResponse response = httpclient.execute(httppost);

                HttpEntity r_entity = response.getEntity();

                // The body is read only for status 200. Other statuses return an error sentence
                // instead, which the JSON parse later rejects.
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
            // Reached after the success path and after both handled exceptions, so every upload
            // closes its own client.
            httpclient.getConnectionManager().shutdown();

            return responseString;


        }


        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.d("xxxxxxx", s);

                    Log.d("asynccccc add eln", "cut string " + s);

                    // Non-JSON results, such as the error strings above, throw JSONException here.
                    // They are logged and shown as an error.
                    JSONObject jsonobject = new JSONObject(s);
                    // The cast works when the parsed success value is an Integer, for example
                    // {"success":1}.
                    int state = (int) jsonobject.get("success");
                    // The spinner is hidden only once a parsable reply has arrived.
                    progressBar.setVisibility(View.GONE);
                    if (state == 1) {
                        // Clearing send_record puts the send button back into text mode. The click
                        // handler already restored the icon and the field.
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


    }

    // A one-element array lets the anonymous listeners and timer tasks in play_Sound write the
    // position. It is kept between calls, so a resume goes on where the pause left it.
    final int[] current_position = {0};

    /**
     * Handles a tap on a row's play button. For a row other than id, it stops any clip that is
     * playing, rebinds play and seekBar to the tapped row, builds a new player for its clip and
     * starts it once prepared. For the same row, it toggles between pausing and resuming from
     * current_position. It relies on the caller setting id only after it returns.
     */
    private void play_Sound(String selectedId, final View relative, final Messages_Response.Messages_Model messages_model) {

        // A null id, as on the first tap or after onPause stopped the player, counts as a new row.
        if (!selectedId.equals(id)) {
            if (player != null && flag_play == 1) {
                // The position is reset so that the new clip starts from its beginning.
                current_position[0] = 0;
                player.stop();
                seekBar.setProgress(0);
                play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
                flag_play = 0;

            }

            // The play and seekBar fields always point at the row played last. onPause and the
            // completion listener act on these fields.
            // The bar of the row played before no longer moves the player.
            if (seekBar != null) seekBar.setOnSeekBarChangeListener(null);
            play = relative.findViewById(R.id.play);
            seekBar = relative.findViewById(R.id.seekBar1_f);

            if (flag_play == 0) {
                int total = 0;
                try {
                    Uri uri = Uri.parse(messages_model.getMessage());
                    // The old player is released before it is replaced, so only one player object
                    // is held.
                    if (player != null) player.release();
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);


                    // The message text of a voice message is the address of its clip.
                    player.setDataSource(context, uri);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // When a clip ends, the row shows play, its bar goes back to zero and
                            // the saved position is cleared, so the next tap on it starts from the
                            // start.
                            flag_play = 0;
                            play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
                            seekBar.setProgress(0);
                            current_position[0] = 0;

                        }
                    });
                    player.prepare(); // might take long! (for buffering, etc)
                    // The clip length in milliseconds becomes the seek bar maximum and the upper
                    // bound for progress updates in onPrepared.
                    total = player.getDuration();
                    player.prepareAsync();
                    int final_total = player.getDuration();

                    Log.d("lll", String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(final_total),

                            TimeUnit.MILLISECONDS.toSeconds(final_total) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(final_total))

                    ));

                } catch (IOException e) {
                    // The clip could not be loaded: the row stays on play and says so.
                    Toast.makeText(context, context.getResources().getString(R.string.errortryagain), Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                // The pause icon and flag_play are set here, before onPrepared starts the sound,
                // so a quick second tap already takes the pause branch.
                flag_play = 1;
                play.setImageDrawable(context.getResources().getDrawable(R.drawable.pause));
                final int finalTotal1 = total;
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Log.d("kkkkk", "nnnnnnnnnn");
                        // Sets the bar's range to the clip length and starts playback. The
                        // listener below seeks only on user drags, which are the ones where b is
                        // true, and records the new spot.
                        seekBar.setMax(finalTotal1);
                        player.start();

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                if (b && player != null) {
                                    current_position[0] = i;
                                    player.seekTo(i);


                                }

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // Any earlier progress timer is cancelled first, so only one keeps moving
                        // the bar.
                        if (timer1 != null) timer1.cancel();
                        timer1 = new Timer();
                        timer1.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {

                                // Every 100 ms, while the player is playing, the bar and the saved
                                // position follow the player. For example, 4200 ms into a 9000 ms
                                // clip moves the bar to 4200.
                                if (player != null && player.isPlaying()) {
                                    if (player.getCurrentPosition() < finalTotal1) {

                                        seekBar.setProgress(player.getCurrentPosition());
                                        current_position[0] = player.getCurrentPosition();

                                        Log.d("lllll", "position" + String.valueOf(player.getCurrentPosition()));

                                    }
                                }
                            }
                        }, 0, 100);


                    }


                });


            } else {
                Log.d("kkkkk", "yyyyyy");
                player.pause();
                flag_play = 0;
                current_position[0] = player.getCurrentPosition();
                seekBar.setProgress(current_position[0]);

                play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));

            }
        } else {
            // The same row while paused resumes: it seeks to the saved position, moves the bar
            // there, starts the player and sets up a fresh listener and progress timer.
            if (flag_play == 0) {

                flag_play = 1;
                play.setImageDrawable(context.getResources().getDrawable(R.drawable.pause));

                Log.d("kkkkk", "nnnnnnnnnn");
                player.seekTo(current_position[0]);
                seekBar.setProgress(current_position[0]);

                player.start();

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // While paused, a drag only stores the spot, which the next resume applies
                        // through seekTo. While playing, a drag seeks at once. For example,
                        // pausing at 3000 and dragging to 6000 resumes at 6000.
                        if (b && player != null) {
                            if (!player.isPlaying()) {

                                current_position[0] = i;
                                seekBar.setProgress(i);
                            } else {
                                player.seekTo(i);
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
                timer1.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        // Unlike the first-play timer, this one bounds progress by the player's
                        // own duration.
                        if (player.isPlaying()) {
                            if (player.getCurrentPosition() < player.getDuration()) {

                                seekBar.setProgress(player.getCurrentPosition());
                                current_position[0] = player.getCurrentPosition();

                                Log.d("lllll", "position" + String.valueOf(player.getCurrentPosition()));

                            }
                        }
                    }
                }, 0, 100);

            } else {
                Log.d("kkkkk", "yyyyyy");
                // A second tap on the playing row pauses it and saves the spot for the next
                // resume. The progress timer keeps running but changes nothing while the player is
                // not playing.
                player.pause();
                flag_play = 0;
                current_position[0] = player.getCurrentPosition();
                seekBar.setProgress(current_position[0]);

                play.setImageDrawable(context.getResources().getDrawable(R.drawable.play));


            }


        }
    }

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

    @Override
    public void onResume() {
        super.onResume();
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed.
        // Each push that reaches this LiveData reloads the chat.
        // The one of an earlier resume goes first, so a push reloads the chat once.
        MyFirebaseMessagingService.Notification.getInstance().getNewOrder().removeObservers(getViewLifecycleOwner());
        MyFirebaseMessagingService.Notification.getInstance().getNewOrder().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                get_Messages();
            }
        });


    }
}
