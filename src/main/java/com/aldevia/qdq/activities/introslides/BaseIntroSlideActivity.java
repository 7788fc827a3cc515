/*
 * Plays a looping video with no controls from a raw resource in a PlayerView that subclasses
 * supply, and ties the ExoPlayer's life to the activity lifecycle. Subclasses must assign
 * playerView in onCreate and override getVideo. If either is missing, initializePlayer returns
 * without building a player. Below API 24 the player is built in onResume and released in onPause;
 * from API 24 on, this happens in onStart and onStop. releasePlayer saves the play state, window
 * and position so the next build resumes there, and audio focus is requested and abandoned along
 * with each build and release.
 */
package com.aldevia.qdq.activities.introslides;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class BaseIntroSlideActivity extends BaseActivity {
    protected PlayerView playerView;
    private ExoPlayer player;
    private boolean videoReady = false;
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;

    /**
     * Reads the play state before release so the next build resumes from it; setting player to
     * null is what onResume tests for.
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

    @Override
    protected void onResume() {
        super.onResume();

        // From API 24 on, onStart has already tried to build the player, so this only retries when
        // none exists, such as when onStart returned early.
        if ((Util.SDK_INT < Build.VERSION_CODES.N) || (player == null)) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer();
        }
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
        if (playerView == null) {
            return;
        }

        // Null, the base default, means the slide has no video and nothing is built.
        final Integer video = getVideo();
        if (video == null) {
            return;
        }

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        videoReady = false;
        try {
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            final RawResourceDataSource rawSource = new RawResourceDataSource(this);
            // Opens the raw resource once only to get its resolved Uri, then closes it; the
            // factory below hands this same source object to the player.
            rawSource.open(new DataSpec(RawResourceDataSource.buildRawResourceUri(video)));
            final Uri videoUri = rawSource.getUri();
            rawSource.close();
            // Every request gets the same source, which the player opens itself.
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return rawSource;
                }
            };
            ProgressiveMediaSource videoSource =
                    new ProgressiveMediaSource.Factory(factory)
                            .createMediaSource(UserInterfaceUtils.getMediaItemFromUrl(videoUri));


            player.setRepeatMode(ExoPlayer.REPEAT_MODE_ONE);
            playerView.setUseController(false);
            player.setPlayWhenReady(playWhenReady);
            // Restores the window and position saved by releasePlayer; both start at 0 in a fresh
            // activity.
            player.seekTo(currentWindow, playbackPosition);
            // Passing false for resetPosition and resetState keeps the seek made just above.
            player.prepare(videoSource, false, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public Integer getVideo() {
        return null;
    }
}
