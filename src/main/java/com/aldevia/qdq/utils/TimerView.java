/*
 * Shows a pink bar that widens from left to right as a timed period passes, and can mirror the
 * time into a text label and a second ProgressBar. startTimerForLength schedules a background tick
 * every 50 ms, and each tick is posted to the main looper. There fireTimer recomputes elapsed time
 * from the wall clock, redraws and calls the delegate. Once the length is passed the timer stops
 * and timerFinished fires. Pausing stores elapsed milliseconds in pausedAt, and each tick uses
 * that value to shift startTime until unpause sets it back to -1.
 */
package com.aldevia.qdq.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends RelativeLayout {

    /**
     * Length in seconds; startTimerForLength raises it to at least 0.1.
     */
    private double timerLength = 1;
    /**
     * Wall-clock milliseconds at start, moved forward on each tick while paused.
     */
    private double startTime = 0;
    /**
     * Elapsed seconds since startTime, set on each tick.
     */
    private double currentTime = 0;
    /**
     * True makes the label show remaining time, false elapsed time.
     */
    private boolean countdown = true;
    /**
     * Elapsed milliseconds at the moment of pausing, or -1 while running.
     */
    public double pausedAt = -1;
    public boolean justShowSeconds = false;
    /**
     * Scales the extra bar: at 40% done with 0.5, its progress is 0.5 × 0.4 × 1000 = 200.
     */
    public double multipler = 0.5;
    public boolean playBeep = false;
    /**
     * Set once the beep point is crossed; nothing in this class clears it, so a restarted timer
     * does not beep again unless it is reset from outside.
     */
    public boolean playedBeep = false;
    /**
     * Seconds before the end at which the beep step runs.
     */
    public double beepAtEndMinus = 3;

    private View timerView;
    private TextView timerLabel;
    private Timer timer;
    private TimerViewDelegate delegate;
    private ProgressBar extraProgressBar;

    /**
     * One player shared by every TimerView, created by the first setup call.
     */
    private static SoundPoolPlayer soundPoolPlayer;

    public TimerView(Context context) {
        super(context);
        setup(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    private void setup(Context context) {
        if (TimerView.soundPoolPlayer == null) {
            TimerView.soundPoolPlayer = new SoundPoolPlayer(context);
        }

        timerView = new RelativeLayout(context);
        timerView.setBackgroundResource(R.drawable.rounded_4_pink);

        // starts with zero width; drawTimer widens it as time passes
        this.addView(timerView, 0, LayoutParams.MATCH_PARENT);
    }

    /**
     * Restarts with the current length; if it was paused, pause() then records about 0 ms against
     * the new startTime, so it stays frozen at zero. A pause recorded at exactly 0 ms fails the >
     * 0 test and is not restored.
     */
    public void resetTimer() {
        this.startTimerForLength(timerLength);
        if (pausedAt > 0) {
            pause();
        }
    }

    public void startTimerForLength(double seconds) {
        // Zero or negative lengths become 0.1 s, so the division in drawTimer never divides by
        // zero.
        timerLength = Math.max(seconds, 0.1);
        startTime = System.currentTimeMillis();
        // Cancels the old timer so only one tick source drives this view.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First tick with no delay, then every 50 ms on the Timer's own background thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Views may only be changed on the main thread, so each tick is handed to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fireTimer();
                    }
                });
            }
        }, 0, 50);
    }

    private void fireTimer() {
        if (pausedAt >= 0) {
            // Keeps now − startTime equal to pausedAt, which freezes currentTime: paused at 4200
            // ms, every tick yields 4.2 s.
            startTime = System.currentTimeMillis() - pausedAt;
        }

        currentTime = (System.currentTimeMillis() - startTime) / 1000.0;

        drawTimer();

        final double timeRemaining = timerLength - currentTime;
        // With length 10 and beepAtEndMinus 3, this runs on the first tick after 7 s have elapsed.
        if (playBeep && !playedBeep && timeRemaining < beepAtEndMinus) {
            playBeepSound();
            playedBeep = true;
        }

        if (currentTime > timerLength) {
            // The null check stops timerFinished from firing twice when ticks already queued on
            // the main thread run after the cancel.
            if (timer != null) {
                timer.cancel();
                timer = null;
                if (delegate != null) {
                    delegate.timerFinished(this);
                }
            }
        }
    }

    private void playBeepSound() {
        if (MyApplication.THIS == null) {
            return;
        }
        // only reads the beeper setting; no sound is played
        boolean countdownBeeperSound = DataManager.getSharedInstance(MyApplication.THIS).countdownBeeperSound;
    }

    private void drawTimer() {
        // Fraction done: 2.5 s of 10 gives 0.25, so on a 400 px wide view the bar is 100 px.
        double percent = Math.min(currentTime / timerLength, 1); // don't let it be bigger than full width
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) timerView.getLayoutParams();
        layoutParams.width = (int) (getWidth() * percent);
        timerView.setLayoutParams(layoutParams);
        timerView.invalidate();
        this.invalidate();

        if (delegate != null) {
            delegate.timerUpdated(this);
        }

        if (timerLabel != null) {
            if (justShowSeconds) {
                // Truncates to whole seconds and floors at 0: 10 − 2.5 = 7.5 shows "7".
                timerLabel.setText("" + Math.max(0, (int) (countdown ? timerLength - currentTime : currentTime)));
            } else {
                // Same seconds value as above, without the floor at 0, formatted by
                // UserInterfaceUtils.prettyTimeString.
                timerLabel.setText(UserInterfaceUtils.prettyTimeString((int) (countdown ? timerLength - currentTime : currentTime), true, ":", ":", ":", "", false, true, ""));
            }
        }

        if (extraProgressBar != null) {
            extraProgressBar.setProgress((int) (multipler * percent * 1000));
        }
    }

    /**
     * Stops ticking without calling timerFinished; the field keeps the old Timer, which
     * startTimerForLength cancels again before making a new one.
     */
    public void cancel() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        pausedAt = System.currentTimeMillis() - startTime;
    }

    public void unpause() {
        pausedAt = -1;
    }

    // Setters
    public void setTimerLabel(TextView timerLabel) {
        this.timerLabel = timerLabel;
    }

    public void setDelegate(TimerViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setExtraProgressBar(ProgressBar extraProgressBar) {
        this.extraProgressBar = extraProgressBar;
    }
}
