/*
 * Shows a video from a path or URL on a TextureView through one MediaPlayer, which setDataSource
 * replaces each time it is called. Playing and pausing record the wanted state in mState; the
 * player acts on it at once when prepared, or the prepared callback starts it later. The surface
 * and the player can arrive in either order, and whichever comes second joins them. Video size and
 * view size feed a transform that crops the picture to fill the view.
 */
package com.aldevia.qdq.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video from a URL into a TextureView with a MediaPlayer. Preparing starts as soon as the
 * data source is set; the picture is attached once the surface is available. play() before the
 * video is prepared starts it when it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType { CENTER_CROP }

    public enum State { UNINITIALIZED, PLAY, PAUSE, END }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    /**
     * The wanted state, not the player's: PLAY can be set before preparing ends.
     */
    private State mState = State.UNINITIALIZED;
    private MediaPlayerListener listener;
    /**
     * True from the prepared callback until release(); every start and pause checks it.
     */
    private boolean prepared;
    private int videoWidth;
    private int videoHeight;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTextureViewSize();
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public State getmState() {
        return mState;
    }

    public void setDataSource(String path) {
        release();
        mediaPlayer = new MediaPlayer();
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            updateTextureViewSize();
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (listener != null) {
                listener.onVideoPrepared();
            }
            // Starts here only if play() came before preparing finished.
            if (mState == State.PLAY && !mp.isPlaying()) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            // A looping player keeps its state; the listener is told either way.
            if (!mp.isLooping()) {
                mState = State.END;
            }
            if (listener != null) {
                listener.onVideoEnd();
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // A bad path is only logged; prepared stays false, so play() then just records PLAY.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before setDataSource, and a later setDataSource makes a new player, so call
     * this after it.
     */
    public void setLooping(boolean looping) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void play() {
        mState = State.PLAY;
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        mState = State.PAUSE;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Also clears prepared and mState, so a new source stays unplayed until play() is called
     * again.
     */
    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        mState = State.UNINITIALIZED;
    }

    /**
     * TextureView stretches the picture to the view; CENTER_CROP scales it back to the video's
     * aspect ratio, filling the view and cropping the overflow.
     */
    private void updateTextureViewSize() {
        if (scaleType != ScaleType.CENTER_CROP || videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: view 1080x1920, video 1920x1080 gives scale = max(0.5625, 1.778) = 1.778, so x
        // scales by 3.16 and y by 1.0 about the centre; the picture keeps 16:9, fills the height,
        // and its sides are cropped.
        float scale = Math.max(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        updateTextureViewSize();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTextureViewSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // The player lets go of the surface before the surface is released.
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
