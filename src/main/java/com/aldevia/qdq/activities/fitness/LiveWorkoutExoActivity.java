/*
 * Plays a live-streamed workout with ExoPlayer and can hand it to a Cast receiver. onCreate reads
 * the workout and challenge from the intent, sets up the Cast button and registers a listener on
 * the static cast player shared with RealtimeWorkoutExoActivity. Each onResume reports completion
 * and calls loadWorkout, which fetches the live workout on a worker thread and passes the reply to
 * completeLoadItems on the UI thread. setupPlayer then forwards recorded videos to
 * RealtimeWorkoutExoActivity, closes on unknown or ended streams, polls every 10 seconds while the
 * stream has not started, and otherwise builds a player for the live HLS stream. releasePlayer
 * saves the play state and position, which the next setupPlayer restores.
 */
package com.aldevia.qdq.activities.fitness;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.utils.CustomConverter;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveWorkoutExoActivity extends BaseNavBarActivity {

    private PlayerView playerView;
    private WebView chatWebView;
    private ImageButton chatOpenCloseButton;

    private RealTimeWorkout workout;
    private ServerChallenge serverChallenge;

    private View notYetStartedView;
    /**
     * Null after releasePlayer; only setupPlayer creates a new one.
     */
    private ExoPlayer player;
    /**
     * One-shot 10-second poll for a stream that has not started yet; onPause cancels it.
     */
    private Timer timer;
    private boolean videoReady = false;
    /*START EXOPLAYER VARIABLES*/
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;
    /**
     * Reports completion five minutes after playback is set up; setupPlayer replaces it and onStop
     * cancels it.
     */
    private Timer completionTimer;
    /*END EXOPLAYER VARIABLES*/
    private TextView myTitleLabel;

    /**
     * Saves state before releasing so the next setupPlayer resumes; nulling player makes repeated
     * calls do nothing. Abandons the audio focus setupPlayer requested with the same null
     * listener.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    private void hideSystemUi() {
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_workout_exo);

        // Read again in onResume, where any server copy from completeLoadItems is replaced by the
        // intent's workout.
        workout = (RealTimeWorkout)getIntent().getSerializableExtra("workout");
        serverChallenge = (ServerChallenge)getIntent().getSerializableExtra("serverChallenge");

        playerView = findViewById(R.id.video_view);

        myTitleLabel = findViewById(R.id.OnDemandTitle);

        chatWebView = (WebView)findViewById(R.id.ChatWebView);
        WebSettings webSettings = chatWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        chatWebView.setWebViewClient(new WebViewClient());

        chatOpenCloseButton = (ImageButton)findViewById(R.id.ChatOpenCloseButton);
        notYetStartedView = findViewById(R.id.NotYetStartedView);

        // Setup the Cast button.
        CastButtonFactory.setUpMediaRouteButton(this,
                (MediaRouteButton) findViewById(R.id.MediaRouteButton));

        // Create the shared cast player if needed.
        if (RealtimeWorkoutExoActivity.castPlayer == null) {
            // Static and shared, so it is built once and reused by later screens; clearMediaItems
            // drops any queue a previous screen left.
            RealtimeWorkoutExoActivity.castPlayer = new CastPlayer(CastContext.getSharedInstance(this), new CustomConverter());
        }
        RealtimeWorkoutExoActivity.castPlayer.clearMediaItems();

        // Records which screen installed the listener, so onDestroy of an older screen cannot
        // remove a newer screen's listener.
        RealtimeWorkoutExoActivity.castListenerOwner = this;
        RealtimeWorkoutExoActivity.castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {

            @Override
            public void onCastSessionAvailable() {
                // Stops local playback so the stream does not play on the phone and the receiver
                // at once.
                if (player != null) {
                    player.stop();
                }
                String castVideoUrl = workout.getCastVideoUrl();
                String castMimeType = workout.getCastMimeType();
                int castStreamType = workout.getCastStreamType();

                //get metadata
                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, workout.getName());
                mediaMetadata.addImage(new WebImage(Uri.parse(workout.getImageBanner())));

                MediaInfo media = new  MediaInfo.Builder(castVideoUrl)
                        .setMetadata(mediaMetadata)
                        .setStreamType(castStreamType)
                        .setContentUrl(castVideoUrl)
                        .setContentType(castMimeType)
                        .build();

                // The Cast queue item travels as the tag of the ExoPlayer MediaItem handed to the
                // cast player.
                MediaQueueItem queueItem = new MediaQueueItem.Builder(media).build();

                // Cleared first so the live stream is the only item queued.
                RealtimeWorkoutExoActivity.castPlayer.clearMediaItems();

                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(castVideoUrl)
                        .setTag(queueItem)
                        .setMimeType(castMimeType).build();

                RealtimeWorkoutExoActivity.castPlayer.setMediaItem(mediaItem);

                Intent expandedControls = new Intent(LiveWorkoutExoActivity.this, RealTimeWorkoutExpandedControlsActivity.class);
                startActivity(expandedControls);
            }
            @Override
            public void onCastSessionUnavailable() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        workout = (RealTimeWorkout)getIntent().getSerializableExtra("workout");
        serverChallenge = (ServerChallenge)getIntent().getSerializableExtra("serverChallenge");

        ((RelativeLayout.LayoutParams)chatWebView.getLayoutParams()).height = 0;
        chatOpenCloseButton.setVisibility(View.GONE);

        // Reports completion on every resume; the five-minute completionTimer in setupPlayer
        // reports it again.
        DataManager.getSharedInstance(this).completeRealtimeWorkout(this, this.workout.getId(), this.workout, serverChallenge, true, true);

        myTitleLabel.setText(workout.getName());

        hideSystemUi();

        loadWorkout();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Below API 24 the player is released in onPause, from API 24 in onStop, the usual
        // ExoPlayer split, since multi-window keeps a paused activity visible.
        if (Util.SDK_INT < 24) {
            releasePlayer();
        }
        // Stops any pending 10-second reload; errors from cancel are ignored.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
        try {
            if (completionTimer != null) {
                completionTimer.cancel();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener only if this instance still owns it.
        if (RealtimeWorkoutExoActivity.castListenerOwner == this) {
            RealtimeWorkoutExoActivity.castPlayer.setSessionAvailabilityListener(null);
            RealtimeWorkoutExoActivity.castListenerOwner = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadWorkout() {
        // The network call runs off the main thread; its reply, which may be null, is handled on
        // the UI thread.
        Thread thread = new Thread(new Runnable() {

            public void run() {

                WebService myWebService = WebService.getInstance();

                final JSONObject response = myWebService.getLiveRealTimeWorkout(LiveWorkoutExoActivity.this, LiveWorkoutExoActivity.this.workout.getId());

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LiveWorkoutExoActivity.this.completeLoadItems(response);
                    }
                });
            }

        });

        thread.start();
    }

    private void completeLoadItems(JSONObject response) {

        hideProgress();


        // Stays empty when the reply is null or responseCode is not 1, which leads to the error
        // toast.
        List<RealTimeWorkout> workoutItems = new ArrayList<RealTimeWorkout>();

        if (response != null) {
            int responseCode = response.optInt("responseCode");
            if (responseCode == 1) {
                JSONArray array = response.optJSONArray("realtime_workouts");
                for(int i = 0; i < array.length(); i++) {
                    try {
                        // An element that fails to parse is skipped with a stack trace; the rest
                        // are kept.
                        JSONObject instanceResponse = array.getJSONObject(i);
                        RealTimeWorkout currentVideo = new RealTimeWorkout(instanceResponse);
                        workoutItems.add(currentVideo);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                int errorCode = response.optInt("responseCode");
            }
        }

        if (workoutItems.size() > 0) {
            // Only the first workout is used; it replaces the one from the intent.
            workout = workoutItems.get(0);
            setupPlayer();
        }
        else {
            UserInterfaceUtils.showToastMessage(LiveWorkoutExoActivity.this, "Error loading video, please try again");
        }

    }

    public void setupPlayer() {

        // Hidden first; only the not-started branch shows it again.
        notYetStartedView.setVisibility(View.GONE);

        if (this.workout == null) {
            return;
        }

        //non-live videos are played by RealtimeWorkoutExoActivity
        if (UserInterfaceUtils.isNotBlank(workout.getVideoHlsUrl()) || UserInterfaceUtils.isNotBlank(workout.getVideoUrl())) {
            Intent intent = new Intent(this, RealtimeWorkoutExoActivity.class);
            intent.putExtra("workout", this.workout);
            intent.putExtra("serverChallenge", serverChallenge);
            startActivity(intent);
            finish();
            return;
        }
        else if (RealTimeWorkout.VIMEO_STATUS_UNKNOWN.equals(this.workout.liveVimeoStatus)) {
            UserInterfaceUtils.showToastMessage(this, "An error occurred streaming this video, please try again later.");
            finish();
            return;
        }
        else if (RealTimeWorkout.VIMEO_STATUS_ENDED.equals(this.workout.liveVimeoStatus)) {
            //show a popup and go back to the previous page
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Live Stream Ended")
                    .setMessage("This live stream has now ended, check back soon for the on-demand video.")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LiveWorkoutExoActivity.this.finish();
                        }
                    });
            try {
                alert.create().show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        else {
            if (UserInterfaceUtils.isNotBlank(workout.liveVimeoChatEmbedUrl)) {
                //show the chat button
                if (chatOpenCloseButton.getVisibility() != View.VISIBLE) {
                    chatWebView.loadUrl(workout.liveVimeoChatEmbedUrl);
                    ((RelativeLayout.LayoutParams)chatWebView.getLayoutParams()).height = convertDiptoPix(300);
                    chatOpenCloseButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                ((RelativeLayout.LayoutParams)chatWebView.getLayoutParams()).height = 0;
                chatOpenCloseButton.setVisibility(View.GONE);
            }

            // True when the HLS URL or status is blank and the workout is not flagged live.
            // Example: live false, status set, HLS URL blank gives true and a poll; live true
            // always gives false.
            boolean videoDoesntExist = (UserInterfaceUtils.isBlank(this.workout.liveVimeoHlsUrl) || UserInterfaceUtils.isBlank(workout.liveVimeoStatus)) && !workout.live;
            // Shows the waiting view and schedules one reload in 10 seconds; cancelling the old
            // timer keeps just one poll pending. Each reload that lands here again schedules the
            // next, so polling goes on until the stream starts or the screen pauses.
            if (RealTimeWorkout.VIMEO_STATUS_NOT_STARTED.equals(this.workout.liveVimeoStatus) || videoDoesntExist) {
                //check again in 10 seconds
                notYetStartedView.setVisibility(View.VISIBLE);
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask(){
                    @Override
                    public void run(){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LiveWorkoutExoActivity.this.loadWorkout();
                            }
                        });
                    }
                }, 10000);
                return;
            }

            // Releases any earlier player, saving its position, before building a new one.
            releasePlayer();
            //get the audiomanager
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            //Request audio focus for playback
            audioManager.requestAudioFocus(null,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            this.videoReady = false;

            if (completionTimer != null) {
                completionTimer.cancel();
            }
            // Runs on the timer's thread, not the UI thread, after 5 × 60 × 1000 = 300000 ms.
            completionTimer = new Timer();
            completionTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                    DataManager.getSharedInstance(LiveWorkoutExoActivity.this).completeRealtimeWorkout(LiveWorkoutExoActivity.this, LiveWorkoutExoActivity.this.workout.getId(), LiveWorkoutExoActivity.this.workout, serverChallenge, true, true);
                }
            }, 5 * 60 * 1000); //5 minutes
            try {
                player = new SimpleExoPlayer.Builder(this).build();
                playerView.setPlayer(player);
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "exoplayer-codelab");

                // The source starts as progressive from getVideoUrlToUse, becomes HLS when
                // getVideoHlsUrl is set, and becomes HLS of liveVimeoHlsUrl when that is set; the
                // last match wins.
                Uri videoUri = Uri.parse(workout.getVideoUrlToUse());
                BaseMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(videoUri));

                if (UserInterfaceUtils.isNotBlank(workout.getVideoHlsUrl())) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(videoUri));
                }

                if (UserInterfaceUtils.isNotBlank(workout.liveVimeoHlsUrl)) {
                    Uri vimeoHlsUri = Uri.parse(workout.liveVimeoHlsUrl);
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(vimeoHlsUri));
                }

                player.setPlayWhenReady(playWhenReady);
                player.seekTo(currentWindow, playbackPosition);
                // Passing false for resetPosition and resetState keeps the seek done just before.
                player.prepare(mediaSource, false, false);
            }
            catch (Exception e) {
                // On failure the view is left without a working player; only the stack trace is
                // printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles by the chat's current layout height: 0 expands it over 300 ms, any other height
     * collapses it to 0. The icon then offers the opposite action, chat_open once collapsing.
     */
    public void openCloseChat(View view) {
        int modifiedValue = 0;
        if (((RelativeLayout.LayoutParams)chatWebView.getLayoutParams()).height == 0) {
            modifiedValue = convertDiptoPix(300);
        }
        ViewPropertyObjectAnimator
                .animate(chatWebView)
                .height(modifiedValue)
                .setDuration(300)
                .start();
        chatOpenCloseButton.setImageResource(modifiedValue == 0 ? R.drawable.chat_open : R.drawable.chat_close);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return this.nav1Button;
    }
}
