/*
 * Supplies the Cast framework's options: sessions use the default media receiver, and the expanded
 * controller is RealTimeWorkoutExpandedControlsActivity.
 */
package com.aldevia.qdq.utils;

import android.content.Context;

import com.aldevia.qdq.activities.fitness.RealTimeWorkoutExpandedControlsActivity;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

/**
 * Cast options for CastContext: the default media receiver, with the workout expanded controls
 * screen.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The activity is passed by class name, so moving or renaming that class changes the name
        // given here.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(RealTimeWorkoutExpandedControlsActivity.class.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means there are no session providers besides the Cast one.
        return null;
    }
}
