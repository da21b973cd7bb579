// Stand-in for a Cast receiver reached through Google Play services, which the Robolectric host
// does not have: Robolectric shadows of the Cast framework's CastContext, SessionManager, Session,
// CastSession and RemoteMediaClient. They skip the constructors (which reach for Play services;
// their parameters are the framework's internal, shrunk-name types) and answer the public calls
// the library makes. CastContext.getSharedInstance(context)
// makes the CastOptions with the options provider that the app's manifest names, as the framework
// does; its merged route selector, which the device chooser lists, asks for remote playback routes.
// startSession(deviceName) makes a connected session appear and tells the session listeners;
// endSession() (or SessionManager.endCurrentSession) ends it. The session's RemoteMediaClient acts
// as a media receiver: it keeps each load request, answers load, play, pause, seek, stop and
// requestStatus by changing its player state and position, and reports every change
// (onStatusUpdated, to callbacks and listeners) and, while playing, the progress (onProgressUpdated,
// at the interval asked) on the main looper; the session takes the Cast listeners that the expanded
// controls add and sends them nothing (no volume or device events). Nothing leaves the process. ShadowGoogleApiAvailabilityLight reports Play
// services as present, so the player UI offers Cast. A test registers the shadows with
// @Config(shadows = {CastStandIn.ShadowCastContext.class, CastStandIn.ShadowSessionManager.class,
// CastStandIn.ShadowSession.class, CastStandIn.ShadowCastSession.class,
// CastStandIn.ShadowRemoteMediaClient.class}), adding CastStandIn.ShadowGoogleApiAvailabilityLight.class
// where the player UI is to cast.
package standin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.internal.zzu;
import com.google.android.gms.cast.internal.zzar;
import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.internal.cast.zzbf;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.PendingResult;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

public final class CastStandIn {

    private CastStandIn() {
    }

    /** A connected session to the named device appears; the session listeners hear it start. */
    public static CastSession startSession(String deviceName) {
        ShadowSessionManager manager = Shadow.extract(CastContext.getSharedInstance().getSessionManager());
        CastSession session = create(CastSession.class);
        ShadowCastSession castSession = Shadow.extract(session);
        castSession.device = device(deviceName);
        castSession.client = create(RemoteMediaClient.class);
        ((ShadowSession) Shadow.extract(session)).connected = true;
        manager.current = session;
        post(() -> {
            for (SessionManagerListener<CastSession> listener : manager.listeners) {
                listener.onSessionStarting(session);
                listener.onSessionStarted(session, "stand-in-session");
            }
        });
        return session;
    }

    /** The current session ends; the session listeners hear it end. */
    public static void endSession() {
        ShadowSessionManager manager = Shadow.extract(CastContext.getSharedInstance().getSessionManager());
        CastSession session = manager.current;
        if (session == null) {
            return;
        }
        manager.current = null;
        ((ShadowSession) Shadow.extract(session)).connected = false;
        post(() -> {
            for (SessionManagerListener<CastSession> listener : manager.listeners) {
                listener.onSessionEnding(session);
                listener.onSessionEnded(session, 0);
            }
        });
    }

    /** The receiver of the current session (null without one). */
    public static ShadowRemoteMediaClient receiver() {
        CastSession session = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
        return session == null ? null : Shadow.extract(session.getRemoteMediaClient());
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** An instance whose constructor body its shadow skips. */
    private static <T> T create(Class<T> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance(new Object[constructor.getParameterCount()]));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A device with only a friendly name (the constructor's third argument). */
    private static CastDevice device(String friendlyName) {
        try {
            Constructor<?> constructor = CastDevice.class.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false : null;
            }
            args[2] = friendlyName;
            return (CastDevice) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play services, which the Cast framework runs in, is present. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowGoogleApiAvailabilityLight {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Ignores the context and reports success whatever the host holds, where the library
            // checks the installed Play services and can report them missing, outdated or
            // disabled.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(CastContext.class)
    public static class ShadowCastContext {
        private static CastContext instance;
        private CastOptions options;
        private SessionManager sessionManager;

        @Implementation
        protected static CastContext getSharedInstance(Context context) throws Exception {
            if (instance == null) {
                Context app = context.getApplicationContext();
                String provider = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                OptionsProvider optionsProvider = (OptionsProvider) Class.forName(provider)
                        .getDeclaredConstructor().newInstance();
                CastContext castContext = create(CastContext.class);
                ShadowCastContext shadow = Shadow.extract(castContext);
                shadow.options = optionsProvider.getCastOptions(app);
                shadow.sessionManager = new SessionManager(null, app);
                instance = castContext;
            }
            return instance;
        }

        /**
         * The constructor body does nothing, so the instance has no options or session manager
         * until getSharedInstance sets them on this shadow.
         */
        @Implementation
        protected void __constructor__(Context context, CastOptions options, List<SessionProvider> providers,
                zzbf mediaRouter, zzn api) {
        }

        @Implementation
        protected static CastContext getSharedInstance() {
            return instance;
        }

        @Implementation
        protected CastOptions getCastOptions() {
            return options;
        }

        @Implementation
        protected SessionManager getSessionManager() {
            return sessionManager;
        }

        /** The routes the device chooser lists: remote playback devices. */
        @Implementation
        protected MediaRouteSelector getMergedSelector() {
            // The same selector whatever the CastOptions hold, where the framework builds its
            // merged selector around the receiver application ID in those options.
            return new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        }

        @Resetter
        public static void reset() {
            instance = null;
        }
    }

    @Implements(SessionManager.class)
    public static class ShadowSessionManager {
        private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
        private CastSession current;

        @Implementation
        @SuppressWarnings("unchecked")
        protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }

        @Implementation
        protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            listeners.remove(listener);
        }

        @Implementation
        protected CastSession getCurrentCastSession() {
            return current;
        }

        @Implementation
        protected Session getCurrentSession() {
            return current;
        }

        @Implementation
        protected void endCurrentSession(boolean stopCasting) {
            // stopCasting is ignored: the session ends the same way whether or not the receiver
            // app was to be stopped.
            endSession();
        }
    }

    @Implements(Session.class)
    public static class ShadowSession {
        private boolean connected;

        @Implementation
        protected void __constructor__(Context context, String category, String sessionId) {
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected String getSessionId() {
            // One fixed ID for every session, where each framework session carries its own.
            return "stand-in-session";
        }
    }

    @Implements(CastSession.class)
    public static class ShadowCastSession extends ShadowSession {
        private CastDevice device;
        private RemoteMediaClient client;

        /**
         * The constructor body does nothing, so device and client stay null until startSession
         * sets them.
         */
        @Implementation
        protected void __constructor__(Context context, String category, String sessionId, CastOptions options,
                zzbf mediaRouter, zzu notifications) {
        }

        @Implementation
        protected CastDevice getCastDevice() {
            return device;
        }

        @Implementation
        protected RemoteMediaClient getRemoteMediaClient() {
            return client;
        }

        @Implementation
        protected void addCastListener(Cast.Listener listener) {
        }

        @Implementation
        protected void removeCastListener(Cast.Listener listener) {
        }
    }

    /** The receiver: its state, the load requests it got and every request by name. */
    @Implements(RemoteMediaClient.class)
    public static class ShadowRemoteMediaClient {
        public final List<MediaLoadRequestData> loads = new ArrayList<>();
        public final List<String> requests = new ArrayList<>();
        private final List<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();
        private final List<RemoteMediaClient.Listener> listeners = new CopyOnWriteArrayList<>();
        private final Map<RemoteMediaClient.ProgressListener, Long> progressListeners = new ConcurrentHashMap<>();
        private MediaInfo mediaInfo;
        private long[] activeTrackIds;
        private int playerState = MediaStatus.PLAYER_STATE_IDLE;
        private int idleReason = MediaStatus.IDLE_REASON_NONE;
        private long position;
        private long positionAt;

        /**
         * The constructor body does nothing: no channel to a receiver exists, and all receiver
         * state lives in this shadow's fields.
         */
        @Implementation
        protected void __constructor__(zzar channel) {
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
            requests.add("load");
            loads.add(request);
            post(() -> {
                mediaInfo = request.getMediaInfo();
                activeTrackIds = request.getActiveTrackIds();
                position = request.getCurrentTime();
                positionAt = SystemClock.uptimeMillis();
            });
            change(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
            change(Boolean.FALSE.equals(request.getAutoplay())
                    ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            // Returns null where the library returns a PendingResult for the request; the same
            // holds for play, pause, seek, stop and requestStatus, so the outcome reaches callers
            // only through onStatusUpdated and the progress updates.
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
            requests.add("play");
            change(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
            requests.add("pause");
            change(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
            requests.add("seek " + options.getPosition());
            post(() -> {
                position = options.getPosition();
                positionAt = SystemClock.uptimeMillis();
                statusUpdated();
            });
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
            requests.add("stop");
            change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
            post(() -> mediaInfo = null);
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> requestStatus() {
            requests.add("requestStatus");
            post(this::statusUpdated);
            return null;
        }

        @Implementation
        protected void registerCallback(RemoteMediaClient.Callback callback) {
            callbacks.add(callback);
        }

        @Implementation
        protected void unregisterCallback(RemoteMediaClient.Callback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected void addListener(RemoteMediaClient.Listener listener) {
            listeners.add(listener);
        }

        @Implementation
        protected void removeListener(RemoteMediaClient.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long intervalMs) {
            progressListeners.put(listener, intervalMs);
            tick(listener, intervalMs);
            return true;
        }

        @Implementation
        protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
            progressListeners.remove(listener);
        }

        @Implementation
        protected MediaStatus getMediaStatus() {
            return mediaInfo == null ? null : new MediaStatus.Builder()
                    .setMediaSessionId(1)
                    .setMediaInfo(mediaInfo)
                    .setPlayerState(playerState)
                    .setIdleReason(idleReason)
                    .setStreamPosition(getApproximateStreamPosition())
                    .setActiveTrackIds(activeTrackIds)
                    .build();
        }

        @Implementation
        protected MediaInfo getMediaInfo() {
            return mediaInfo;
        }

        @Implementation
        protected boolean hasMediaSession() {
            return mediaInfo != null;
        }

        @Implementation
        protected int getPlayerState() {
            return mediaInfo == null ? MediaStatus.PLAYER_STATE_IDLE : playerState;
        }

        @Implementation
        protected int getIdleReason() {
            return idleReason;
        }

        @Implementation
        protected boolean isPaused() {
            return mediaInfo != null && playerState == MediaStatus.PLAYER_STATE_PAUSED;
        }

        @Implementation
        protected long getApproximateStreamPosition() {
            long played = playerState == MediaStatus.PLAYER_STATE_PLAYING ? SystemClock.uptimeMillis() - positionAt : 0;
            return position + played;
        }

        @Implementation
        protected long getStreamDuration() {
            return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
        }

        /** Moves to the state as the receiver reports it, after what was asked before. */
        private void change(int state, int reason) {
            post(() -> {
                position = getApproximateStreamPosition();
                positionAt = SystemClock.uptimeMillis();
                playerState = state;
                idleReason = reason;
                statusUpdated();
            });
        }

        private void statusUpdated() {
            for (RemoteMediaClient.Callback callback : callbacks) {
                callback.onStatusUpdated();
            }
            for (RemoteMediaClient.Listener listener : listeners) {
                listener.onStatusUpdated();
            }
        }

        private void tick(RemoteMediaClient.ProgressListener listener, long intervalMs) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (progressListeners.get(listener) == null) {
                    return;
                }
                if (mediaInfo != null && playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                }
                tick(listener, intervalMs);
            }, intervalMs);
        }
    }
}
