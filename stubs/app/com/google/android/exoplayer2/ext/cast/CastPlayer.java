// Stand-in for CastPlayer of ExoPlayer's Cast extension (com.google.android.exoplayer:extension-cast),
// which is not served; only the members the app calls. Like the real one it follows the Cast
// session of the CastContext: it tells the listener when a session starts or ends and loads the
// media item onto the session's receiver. With no session (no Cast device) it plays nothing.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastPlayer {

    private final MediaItemConverter mediaItemConverter;
    private SessionAvailabilityListener sessionAvailabilityListener;
    private RemoteMediaClient remoteMediaClient;

    public CastPlayer(CastContext castContext, MediaItemConverter mediaItemConverter) {
        this.mediaItemConverter = mediaItemConverter;
        SessionManager sessionManager = castContext.getSessionManager();
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(new StatusListener(), CastSession.class);
            CastSession session = sessionManager.getCurrentCastSession();
            remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
        }
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public void setMediaItem(MediaItem item) {
        if (remoteMediaClient != null) {
            remoteMediaClient.queueLoad(new MediaQueueItem[]{mediaItemConverter.toMediaQueueItem(item)}, 0,
                    MediaStatus.REPEAT_MODE_REPEAT_OFF, 0, null);
        }
    }

    public void clearMediaItems() {
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    private void setRemoteMediaClient(RemoteMediaClient client) {
        if (remoteMediaClient == client) {
            return;
        }
        remoteMediaClient = client;
        if (sessionAvailabilityListener != null) {
            if (client != null) {
                sessionAvailabilityListener.onCastSessionAvailable();
            } else {
                sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }
    }

    private final class StatusListener implements SessionManagerListener<CastSession> {
        @Override public void onSessionStarted(CastSession session, String sessionId) { setRemoteMediaClient(session.getRemoteMediaClient()); }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { setRemoteMediaClient(session.getRemoteMediaClient()); }
        @Override public void onSessionEnded(CastSession session, int error) { setRemoteMediaClient(null); }
        @Override public void onSessionSuspended(CastSession session, int reason) { setRemoteMediaClient(null); }
        @Override public void onSessionStarting(CastSession session) { }
        @Override public void onSessionStartFailed(CastSession session, int error) { }
        @Override public void onSessionEnding(CastSession session) { }
        @Override public void onSessionResuming(CastSession session, String sessionId) { }
        @Override public void onSessionResumeFailed(CastSession session, int error) { }
    }
}
