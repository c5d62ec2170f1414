/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A LOAD reads
 * a file through Playlist.PlaylistLoader, checks the file's age and stores the result in a static
 * current playlist. An EXPAND rebuilds that current playlist with tracks taken from string-array
 * resources and can then save it, and a SAVE writes the current playlist to a named file. Every
 * status change is also written to private SharedPreferences, so the static query methods can
 * report progress without a service instance. A CANCEL is acted on in onStartCommand, which flags
 * the worker and cancels the active loader or expander.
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

public class Audio212268_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. It is set by a successful load or expand
     * and by setCurrentPlaylist, and it is the playlist that SAVE writes and EXPAND rebuilds.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Once set, it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whichever operation is
     * running. Each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * In-memory copy of the status. The SharedPreferences copy written by setStatus is the one the
     * static query methods read.
     */
    private volatile LoadStatus status;
    
    public Audio212268_PlaylistManager() {
        super("Audio212268_PlaylistManager");
        this.status = LoadStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the file whatever its age. Without this extra,
     * onHandleIntent falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.action.LOAD", null, context, Audio212268_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.";
    }
    
    /**
     * Returns a playlist only when the file was read and is fresh enough, otherwise null. The
     * status then tells why: STALE if too old, NOT_FOUND if the file is missing, and ERROR_LOADING
     * on a read failure or other IOException. A cancelled read returns null and leaves the status
     * at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistIo = new Playlist.PlaylistLoader();
        if (this.playlistIo != null) {
            LoadStatus errorStatus;
            try {
                // The clock is read before the read starts, so time spent reading does not count
                // toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistIo.read(this, filename);
                if (this.playlistIo.isCancelled() || this.playlistIo.hasFailed()) {
                    if (this.playlistIo.hasFailed()) {
                        this.setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A non-positive maximum age accepts the playlist regardless of its age
                final long age = currentTimeMillis - this.playlistIo.timestamp;
                // Example: with a timestamp of 1000 and a current time of 5000, the age is 4000,
                // which passes a limit of 3600000. A timestamp later than the current time gives a
                // negative age, which counts as stale whenever the limit is positive.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    final Playlist playlist = this.playlistIo.createPlaylist(this);
                    this.setStatus(LoadStatus.FRESH);
                    // AudioService is notified here. The static field is set later, by
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(LoadStatus.STALE);
                return null;
            }
            catch (FileNotFoundException ex) {
                errorStatus = LoadStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = LoadStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return null;
    }
    
    /**
     * Static, so callers without a service instance can read the last persisted status. The stored
     * string must be a LoadStatus constant name, as setStatus writes it, or valueOf throws.
     */
    static LoadStatus getStoredStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager", MODE_PRIVATE);
        LoadStatus loadStatus;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            loadStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        else {
            loadStatus = LoadStatus.UNKNOWN;
        }
        return loadStatus;
    }
    
    /**
     * The STATUS extra comes from the current status, so setStatus must be called before this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio212268_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, for example a SAVE before any load or expand, or a null or empty filename,
     * ends in ERROR_SAVING and an error broadcast without any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(LoadStatus.SAVING);
        // The loader is built around the playlist to write it. While it is held in the field,
        // onDestroy sees the SAVING status and leaves it alone.
        this.playlistIo = new Playlist.PlaylistLoader(playlist);
        if (this.playlistIo != null) {
            try {
                this.playlistIo.write(this, filename);
                this.setStatus(LoadStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes the preferences before returning, so a status query made after a later
     * broadcast already sees the new value.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio212268_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These helpers test the persisted status rather than the field, so they work from components
     * that hold no service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == LoadStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == LoadStatus.LOADING || storedStatus == LoadStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == LoadStatus.SAVING || storedStatus == LoadStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is cancelled only while it is reading or parsing and no save is in progress.
        // The expander is cancelled only while it is running or pending.
        if (this.status != LoadStatus.SAVING && this.playlistIo != null && (this.playlistIo.isReading() || this.playlistIo.isParsing())) {
            this.playlistIo.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                this.setStatus(LoadStatus.LOADING);
                final String stringExtra = intent.getStringExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME");
                final long longExtra = intent.getLongExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after the load whatever its result. It overrides a
                // loaded playlist and reports CANCELLED_LOADING instead.
                if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(LoadStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                if (loadPlaylist != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    Audio212268_PlaylistManager.currentPlaylist = loadPlaylist;
                    intent2.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                    return;
                }
                // Reaching here means the status is STALE, NOT_FOUND or ERROR_LOADING, since a
                // cancelled loader is caught above. Receivers read that status from the STATUS
                // extra.
                final Intent intent3 = new Intent();
                intent3.setAction("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
            else if ("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                final Playlist currentPlaylist = Audio212268_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // The id is captured before expansion so that error broadcasts name the
                    // playlist that was being expanded.
                    final String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion is broadcast.
                    if (!"".equals(stringExtra2) && intent.getBooleanExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            expanded = null;
                        }
                        else {
                            // The expander takes over the current playlist's id, title, author,
                            // description, version and artwork. The four resource arrays are
                            // passed together to addTracks.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.version = currentPlaylist.version;
                                this.expander.artwork = currentPlaylist.artwork;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                    }
                    // Catches a cancel from onStartCommand or onDestroy that arrived while the
                    // expander was building.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist here, before the static field
                        // is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent intent4 = new Intent();
                        intent4.setAction("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio212268_PlaylistManager.currentPlaylist = expanded;
                        intent4.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent4);
                        // The save runs on the same worker thread, so its PLAYLIST_SAVED or error
                        // broadcast always follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, stringExtra2);
                            return;
                        }
                    }
                    else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when there is no current playlist. The error broadcast then carries no
                // filename and no playlist id.
                this.setStatus(LoadStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or the filename is null or empty.
                this.setStatus(LoadStatus.SAVING);
                this.savePlaylist(Audio212268_PlaylistManager.currentPlaylist, intent.getStringExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through the queue on one worker thread. Handling CANCEL here lets it reach work
        // that is already running. The CANCEL intent is still queued by super, and onHandleIntent
        // ignores it.
        if (intent != null && "net.mivorio.dev605967.app689120.Audio212268.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistIo != null) {
                this.playlistIo.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancel checks.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
