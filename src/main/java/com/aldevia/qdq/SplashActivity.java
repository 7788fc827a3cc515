/*
 * Splash screen that records any notification payload from its launch intent and, after a
 * three-second delay, routes a subscribed user to the home or purchase flow and anyone else to
 * login. onResume restarts the timer and onPause cancels it, so navigation happens only if the
 * screen stays in the foreground for the full delay. The player field is released on pause below
 * API 24, or on stop from API 24.
 */
package com.aldevia.qdq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    private PlayerView playerView;
    private ExoPlayer player;

    private View spinnerContainer;

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        playerView = (PlayerView) findViewById(R.id.video_view);

        spinnerContainer = findViewById(R.id.SpinnerContainer);
        spinnerContainer.setVisibility(View.GONE);

        checkFirebaseToken();

        Intent intent = getIntent();
        // Notification data is kept only when an "action" extra is present; it replaces any
        // earlier LAST_MESSAGE, and absent extras are stored as null.
        if (intent.hasExtra("action")) {
            QDQHomeActivity.LAST_MESSAGE = new HashMap<>();
            QDQHomeActivity.LAST_MESSAGE.put("action", intent.getStringExtra("action"));
            QDQHomeActivity.LAST_MESSAGE.put("type", intent.getStringExtra("type"));
            QDQHomeActivity.LAST_MESSAGE.put("forum_post_id", intent.getStringExtra("forum_post_id"));
            QDQHomeActivity.LAST_MESSAGE.put("forum_post_reply_id", intent.getStringExtra("forum_post_reply_id"));
        }
    }

    private boolean videoReady = false;

    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;

    public void initializePlayer() {
    }

    /**
     * Saves play state, position and window before releasing, then nulls player so onResume knows
     * to initialize again.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Below API 24 the player is released on pause; from 24 onward on stop, matching where it
        // is created.
        if (Util.SDK_INT < 24) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT >= 24) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Util.SDK_INT < 24 || player == null) {
            initializePlayer();
        }

        // Cancelling any earlier timer leaves only one navigation task pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so navigation is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MyApplication.user != null && MyApplication.isSubscribed())
                            goToHomeOrPurchase(false);
                        else {
                            Intent intent = new Intent(SplashActivity.this, LoginHomeActivity.class);
                            clearStackAndShowIntent(intent);
                        }
                        // finish removes the splash from the back stack after either route.
                        finish();
                    }
                });
            }
        }, 3000);
    }
}
