/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action. A load
 * reads a file through Playlist.PlaylistLoader and rejects it as stale when it is older than a
 * maximum age, an expand builds a larger playlist from the current one plus string-array resources
 * through Playlist.PlaylistExpander, and a save writes the current playlist back through a loader.
 * A successful load or expand is kept in a static field that outlives the service instance and is
 * also handed to AudioService. Progress is kept both in a volatile field and in private
 * SharedPreferences, so static helpers can read it through any context, while cancel requests are
 * acted on in onStartCommand before they are queued.
 */
package net.mivorio.dev605967.app689120;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Intents are used to message the service.
 */
public class Audio212322_PlaylistManager extends IntentService {

    /**
     * Returns the text that begins each action and broadcast name declared below, so a receiver
     * can match them by prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.";
    }

    /**
     * ACTION_CANCEL takes effect in onStartCommand, before the intent reaches the worker queue;
     * the other actions are handled in onHandleIntent.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.action.EXPAND";

    /**
     * LOADED and EXPANDED carry the playlist id, while NOT_LOADED and ERROR carry the status name
     * in EXTRA_STATUS, so a receiver can tell a stale or missing file from a failure or a cancel.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager.broadcast.ERROR";

    // Intent parameter names:
    public static final String EXTRA_PREFIX = "net.mivorio.dev605967.app689120.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist; an intent without this extra is
     * treated as allowing one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_ARRAY_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the default maximum age when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = (long) 1000 * 60 * 60 * 24;

    /**
     * setStatus stores the status name here and readStatus reads it back, so the status is visible
     * through any context and not only inside this instance.
     */
    private static final String PREFSFILE_NAME = "net.mivorio.dev605967.app689120.Audio212322.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the persisted status; volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so every broadcast sent from onHandleIntent and its helpers relies on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio212322_PlaylistManager() {
        super("Audio212322_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to load the given playlist file,
     * accepting a file of any age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio212322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; leaving the extra out would
        // limit it to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so the playlist stays available across service instances; it is replaced after a
     * successful load or expand and read by expand and save requests.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Reads the persisted status rather than the volatile field, so it reflects the last committed
     * value even when called from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus ls = readStatus(ctx);
        return ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        LoadStatus ls = readStatus(ctx);
        return ls == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus ls = readStatus(ctx);
        return ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; a stored name is converted with
     * LoadStatus.valueOf, which throws IllegalArgumentException for a name that matches no
     * constant.
     */
    static LoadStatus readStatus(ContextWrapper ctx) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFSFILE_NAME, android.content.Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            result = LoadStatus.valueOf(settings.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates memory first, then persists with commit(), which writes synchronously on the calling
     * thread, so a readStatus after this returns sees the new value.
     */
    private void setStatus(LoadStatus value) {
        status = value;
        SharedPreferences settings = getSharedPreferences(PREFSFILE_NAME, android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_STATUS, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, which each caller sets just before (for example
     * ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING), so the status carries the reason; a
     * null filename or id is left out rather than sent as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or parsing is flagged cancelled, except during a save,
        // when the loader field holds the writer built in savePlaylist and is left alone; a
        // pending or running expander is cancelled.
        if (status != LoadStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, ahead of the worker queue, so a cancel
        // can reach a load or expand already running; the volatile flag lets the worker see it.
        // The intent is still passed to super and queued, and onHandleIntent does nothing for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day; a value of 0 means any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if ("".equals(filename) || filename == null) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The load counts as cancelled if the flag is set or the loader or expander
                // reports cancellation; then even a loaded playlist is dropped and currentPlaylist
                // keeps its old value.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sendBroadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding works from currentPlaylist, so a load or a setCurrentPlaylist call
                // must have put a playlist there first.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // A resource id missing from the intent reads as 0.
                final int filesId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test and savePlaylist then rejects it with
                // ERROR_SAVING; an empty one turns saving off.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before any work started ends the request without touching
                // resources.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    final Resources rsrc = getResources();
                    if (rsrc != null) {
                        // The expander goes into the field before building, so onStartCommand and
                        // onDestroy can cancel it while addTracks runs; copying the metadata keeps
                        // the source's author, description, version and artwork.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            final String[] files = rsrc.getStringArray(filesId);
                            final String[] titles = rsrc.getStringArray(titlesId);
                            final String[] descriptions = rsrc.getStringArray(descriptionsId);
                            final String[] trackTypeNames = rsrc.getStringArray(trackTypesId);
                            expander.author = source.author;
                            expander.description = source.description;
                            expander.version = source.version;
                            expander.artwork = source.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // Cancellation is checked first, so a playlist built by an expander that was
                // cancelled is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast and before currentPlaylist
                    // changes; an optional save then moves the status on to SAVED or ERROR_SAVING.
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this request reaches the worker; since
                // requests run one at a time, a save queued after an expand writes the expanded
                // playlist.
                Playlist source = currentPlaylist;
                savePlaylist(source, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is young
     * enough; otherwise it returns null with the status set, except that a plain cancel leaves it
     * at LOADING. The loader is stored in the field so cancels can reach it during read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the read, so time spent reading does not count
                // toward the file's age.
                final long nowMillisecs = new java.util.Date().getTime();
                loader.read(
                        this,
                        filename
                );
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return result;
                }
                final long loaderDateMillisecs = loader.timestamp;
                long loadedAgeMillisecs = nowMillisecs - loaderDateMillisecs;
                // if maxAgeMillisecs is 0, any age file is considered OK.
                if (maxAgeMillisecs > 0 && (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                    result = null;
                } else {
                    // FRESH is set and AudioService notified only after the age check passes; the
                    // caller then publishes the result.
                    result = loader.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist source, String filename) {
        // A null source or a null or empty filename gives ERROR_SAVING before any writing.
        if (source == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        try {
            // Set again here because the expand path calls this directly while the status is still
            // EXPANDED; the loader field is reused as the writer, which is why onDestroy skips it
            // during SAVING.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(source);
            if (loader == null) {
                return;
            }
            loader.write(this, filename);
            setStatus(LoadStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these and the main thread reads or cancels them
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
}
