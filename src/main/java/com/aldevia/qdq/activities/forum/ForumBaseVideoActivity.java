/*
 * Plays a single looping video inside an activity and lets subclasses react once playback is
 * ready. initializePlayer builds a new player for a URI, chooses HLS streaming for remote sources
 * or progressive loading for local ones, and seeks to the window and position saved by the last
 * release. releasePlayer stores that playback state, frees the player and gives up audio focus.
 * The lifecycle callbacks call it in onPause or onStop depending on the API level. Subclasses must
 * call afterOnCreate after setting their layout so that playerView is bound before any player is
 * attached.
 */
package com.aldevia.qdq.activities.forum;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class ForumBaseVideoActivity extends BaseNavBarActivity {

    /**
     * Looked up by afterOnCreate, so it stays null until a subclass calls that method after
     * setContentView.
     */
    protected PlayerView playerView;
    private boolean videoReady = false;
    private ExoPlayer player;

    /**
     * These three values are saved by releasePlayer and applied by the next initializePlayer, so a
     * rebuilt player resumes where the old one stopped.
     */
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;

    protected void afterOnCreate() {
        this.playerView = findViewById(R.id.video_view);
    }

    protected void releasePlayer() {
        // Reads the playback state before release, because a released player can no longer be
        // queried.
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
            // Detaches the view so it no longer refers to the released player.
            this.playerView.setPlayer(null);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    public void onPause() {
        super.onPause();
        // Below API 24 the player is released as soon as the activity pauses. From API 24 it waits
        // for onStop, because an activity in multi-window mode can be paused while it is still
        // visible.
        if (Util.SDK_INT < 24) {
            releasePlayer();
        }
    }

    public void onStop() {
        super.onStop();

        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Any exception, including one from a null path, is printed and swallowed, so a failure leaves
     * the screen without a player rather than crashing. A String path is always treated as remote
     * and streamed as HLS.
     */
    public void initializePlayer(String path) {
        try {
            if (path != null) {
                this.playerView.setVisibility(View.VISIBLE);
            }
            this.initializePlayer(Uri.parse(path), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new player on each call and does not release an earlier one. Audio focus is
     * requested without a listener, so focus changes from other apps are not handled here.
     */
    public void initializePlayer(Uri uri, boolean remote) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (uri != null) {
            this.playerView.setVisibility(View.VISIBLE);
        }
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.videoReady = false;
        try {
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(this).build();
            this.player = player;
            this.playerView.setPlayer(player);
            BaseMediaSource mediaSource = null;

            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExampleFitness"));
            // Remote videos are streamed as HLS, local files are played progressively
            if (remote) {
                mediaSource = new HlsMediaSource
                        .Factory(dataSourceFactory)
                        .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(uri));
            } else {
                mediaSource = new ProgressiveMediaSource
                        .Factory(dataSourceFactory)
                        .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(uri));
            }
            // Loops the clip without end and hides the playback controls, so the user cannot pause
            // or scrub it.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            this.playerView.setUseController(false);
            player.setPlayWhenReady(playWhenReady);
            // Resumes from the saved position. Both values are 0 on the first call, so playback
            // starts at the beginning.
            player.seekTo(currentWindow, playbackPosition);
            player.addListener(new Player.Listener() {
                // STATE_READY can fire again after buffering, seeks or repeats. This flag makes
                // sure playerStarted runs only once for each player.
                private boolean calledReady = false;
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY && !calledReady) {
                        // getDuration is in milliseconds and is converted to seconds, so 90500 ms
                        // becomes 90.5.
                        double duration = ForumBaseVideoActivity.this.player.getDuration() / 1000.0;
                        calledReady = true;
                        playerStarted(duration);
                    }
                }
            });
            // The two false arguments keep the position set by seekTo instead of resetting it.
            player.prepare(mediaSource, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty by default. Subclasses override it to receive the clip length in seconds the first
     * time the player becomes ready.
     */
    protected void playerStarted(double duration) {
    }
}
