/*
 * Shows a full-screen achievement screen with the achievement's image, title and text, and plays
 * its raw-resource video through ExoPlayer without on-screen controls. From API level N on, the
 * player is built in onStart and released in onStop. Release saves the play flag, window and
 * position, and the next build seeks back to them, so playback resumes where it stopped. Building
 * the player requests music audio focus and releasing it abandons that focus. Either button just
 * dismisses the dialog.
 */
package com.aldevia.qdq.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.aldevia.qdq.R;
import com.aldevia.qdq.model.Achievement;

public class AchievementDialog extends Dialog implements View.OnClickListener {

    /**
     * The host activity, used for system services, the player builder and the raw resource reader.
     */
    public Activity c;
    public Dialog d;
    public Button continueButton;
    public Button shareButton;
    public ImageView image;
    public TextView title;
    public TextView text;
    private ExoPlayer player;
    private PlayerView playerView;
    private boolean videoReady = false;
    /**
     * Together with the two fields below, carries playback state from one release to the next
     * build; the defaults start at the beginning and play at once.
     */
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;

    private Achievement achievement;

    public AchievementDialog(Activity activity, Achievement achievement) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.achievement = achievement;
        this.c = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Views are looked up after the layout is set, so findViewById would return null if these
        // lines were reordered.
        setContentView(R.layout.dialog_achievement);
        playerView = (PlayerView) findViewById(R.id.video_view);
        continueButton = findViewById(R.id.AchievementContinueButton);
        continueButton.setOnClickListener(this);
        shareButton = findViewById(R.id.AchievementShareButton);
        shareButton.setOnClickListener(this);
        image = findViewById(R.id.AchievementImageView);
        title = findViewById(R.id.AchievementTitle);
        text = findViewById(R.id.AchievementText);
        image.setImageResource(achievement.image1);
        title.setText(achievement.title);
        text.setText(achievement.text);
    }

    @Override
    public void onClick(View v) {
        // Serves both buttons, so sharing also only closes the dialog.
        dismiss();
    }

    private void releasePlayer() {
        if (player != null) {
            // Captures the state before release, because the player cannot be queried afterwards.
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
        ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            initializePlayer();
        }
    }

    public void initializePlayer() {
        AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // The null listener means focus changes from other apps are not reported back here.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        videoReady = false;
        try {

            SimpleExoPlayer simpleExoPlayer = new SimpleExoPlayer.Builder(c).build();
            player = simpleExoPlayer;
            playerView.setPlayer(simpleExoPlayer);

            DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(achievement.video));
            final RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(c);
            // Opens the raw resource once only to resolve its Uri and then closes it; the factory
            // hands this same reader to ExoPlayer, which opens it again while loading.
            rawResourceDataSource.open(dataSpec);
            final Uri uri = rawResourceDataSource.getUri();
            rawResourceDataSource.close();
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return rawResourceDataSource;
                }
            };
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(uri));

            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            playerView.setUseController(false);
            player.setPlayWhenReady(playWhenReady);
            // Seeks to the saved window and position before preparing, and the false reset flags
            // in prepare keep that position instead of starting from zero.
            player.seekTo(currentWindow, playbackPosition);
            player.prepare(mediaSource, false, false);

        } catch (Exception e) {
            // Any failure while building or loading is only logged, leaving the dialog open
            // without video.
            e.printStackTrace();
        }
    }
}
