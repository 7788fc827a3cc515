/*
 * Plays short sounds through one shared SoundPool, scaling each play to the device's current music
 * volume and optionally vibrating. getInstance builds the manager once. The constructor loads the
 * built-in beep on a background thread, and the play, loop and stop calls return early while
 * preparing is still true. Sounds are looked up through mSoundPoolMap, which maps a key to the
 * pool's sample id. SOUND_ID_TO_INDEX lets playSoundNonCached load a resource on first request and
 * play it by its assigned key afterwards.
 */
package com.aldevia.qdq.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.aldevia.qdq.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SoundManager implements SoundPool.OnLoadCompleteListener {
    private static SoundManager instance;


    // SoundPool vars
    private SoundPool mSoundPool;
    /**
     * Maps a key to a SoundPool sample id; playSound and the loop methods look their SoundID up
     * here, so it must already be a key.
     */
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager mAudioManager;
    private Context mContext;

    /**
     * Its direction depends on the overload: addSound(int, int) stores index to resource, and
     * addSound(int) stores resource to its mSoundPoolMap key.
     */
    private Map<Integer, Integer> SOUND_ID_TO_INDEX = new HashMap<>();


    public enum SOUNDS {
        BEEP
    }

    // True while the initial sounds are still loading
    private boolean preparing;

    // getInstance and init
    private SoundManager(Context context) {
        // The pool created next plays up to four streams at once on the music stream, so the media
        // volume governs it.
        mContext = context;

        // SoundPool audio stream
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(this);
        mSoundPoolMap = new HashMap<>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Set before the loader thread starts, so no play runs before the beep is requested.
        preparing = true;

        /**
         * Add Sounds Here
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                addSound(SOUNDS.BEEP.ordinal(), R.raw.beep);

                preparing = false;
            }
        }).start();
    }

    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    // Loads media into a HashMap for future uses.
    public synchronized void addSound(int index, int SoundID) {
        // Keys the sample by the resource id itself, so R.raw.beep is the key to pass to playSound
        // for the beep.
        mSoundPoolMap.put(SoundID, mSoundPool.load(mContext, SoundID, 1));

        SOUND_ID_TO_INDEX.put(index, SoundID);
    }

    /**
     * Reads a public static int field named resName from c by reflection, and returns 0 when the
     * field is missing or unreadable.
     */
    public static int getResId(String resName, Class<?> c) {
        int id = 0;
        try {
            Field idField = c.getField(resName);
            try {
                id = idField.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Gives a new resource the next key, one past the map's current size; with one sound loaded,
     * the key is 2.
     */
    public synchronized void addSound(int SoundID) {
        if (SOUND_ID_TO_INDEX.containsKey(SoundID)) return;
        int currentSize;
        int index;
        currentSize = mSoundPoolMap.keySet().size();


        index = currentSize + 1;
        mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));

        SOUND_ID_TO_INDEX.put(SoundID, index);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int i, int i1) {

    }


    /**
     * Public Methods
     */

    public int loopSound(Context context, int SoundID, boolean useVibrate) {
        if (preparing) return -1;

        int streamId = -1;
        if (UserInterfaceUtils.isSound(context)) {
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Scales to the 0..1 range; for example, a volume of 6 out of a maximum of 15 gives
            // 0.4 for both channels.
            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


            // A loop count of -1 repeats the sound until the returned stream id is stopped.
            streamId = mSoundPool.play(mSoundPoolMap.get(SoundID), streamVolume, streamVolume, 1, -1, 1.0f);
        }

        if (useVibrate && UserInterfaceUtils.isVibrate(context)) {
            UserInterfaceUtils.vibrate(context);
        }

        return streamId;
    }

    /**
     * The first request for a resource only starts loading it and returns -1; a later call plays
     * it by its stored key.
     */
    public synchronized int playSoundNonCached(Context mContext, int soundID, boolean useVibrate) {
        if (!SOUND_ID_TO_INDEX.containsKey(soundID)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    addSound(soundID);
                }
            }).start();
            return -1;
        } else {
            return playSound(mContext, SOUND_ID_TO_INDEX.get(soundID), useVibrate);
        }
    }

    public int playSound(Context context, int SoundID, boolean useVibrate) {
        if (preparing) return -1;

        int streamId = -1;
        if (UserInterfaceUtils.isSound(context)) {
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


            streamId = mSoundPool.play(mSoundPoolMap.get(SoundID), streamVolume, streamVolume, 1, 0, 1.0f);
        }

        if (useVibrate && UserInterfaceUtils.isVibrate(context)) {
            UserInterfaceUtils.vibrate(context);
        }

        return streamId;
    }

    /**
     * Errors from the pool are printed, not thrown.
     */
    public void stopSound(Context context, int streamID) {
        if (preparing) return;

        try {
            mSoundPool.stop(streamID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public float getDeviceVolume() {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        return streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * soundID is passed to setVolume and stop, which take stream ids, so pass the value a play
     * call returned. The Handler runs on the calling thread's Looper.
     */
    public void fadeOut(int soundID, int fadeoutTime) {
        final float deviceVolume = getDeviceVolume();

        final int duration = fadeoutTime;
        final int updateIntervalMs = 100;

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            private float time = duration;
            private float volume = 0.0f;

            @Override
            public void run() {
                try {
                    // Lower the volume step by step, then stop the stream
                    time -= updateIntervalMs;
                    // Drops the volume linearly every 100 ms: with 1000 ms it goes to 0.9, then
                    // 0.8 and so on of the device volume, and the stream stops at the tenth step.
                    volume = (deviceVolume * time) / duration;
                    mSoundPool.setVolume(soundID, volume, volume);
                    if (time > 0) {
                        handler.postDelayed(this, updateIntervalMs);
                    } else {
                        mSoundPool.stop(soundID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, updateIntervalMs);
    }


    /**
     * Same as loopSound, but the stream id is dropped.
     */
    public void playLoopedSound(Context context, int SoundID, boolean useVibrate) {
        if (preparing) return;

        if (UserInterfaceUtils.isSound(context)) {
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


            mSoundPool.play(mSoundPoolMap.get(SoundID), streamVolume, streamVolume, 1, -1, 1.0f);
        }

        if (useVibrate && UserInterfaceUtils.isVibrate(context)) {
            UserInterfaceUtils.vibrate(context);
        }
    }


}
