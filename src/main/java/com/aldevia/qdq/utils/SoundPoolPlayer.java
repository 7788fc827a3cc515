/*
 * Plays short preloaded sound clips through a SoundPool that allows at most four streams at once.
 * The constructor starts loading the beep resource and keeps the returned sample id, keyed by the
 * raw resource id. playShortResource looks that id up and plays it once. release frees the pool,
 * and after it no further playback calls may be made.
 */
package com.aldevia.qdq.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.aldevia.qdq.R;

import java.util.HashMap;

public class SoundPoolPlayer implements SoundPool.OnLoadCompleteListener {
    private SoundPool mShortPlayer = null;
    private HashMap mSounds = new HashMap();

    public SoundPoolPlayer(Context appContext) {
        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .setUsage(AudioAttributes.USAGE_GAME);
        this.mShortPlayer = new SoundPool.Builder()
                .setAudioAttributes(attributesBuilder.build())
                .setMaxStreams(4)
                .build();
        // When Sound Pool load complete.
        this.mShortPlayer.setOnLoadCompleteListener(this);

        mSounds.put(R.raw.beep, mShortPlayer.load(appContext, R.raw.beep, 1));
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Called when a sound has completed loading.
    }

    public void playShortResource(int piResource) {
        // The cast unboxes the map value, so a resource not loaded in the constructor gives null
        // here and throws a NullPointerException.
        int iSoundId = (Integer) mSounds.get(piResource);
        mShortPlayer.setVolume(iSoundId, 1.0f, 1.0f);

        // Priority 0, loop count 0 (play once) and rate 1 (normal speed).
        mShortPlayer.play(iSoundId, 0.99f, 0.99f, 0, 0, 1);
    }

    // Cleanup
    public void release() {
        mShortPlayer.release();
        // With the field null, any later playShortResource throws a NullPointerException.
        mShortPlayer = null;
    }
}
