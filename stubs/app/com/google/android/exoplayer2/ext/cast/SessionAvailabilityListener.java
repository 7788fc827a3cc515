// Stand-in for SessionAvailabilityListener of ExoPlayer's Cast extension
// (com.google.android.exoplayer:extension-cast), which is not served; only the members the app calls.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
