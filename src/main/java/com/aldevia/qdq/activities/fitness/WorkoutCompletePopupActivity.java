/*
 * Shows a full-screen dialog that displays a fixed completion message and sets off a burst of
 * confetti along the top edge as soon as it is created. The complete button dismisses it and, when
 * the host is a RecordWorkoutActivity, moves that activity to its next step.
 */
package com.aldevia.qdq.activities.fitness;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

public class WorkoutCompletePopupActivity extends Dialog implements
        View.OnClickListener {

    public BaseActivity c;
    public Dialog d;
    public View completeButton;
    public TextView text;
    /**
     * Stays null until onCreate finds it, so rain can only run after the layout is set.
     */
    private KonfettiView konfettiView = null;

    public WorkoutCompletePopupActivity(BaseActivity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = activity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_workout_complete_popup);
        text = (TextView) findViewById(R.id.WorkoutCompleteText);
        completeButton = (View) findViewById(R.id.WorkoutCompleteButton);
        completeButton.setOnClickListener(this);
        konfettiView = (KonfettiView)findViewById(R.id.konfettiView);
        // Both calls rely on the views found just above, so they must follow setContentView.
        setupText();
        rain();
    }

    public void rain() {
        List<Integer> colours = new ArrayList<Integer>();
        colours.add(0XFCE18A);
        colours.add(0XFF726D);
        colours.add(0XF4306D);
        colours.add(0XB48DEF);

        // Emits 200 particles per second for 3 seconds, roughly 600 pieces in total.
        EmitterConfig emitterConfig = new Emitter(3L, TimeUnit.SECONDS).perSecond(200);
        // An angle of 90 with a 360-degree spread sends pieces in every direction at speeds from 0
        // to 20. Relative positions (0,0) to (1,0) spawn them anywhere along the top edge, from
        // left to right.
        Party party = new PartyFactory(emitterConfig)
                .angle(90)
                .spread(360)
                .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE))
                .colors(colours)
                .setSpeedBetween(0f, 20f)
                .position(new Position.Relative(0.0, 0.0).between(new Position.Relative(1.0, 0.0)))
                .build();
        konfettiView.start(party);
    }

    @Override
    public void onClick(View v) {
        if (v == completeButton) {
            dismiss();

            // Only the recording flow has a next step, so other hosts just see the dialog close.
            if (c instanceof RecordWorkoutActivity) {
                ((RecordWorkoutActivity) c).nextStep();
            }
        }
    }

    private void setupText() {
        text.setText("You have completed your workout!");
    }
}
