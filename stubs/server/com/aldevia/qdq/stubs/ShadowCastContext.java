// Stand-in for Play services' Cast module and a Cast device (receiver), neither of which is on this
// machine: without the module CastContext.getSharedInstance throws. Robolectric shadows of CastContext,
// its SessionManager and the session's RemoteMediaClient. The CastContext is built from
// the app's OptionsProvider (manifest meta-data OPTIONS_PROVIDER_CLASS_NAME) as the module does; a Cast
// device "connects" with connectDevice(), and what the app loads onto it is kept in loadedMedia.
// Installed with @Config(shadows = {ShadowCastContext.class, ShadowCastContext.Sessions.class,
// ShadowCastContext.Receiver.class}).
package com.aldevia.qdq.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.bytecode.ShadowConstants;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext castContext;
    private static CastOptions options;
    private static SessionManager sessionManager;
    private static CastSession session;
    private static RemoteMediaClient receiver;
    private static final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    /** What the app has loaded onto the Cast device, in order. */
    public static final List<MediaInfo> loadedMedia = new ArrayList<>();

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (castContext == null) {
            try {
                Context app = context.getApplicationContext();
                String provider = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(app);
                castContext = allocate(CastContext.class, new ShadowCastContext());
                sessionManager = allocate(SessionManager.class, new Sessions());
            } catch (Exception e) {
                throw new IllegalStateException("Failed to load the options provider", e);
            }
        }
        return castContext;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return options;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId())).build();
    }

    /** A Cast device connects: a session starts and the session listeners hear of it. */
    public static void connectDevice() {
        receiver = allocate(RemoteMediaClient.class, new Receiver());
        session = allocate(CastSession.class, null); // not shadowed (Robolectric can't instrument it): its client field is set
        for (Field f : CastSession.class.getDeclaredFields()) {
            if (f.getType() == RemoteMediaClient.class) ReflectionHelpers.setField(CastSession.class, session, f.getName(), receiver);
        }
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(session, "session-1");
    }

    public static boolean isConnected() {
        return session != null;
    }

    @Resetter
    public static void reset() {
        castContext = null;
        options = null;
        sessionManager = null;
        session = null;
        receiver = null;
        listeners.clear();
        loadedMedia.clear();
    }

    /** Instances made without their constructors (which need the missing module), with their shadows attached. */
    @SuppressWarnings("unchecked")
    private static <T> T allocate(Class<T> c, Object shadow) {
        try {
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            T instance = (T) ((sun.misc.Unsafe) f.get(null)).allocateInstance(c);
            if (shadow != null) ReflectionHelpers.setField(instance, ShadowConstants.CLASS_HANDLER_DATA_FIELD_NAME, shadow);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(SessionManager.class)
    public static class Sessions {
        /**
         * The class argument is ignored, and the listener is cast to a CastSession listener
         * whatever type it was registered for.
         */
        @Implementation
        @SuppressWarnings("unchecked")
        protected <T extends com.google.android.gms.cast.framework.Session> void addSessionManagerListener(SessionManagerListener<T> l, Class<T> c) {
            listeners.add((SessionManagerListener<CastSession>) l);
        }

        @Implementation
        protected <T extends com.google.android.gms.cast.framework.Session> void removeSessionManagerListener(SessionManagerListener<T> l, Class<T> c) {
            listeners.remove(l);
        }

        @Implementation
        protected CastSession getCurrentCastSession() {
            return session;
        }

        @Implementation
        protected com.google.android.gms.cast.framework.Session getCurrentSession() {
            return session;
        }

        /** Ends the session; with stopCasting the receiver stops playing. */
        @Implementation
        protected void endCurrentSession(boolean stopCasting) {
            CastSession ended = session;
            if (ended == null) return;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(ended);
            if (stopCasting) loadedMedia.clear();
            session = null;
            receiver = null;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(ended, 0);
        }
    }

    @Implements(RemoteMediaClient.class)
    public static class Receiver {
        /**
         * Only the item at startIndex is recorded; the rest of the queue, repeatMode, playPosition
         * and customData are ignored. Null comes back where the real client returns a
         * PendingResult.
         */
        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition, JSONObject customData) {
            loadedMedia.add(items[startIndex].getMedia());
            return null;
        }

        /**
         * Returns null where the real client returns a PendingResult.
         */
        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
            loadedMedia.clear();
            return null;
        }

        /**
         * Gives the last media recorded by queueLoad, or null once stop or a stopping session end
         * has cleared the list, rather than reading a receiver's media status.
         */
        @Implementation
        protected MediaInfo getMediaInfo() {
            return loadedMedia.isEmpty() ? null : loadedMedia.get(loadedMedia.size() - 1);
        }
    }
}
