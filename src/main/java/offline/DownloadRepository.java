package offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.database.DbAdapter;
import app.download.DownloadTracker;
import app.download.DownloadTrackerProvider;
import app.download.DownloadUtil;
import app.vdo.util.VdoUtils;

/**
 * The player UI's view of saved media: requests go to the DownloadTracker; items come from it
 * (downloads) and from DbAdapter (older saved videos); the tracker's events reach Listeners and
 * observers on the main thread.
 */
public final class DownloadRepository {
    /**
     * Every field holds only the most recent instance; the store behind it (tracker and DbAdapter)
     * is shared by every instance.
     */
    private static DownloadRepository instance;

    private final Context context;
    private final DownloadTracker tracker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<Listener> observers = new CopyOnWriteArraySet<>();

    /**
     * Attached to the tracker only while at least one listener or observer is held. Every event is
     * handed to the main thread before it reaches them.
     */
    private final DownloadTracker.DownloadListener trackerListener = new DownloadTracker.DownloadListener() {
        @Override
        public void onDownloadsListed(Set<String> mediaIds) {
        }

        @Override
        public void onDownloadError(String mediaId, DownloadStatus status) {
            // Posting lets the tracker report from any thread while listeners always run on the
            // main thread.
            mainHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onFailed(mediaId, status);
                }
            });
        }

        @Override
        public void onDownloadChanged(DownloadStatus status, Exception error) {
            String mediaId = status.downloadItem.mediaId;
            mainHandler.post(() -> {
                // DownloadStatus states: 2 queued, 5 completed, 6 failed
                for (Listener listener : listeners) {
                    // Each listener hears one callback per change; states other than the three
                    // named go to onStatusChanged.
                    if (status.state == 2) {
                        listener.onQueued(mediaId, status);
                    } else if (status.state == 5) {
                        listener.onCompleted(mediaId, status);
                    } else if (status.state == 6) {
                        listener.onFailed(mediaId, status);
                    } else {
                        listener.onStatusChanged(mediaId, status);
                    }
                }
                // Observers hear every change as onStatusChanged, whatever its state, so each one
                // runs its query again.
                for (Listener observer : observers) {
                    observer.onStatusChanged(mediaId, status);
                }
            });
        }

        @Override
        public void onDownloadRemoved(DownloadStatus status) {
            String mediaId = status.downloadItem.mediaId;
            mainHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onDeleted(mediaId);
                }
                for (Listener observer : observers) {
                    observer.onDeleted(mediaId);
                }
            });
        }
    };

    /**
     * The application context, since a single instance outlives any activity that asks for it.
     */
    private DownloadRepository(Context context) {
        this.context = context.getApplicationContext();
        this.tracker = DownloadTrackerProvider.getTracker(this.context);
    }

    /**
     * Synchronized so that two threads asking at once still get one instance.
     */
    public static synchronized DownloadRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRepository(context);
        }
        return instance;
    }

    /**
     * A repository of its own, over the same tracker and store.
     */
    public static DownloadRepository create(Context context) {
        return new DownloadRepository(context);
    }

    /**
     * The first listener or observer attaches the tracker listener; later ones only join the set.
     */
    public void addListener(Listener listener) {
        if (listeners.isEmpty() && observers.isEmpty()) {
            tracker.addListener(trackerListener);
        }
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        // Detached only when no listener and no observer is left.
        if (listeners.isEmpty() && observers.isEmpty()) {
            tracker.removeListener(trackerListener);
        }
    }

    /**
     * Prepares the download; it starts once the user or the app resumes it.
     */
    public void enqueue(SessionRequest request) {
        prepare(request, false);
    }

    /**
     * Prepares the download and starts it at once.
     */
    public void enqueueNow(SessionRequest request) {
        prepare(request, true);
    }

    /**
     * enqueue and enqueueNow differ only in startImmediately, which is passed through as is.
     */
    private void prepare(SessionRequest request, boolean startImmediately) {
        tracker.prepareDownload(MediaItem.fromUri(request.source.source.uri),
                DownloadUtil.createRenderersFactory(context), request, startImmediately);
    }

    /**
     * The downloads matching the query, delivered once on the main thread.
     */
    public void query(Query query, Callback callback) {
        // The downloads are read now, on the calling thread; only the delivery is posted.
        List<DownloadStatus> items = downloads(query);
        mainHandler.post(() -> callback.onResult(items));
    }

    /**
     * Delivers the downloads matching the query again after each change to one of them.
     */
    public void observe(Query query, Callback callback) {
        Listener observer = new Listener() {
            @Override
            public void onStatusChanged(String id, DownloadStatus status) {
                if (query.matches(id)) {
                    // Runs on the main thread, because the tracker listener posts every event. The
                    // tracker is asked again each time.
                    callback.onResult(downloads(query));
                }
            }

            @Override
            public void onDeleted(String id) {
                // A deletion delivers the query result again, like any other change.
                onStatusChanged(id, null);
            }
        };
        // Same attach rule as addListener, so observing alone is enough to start hearing the
        // tracker.
        if (listeners.isEmpty() && observers.isEmpty()) {
            tracker.addListener(trackerListener);
        }
        observers.add(observer);
    }

    /**
     * The tracker's downloads, delivered on the main thread.
     */
    public void fetchAllItems(Query query, Callback callback) {
        query(query, callback);
    }

    /**
     * The saved videos kept in DbAdapter's store, delivered on the main thread.
     */
    public void fetchAdditionalItems(Query query, Callback callback) {
        // Null ids, from an unfiltered query, ask for every saved video.
        List<DownloadStatus> items = DbAdapter.getInstance(context).getDownloads(query.ids(), null);
        mainHandler.post(() -> callback.onResult(items));
    }

    public void deleteByIds(String[] mediaIds) {
        for (String mediaId : mediaIds) {
            // A failed removal is logged and the loop goes on; the media is marked deleted in
            // DbAdapter either way.
            try {
                tracker.removeDownload(mediaId);
            } catch (IOException e) {
                VdoUtils.logError("DownloadRepository", Log.getStackTraceString(e));
            }
            DbAdapter.getInstance(context).markDeleted(mediaId);
        }
    }

    /**
     * When each of the given media was last played; media never played has no entry.
     */
    public Map<String, Date> getSavedDates(String[] mediaIds) {
        return DbAdapter.getInstance(context).getLastPlayedTimes(mediaIds);
    }

    private List<DownloadStatus> downloads(Query query) {
        // A new list, so the one handed to a callback is not the tracker's own.
        return new ArrayList<>(tracker.getDownloads(query.ids(), null));
    }

    /**
     * Which media a query is about; all media unless filtered by id.
     */
    public static final class Query {
        private String mediaId;

        public Query filterById(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        String[] ids() {
            // Null stands for no filter and is passed on as is to the tracker and DbAdapter.
            return mediaId == null ? null : new String[]{mediaId};
        }

        boolean matches(String id) {
            // An unfiltered query matches every id, so each change delivers its result again.
            return mediaId == null || mediaId.equals(id);
        }
    }

    public interface Callback {
        void onResult(List<DownloadStatus> items);
    }

    /**
     * Download events of the media; the default methods ignore them.
     */
    public interface Listener {
        default void onQueued(String id, DownloadStatus status) {
        }

        default void onCompleted(String id, DownloadStatus status) {
        }

        default void onFailed(String id, DownloadStatus status) {
        }

        default void onStatusChanged(String id, DownloadStatus status) {
        }

        default void onDeleted(String id) {
        }
    }
}
