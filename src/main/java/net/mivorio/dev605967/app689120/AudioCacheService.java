/*
 * Keeps an in-memory map of cached audio items tied to a cache file, and hands downloading,
 * saving, loading and merging of that map to separate started services whose results come back as
 * local broadcasts. Public methods and onStartCommand requests start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and four receivers turn their broadcasts
 * into map updates and into this service's own BROADCAST_ actions. A map is registered by file
 * name in a static registry before a saver is started for it, and a loaded map is looked up there
 * by name. Change and save timestamps decide whether a save is needed. A count of active downloads
 * keeps the service in the foreground until it drops to zero, when the current map is saved if it
 * changed.
 */
package net.mivorio.dev605967.app689120;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map in cacheMap and its file name in currentFilename. onDestroy sets cacheMap
 * to null, and the public accessors below check for that and then do nothing or return a default.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Carries every broadcast this service sends and receives, so they stay inside the app's
     * process. It is set in onCreate, and the send methods below need onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while registered. onCreate creates and registers any that are
     * null, and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Looked up in onCreate, and used to create the quiet channel and to post progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set for one
     * notification stay on the builder until the next caller changes them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file an AudioCacheSaver is writing, or empty when no save is in flight. While it
     * is set, startSaver declines a second save of the same name, and the saver receiver acts only
     * on results whose filename equals it.
     */
    private String savingFilename;
    /**
     * Name of the file an AudioCacheLoader is reading for a normal load, or empty. While it is
     * set, loadFile refuses a second load of the same name. Merge loads started by mergeCache do
     * not set it.
     */
    private String loadingFilename;

    /**
     * Raised by each download() call that starts a FileDownloader, and lowered by the terminal
     * downloader and updater broadcasts for pending URLs. It is clamped at 0, and reaching 0 saves
     * the current map if it changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * File to load once the running save ends. Each terminal saver result for savingFilename
     * starts loadFile on it and empties it, and loadFile and a matching LOADED result also clear
     * it.
     */
    private String pendingFilename = "";

    /**
     * URLs whose downloads are counted or reported as running. addPending creates the set, and
     * each removal sets it back to null when it empties it, so isPending treats null as an empty
     * set.
     */
    private Set<String> pendingSet;

    /**
     * Optional second listener. After broadcasting, statusListener passes each status change on to
     * it when it is non-null.
     */
    private CacheEventListener.StatusListener listener;
    // <path to saved file, map of cache items>
    private static Map<String, AudioCacheMap > cacheMaps;

    /**
     * Given to every map this service installs. It turns a map's report of a file deletion into
     * BROADCAST_DELETED on success, or into BROADCAST_ERROR with a message naming the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String urlString, String imagePath, boolean success) {
            if (success)
                sendDeleted(urlString, imagePath);
            else {
                // The path fills the format argument of the string resource.
                String errorMessage = getString(R.string.unable_to_delete_file, imagePath);
                sendErrorMessage(urlString, errorMessage);
            }
        }
    };

    /**
     * Java runs field initializers in declaration order, so deleteCallback above is already set
     * here. statusListener is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    @Override
    public void onCreate(){
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The id audio_cache must match the channel id
        // used by getNotificationBuilder for those notifications to post on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
            // ongoing download notification silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is compared by reference, so only that shared instance is replaced, not a map that
        // merely holds no items.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(deleteCallback);
        // From here on the map's status changes stamp lastChangeTime and are rebroadcast.
        cacheMap.statusListener = statusListener;
        // The filter lists each FileDownloader result action. CATEGORY_DEFAULT is added because an
        // intent matches a filter only when the filter lists every category the intent carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev605967.app689120.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev605967.app689120.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev605967.app689120.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev605967.app689120.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev605967.app689120.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // Saver results. savingFilename starts empty so that no result can match before a save
            // has been requested.
            IntentFilter filter = new IntentFilter("net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, which the loader receiver handles
            // separately from ERROR.
            IntentFilter filter = new IntentFilter("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which FileDownloaderReceiver starts to record finished
            // downloads in cache files other than the current one.
            IntentFilter filter = new IntentFilter("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Handles the actions sent to the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only brings the service up, so onCreate has registered its receivers before any
        // later request arrives.
        if (action.equals(ACTION_START)) {
            // Nothing to do when just starting

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With a missing or empty filename extra, the request falls back to currentFilename.
            // If both are empty, startSaver ignores the result. Example: no extra with
            // currentFilename a.cache saves to a.cache.
            if ((filename == null) || (filename.length() == 0))
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // EXTRA_ONLY_IF_CHANGED defaults to false, so a plain save request writes even an
            // unchanged map.
            if (!onlyIfChanged || isChanged())
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. loadFile then drops an empty name and a name that is
            // already loading.
            if ((filename == null) || (filename.length() == 0))
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The URL also serves as the cache item key. download returns false for a missing or
            // empty URL, for no current map, or when the network is unavailable, and that result
            // is not reported to the sender.
            String urlString = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(urlString, overwrite, autoPlay, playIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String urlString = intent.getStringExtra(EXTRA_FROM_URI);
            // deleteItem's return value is dropped. When a file is actually deleted, the outcome
            // reaches listeners through BROADCAST_DELETED or BROADCAST_ERROR from its callback.
            deleteItem(urlString);
        }

        // Don't restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Reacts to AudioCacheSaver results only when their filename equals savingFilename, so results
     * for other files are ignored. SAVED, CANCELLED and ERROR each broadcast their outcome, clear
     * savingFilename and then start any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // Example: a save starts at time 100, so saveStartTime is 100. A status change
                    // at 150 sets lastChangeTime to 150, and SAVED arrives at 200. lastSaveTime
                    // becomes 100, isChanged finds 150 > 100, and the next saveCurrentIfChanged
                    // writes the change made during the save.
                    if (filename.equals(savingFilename)) {
                        // Mark the cache as saved as of the save's start, so a change made while it
                        // ran still counts, and broadcast it
                        lastSaveTime =  saveStartTime;
                        sendSaved(filename);
                        // Clearing the name lets startSaver accept a save of this file again.
                        savingFilename = "";
                        // If there is a pending load request, load that file now
                        if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                            // The waiting load is started only after the save has finished.
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
            // lastSaveTime is left as it was, so after a cancelled save the map still counts as
            // changed.
            if ("net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendCancelled(filename);
                        savingFilename = "";
                        // If there is a pending load request, load that file now
                        if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
            // sendError carries no filename, so listeners cannot tell from this broadcast which
            // save failed. lastSaveTime is not updated here either.
            if ("net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendError();
                        savingFilename = "";
                        // If there is a pending load request, load that file now
                        if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A merge
     * load from mergeCache folds another file's items into the current map and deletes that file.
     * A normal load installs the loaded map for currentFilename. Normal results count only when
     * their filename matches, and a late one just frees loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge loads started by mergeCache do not set loadingFilename, so this extra,
                    // not the name, tells them apart.
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev605967.app689120.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merge the current map into the map we just read
                        if ((filename != null) && (filename.length() > 0)) {
                            // Merging the current file into itself would end by deleting that
                            // file, so that case is skipped.
                            if (!filename.equals(currentFilename)) {
                                // Get the map
                                AudioCacheMap newMap = getMap(filename);
                                // The loaded map is fetched from the registry by its file name. If
                                // none is registered, nothing is merged and no LOADED broadcast
                                // goes out.
                                if (newMap != null) {
                                    newMap.deleteCallback = deleteCallback;
                                    newMap.statusListener = statusListener;

                                    // The current items are merged into the loaded map, not a map
                                    // into itself, and the loaded map then becomes current.
                                    if ((newMap != cacheMap) && (cacheMap != null))
                                        newMap.merge(cacheMap);
                                    cacheMap = newMap;
                                    // Registering under currentFilename lets getMap and a later
                                    // saver find the merged map for the current file. With an
                                    // empty currentFilename, registerMap ignores the call.
                                    registerMap(currentFilename, cacheMap);
                                    merged = true;

                                    // getFileStreamPath resolves the bare name to a path in the
                                    // app's private files directory.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The deletion result is ignored, because the merged items
                                        // stay in the current map either way.
                                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                                // Do nothing
                                            }
                                        });
                                        deleter.execute(path);
                                    }
                                    // Mark this filename as not found so that it is not attempted for load again
                                    markNotFound(AudioCacheService.this, filename);
                                    // The source file's registry entry is dropped, so getMap no
                                    // longer hands out, under that name, the map that was just
                                    // made current under another name.
                                    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                        cacheMaps.remove(filename);

                                }
                            }
                        }
                        // Stamping lastChangeTime makes isChanged true, so the next
                        // saveCurrentIfChanged writes the merged map to the current file.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the map was loaded
                            sendLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // setCurrent finds the map the loader registered and merges into it
                            // the items held in the meantime. It runs before loadingFilename is
                            // cleared, so if no map is registered, its own call to loadFile sees
                            // this name as still loading and starts no second load.
                            setCurrent(filename, true);
                            // If that was a pending load request, clear it
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            // The merge may have added items, so the map counts as changed until
                            // it is saved.
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the map was loaded
                            sendLoaded(filename);
                            // Clear the loading filename now that it is loaded
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A late result is dropped, but frees the name for a later load.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            // Only a cancel whose name matches the load in flight is passed on.
            if ("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        sendCancelled(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev605967.app689120.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded in preferences, so later mergeCache
                // calls skip that name. No broadcast goes out.
                if (mergeAndDelete) {
                    // Mark this filename as not found so that it is not attempted for load again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A normal load of a missing file is reported as a plain error, and clearing
                    // the name allows another attempt.
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev605967.app689120.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without marking the file, so mergeCache can
                // try that file again later.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result concerns this service when it is tagged with the
     * current cache file, or when the current map holds its URL. The running-download count drops
     * only for results that are current or whose URL is pending. Finished downloads tagged with
     * another file are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentFile;
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // download tags each request with currentFilename, so this is true for a result tagged
            // with the file that is current now.
            currentFile = (filename != null) && (filename.equals(currentFilename));
            if ("net.mivorio.dev605967.app689120.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null) {
                    // A result tagged with another file still updates the current map when that
                    // map holds the URL.
                    if ((urlString.length() > 0) && (currentFile || cacheMap.containsItem(urlString))) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(urlString, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URL as pending lets its terminal result lower the count even
                        // after the current file changes. Adding a URL already in the set changes
                        // nothing.
                        addPending(urlString);
                        sendDownloading(urlString, path);
                    }
                }
            }
            if ("net.mivorio.dev605967.app689120.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null) {
                    if (urlString.length() > 0) {
                        if (currentFile || cacheMap.containsItem(urlString)) {
                            String imagePath = intent.getStringExtra(EXTRA_TO_PATH);
                            cacheMap.setDownloaded(urlString, true);
                            cacheMap.setStatus(urlString, CacheItem.CacheState.DOWNLOADED);
                            // Run any autoplay
                            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                            // Autoplay runs as soon as the file is recorded. Sending a
                            // PendingIntent whose target has been cancelled throws
                            // CanceledException, which is ignored so the bookkeeping below still
                            // runs.
                            if (autoPlay) {
                                PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                if (playIntent != null)
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException ex) {
                                    }
                            }
                            // Make sure the pending status is cleared regardless of whether the item is current
                            boolean decrement = currentFile || isPending(urlString);
                            // decrement was computed before this removal because isPending returns
                            // false once the URL is gone.
                            if (pendingSet != null) {
                                pendingSet.remove(urlString);
                                if (pendingSet.isEmpty())
                                    pendingSet = null;
                            }
                            sendDownloaded(urlString, imagePath);
                            // Example: with two downloads running, activeDownloads is 2. The first
                            // DOWNLOADED lowers it to 1 and does nothing else. The second lowers
                            // it to 0, saves the current map if it changed, and removes the
                            // notification with stopForeground(true). The clamp keeps an extra
                            // decrement from leaving the count below 0.
                            if (decrement) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrentIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // A result tagged with another file goes to AudioCacheUpdater even when
                        // the current map also held the URL, so both maps record it.
                        if (!currentFile) {
                            // The download belongs to another cache file. Let the AudioCacheUpdater record it there.
                            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                            // The updater request needs all three values, and without any one of
                            // them nothing is forwarded.
                            if ((filename != null) && (filename.length() > 0) &&
                                    (urlString != null) && (urlString.length() > 0) &&
                                    (toPath != null) && (toPath.length() > 0)) {
                                Intent send = new Intent("net.mivorio.dev605967.app689120.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                        AudioCacheUpdater.class);
                                if (intent != null)
                                    send.putExtras(intent.getExtras());
                                send.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                send.putExtra("net.mivorio.dev605967.app689120.extra.KEY", urlString);
                                send.putExtra("net.mivorio.dev605967.app689120.extra.PATH", toPath);
                                // On API 26 and up this starts the updater as a foreground
                                // service, which must then call startForeground within the
                                // platform's time limit.
                                ContextCompat.startForegroundService(AudioCacheService.this, send);
                            }
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev605967.app689120.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null) {
                    if ((urlString.length() > 0) && (currentFile || cacheMap.containsItem(urlString))) {
                        // Both counts default to 0 when missing, and they are narrowed to int for
                        // setProgress.
                        long downloadedBytes = intent.getLongExtra("net.mivorio.dev605967.app689120.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.mivorio.dev605967.app689120.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String contentText = "";
                        if (path != null) {
                            // The notification text is the last path segment, found by looking for
                            // '/' and then for '\'. Example: /files/audio/song.mp3 gives song.mp3,
                            // and a path with no separator is shown whole.
                            int slash  = path.lastIndexOf('/');
                            if (slash < 0)
                                slash = path.lastIndexOf('\\');
                            if (slash >= 0)
                                contentText = path.substring(slash + 1);
                            else
                                contentText = path;
                        }
                        // The shared builder keeps its title, icon and channel, so only the text
                        // and progress change with each update.
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int)totalBytes, (int)downloadedBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("net.mivorio.dev605967.app689120.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null) {
                    if ((urlString.length() > 0) && (currentFile || cacheMap.containsItem(urlString))) {
                        // The status is set for any matching result, but as with DOWNLOADED the
                        // count drops only when the download was current or pending.
                        cacheMap.setStatus(urlString, CacheItem.CacheState.CANCELLED);
                        if (currentFile || isPending(urlString)) {
                            if (pendingSet != null) {
                                pendingSet.remove(urlString);
                                if (pendingSet.isEmpty())
                                    pendingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // An error sets the status to ERROR and broadcasts BROADCAST_ERROR, and the count is
            // then handled as for a cancel.
            if ("net.mivorio.dev605967.app689120.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null) {
                    if ((urlString.length() > 0) && (currentFile || cacheMap.containsItem(urlString))) {
                        cacheMap.setStatus(urlString, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message goes out under EXTRA_FILE. Without a
                            // message, sendError sends an empty EXTRA_FILE.
                            broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else
                            sendError();
                        if (currentFile || isPending(urlString)) {
                            if (pendingSet != null) {
                                pendingSet.remove(urlString);
                                if (pendingSet.isEmpty())
                                    pendingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra instead of FROM_URI. Only pending
     * URLs lower the download count here, because DOWNLOADED already lowered it for URLs that the
     * current map held or that were tagged with the current file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String urlString = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.KEY");
                // Example: a download starts while a.cache is current, and then b.cache is opened.
                // DOWNLOADED arrives tagged with a.cache, and if b's map lacks the URL, the URL
                // stays pending and goes to the updater. This SAVED then removes it from the
                // pending set, broadcasts DOWNLOADED and lowers the count.
                if ((urlString != null) && (urlString.length() > 0)) {
                    String toPath = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.PATH");
                    // If autoplay is enabled, play the file
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null)
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) { }
                    }
                    // If this item is pending, decrement the active downloads
                    if (isPending(urlString)) {
                        if (pendingSet != null) {
                            pendingSet.remove(urlString);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        // DOWNLOADED is broadcast in both branches, with the path the updater
                        // recorded.
                        sendDownloaded(urlString, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(urlString, toPath);
                    }
                }
                return;
            }
            // A cancelled or failed update lowers the count for a pending URL but sends no
            // broadcast of its own.
            if ("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.KEY");
                if ((urlString != null) && (urlString.length() > 0)) {
                    // If this item is pending, decrement the active downloads
                    if (isPending(urlString)) {
                        if (pendingSet != null) {
                            pendingSet.remove(urlString);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.KEY");
                if ((urlString != null) && (urlString.length() > 0)) {
                    // If this item is pending, decrement the active downloads
                    if (isPending(urlString)) {
                        if (pendingSet != null) {
                            pendingSet.remove(urlString);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the builder on first use, on the audio_cache channel made in onCreate, and returns
     * that same instance afterwards. Callers set text or progress on it and build, and those
     * settings remain for the next caller.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Save the current cache map under the given filename.
     */
    private void saveCache(String filename) {
        // startSaver ignores a missing name, a null map, or a name that is already being saved.
        startSaver(filename, cacheMap);
    }

    /**
     * Example: with lastChangeTime 150 and lastSaveTime 100 this is true. After a save that
     * started at 200 completes, lastSaveTime is 200 and this is false until the next change. Both
     * start at 0, so a fresh service counts as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set to the current time by status changes and by completed loads and merges.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a matching SAVED arrives, not from the time of arrival.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver is started.
     */
    private long saveStartTime;

    /**
     * Save the current cache map if it has changed.
     */
    private void saveCurrentIfChanged() {
        // Saves to currentFilename. startSaver does nothing when that name is empty or when a save
        // of that file is already in flight.
        if (isChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Register a map under a filename.
     * @param filename The path of the file with the saved map
     * @param map The map to register, or null to remove it
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // The registry is static, so all instances share it and it outlives this service. A null
        // map removes the entry because ConcurrentHashMap rejects null values, and a null or empty
        // filename is ignored.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    // Remove the map from the list
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Return the registered map for the filename. If it isn't found, return null.
     * @param filename The filename of the saved map
     * @return the saved map
     */
    public static AudioCacheMap getMap(String filename) {
        // Returns null for a null or empty name, before anything has been registered, or when
        // nothing is registered under the name.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores notfound_ plus the filename as true in the private AudioCacheService preferences, and
     * mergeCache reads the same key. apply writes to disk in the background, while the in-memory
     * preferences see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        // Mark this filename as not found so that it is not attempted for load again
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a missing name, a null map, or the name already being saved. Example: two
     * save requests for a.cache while the first is still running start one saver. The second is
     * dropped, and the first SAVED clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) &&
                (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Cache the map again just in case it goes away before the saver gets it
            registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Remember what we're currently saving, and since when
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // Pass the file path and cache list and save it
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Checks both the set and the URL for null, so a null URL is not pending.
     */
    final boolean isPending(String urlString) {
        return (pendingSet != null) && (urlString != null) && pendingSet.contains(urlString);
    }

    /**
     * Creates the set on first use. A URL that is already present is not added twice.
     */
    private void addPending(String urlString) {
        if (pendingSet == null)
            pendingSet = new ArraySet<>();
        pendingSet.add(urlString);
    }

    /**
     * Load the cache from the given file.
     * @param filename The path to the file with the audio cache
     */
    final void loadFile(String filename) {
        // A missing name or the name already loading is ignored. loadingFilename is set before the
        // loader starts, and the loader is a plain started service, unlike the saver.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Remember what we're currently loading
            loadingFilename = filename;
            // Start the loader
            startService(intent);
            // A direct load of the pending file satisfies that request, so it is not repeated
            // after the next save.
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Make the map registered for the filename the current one, creating and loading it if none is registered.
     * @param filename The path of the saved map
     * @param saveCurrent Whether to merge the items of the current map into the registered one
     */
    private void setCurrent(String filename, boolean saveCurrent) {

        // Get the cache from this new file
        AudioCacheMap map = getMap(filename);
        if (map != null) {
            // Found a map. Set it up.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // Put back any items that might have gotten dropped between saving and reloading.
            if (saveCurrent && (cacheMap != null) && (map != cacheMap))
                map.merge(cacheMap);
            cacheMap = map;
        } else {
            // With no registered map, the current map (when its items are kept) or else an empty
            // one is registered under the filename before the load starts. The LOADED broadcast
            // for this file then calls setCurrent again, which finds the loaded map and takes the
            // branch above, merging these items into it.
            if (!saveCurrent || (cacheMap == null))
                cacheMap = new AudioCacheMap(deleteCallback);
            // The listener is attached whether the map was newly created or kept.
            cacheMap.statusListener = statusListener;
            // Cache the new map
            registerMap(filename, cacheMap);
            // The LOADED result of this load is compared with currentFilename, which is set just
            // below.
            loadFile(filename);
        }
        // This is the new file
        currentFilename = filename;
    }

    /**
     * Sends BROADCAST_ERROR with an empty EXTRA_FILE and no message. It is used where no URL or
     * message is at hand.
     */
    void sendError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the message under EXTRA_ERROR_MESSAGE and the item's URL under EXTRA_FILE. Both delete
     * paths use it when a file cannot be deleted.
     */
    void sendErrorMessage(String urlString, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, urlString);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the downloader reports a download as started for an item that concerns the current
     * map.
     */
    void sendDownloading(String urlString, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, urlString);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent from both the downloader receiver and the updater receiver, with the path the file was
     * written to.
     */
    void sendDownloaded(String urlString, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, urlString);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by deleteItem's callback and by the maps' deleteCallback after a file has been removed.
     */
    void sendDeleted(String urlString, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, urlString);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for both normal and merge loads, carrying the name of the file that was read.
     */
    void sendLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that a save or load was cancelled.
     */
    void sendCancelled(String filename) {
        // The saver and loader receivers use it only for a result that matches their in-flight
        // name.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only for a save that matches savingFilename.
     */
    void sendSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The listener that gets events when items are updated in the cache.
     */
    private CacheEventListener.StatusListener statusListener = new CacheEventListener.StatusListener() {
        // Stamping lastChangeTime makes isChanged true until a save that started after this change
        // completes. The state is sent as its enum constant name, which CacheState.valueOf can
        // turn back into the value.
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            // Mark the change time as now
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the status change.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);
            // Forward to the normal listener if it exists.
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Pass a number for a cache item on to the current map.
     * @param uri The URI of the cache item
     * @param counter The number to set
     */
    public final void setPosition(String uri, int counter) {
        // Does nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null)
            cacheMap.setPosition(uri, counter);
    }

    /**
     * Set the state of a cache item.
     * @param uri The URI of the cache item
     */
    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, state);
    }

    /**
     * Changes only the current map. Other cache files learn of finished downloads through
     * AudioCacheUpdater.
     */
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * download was started. Returns false for no map, an empty URL or no network. Example: with
     * overwrite false and an item marked downloaded whose file was removed, the cached check fails
     * and a new download starts.
     */
    public final boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A second request for a queued URL neither starts another downloader nor raises the
        // count.
        if (isPending(from))
            // This file is currently in the queue
            return true;

        if ((cacheMap != null) && (from != null) && (from.length() > 0)) {
            // If the item is already downloaded and the file exists, don't download it again.
            if (!overwrite && cacheMap.isDownloaded(from)) {
                String path = cacheMap.getPath(from);
                File file = new File(path);
                // The downloaded flag is trusted only while the file still exists.
                if (file.exists()) {
                    // READY together with ALREADY_IN_CACHE tells listeners the file can be used
                    // without a download.
                    cacheMap.setStatus(from, CacheItem.CacheState.READY);
                    // Broadcast the fact that no action is required
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, from);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // It is already in the cache, so we're done
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // QUEUED is one of the two states that cancelDownload checks before sending a
                // cancel.
                cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
                // Create the directory if it does not already exist
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // The map builds and stores the target path, and the request reads it back from
                // the map.
                String path = cacheMap.buildPath(from);
                cacheMap.setPath(from, path);
                // Start the downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from));
                // The downloader is asked for audio and is told, below, to reject text/html.
                intent.putExtra("net.mivorio.dev605967.app689120.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tagging the request with the current file lets FileDownloaderReceiver tell later
                // whether the result belongs to the map that is current at that time.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("net.mivorio.dev605967.app689120.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                // The overwrite argument only decides whether the cached check above is skipped.
                // The downloader request carries false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev605967.app689120.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Make sure we have a foreground running with the download display notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each started download adds one to the count, and the terminal result for its URL
                // takes it off again. addPending below marks the URL so that its result is counted
                // even after the current file changes.
                activeDownloads++;
                // The foreground starts only for a download that is started. The id matches the
                // progress notifications, so they all update this one notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a merge load of another cache file. The loader receiver's merge branch then folds
     * that file's items into the current map and deletes the file. Names already marked not found,
     * and the current file, are skipped.
     */
    public final void mergeCache(String toFilename) {
        if (toFilename.length() > 0) {
            // Check to see if this file is known not to exist.
            boolean isNotFound = false;
            if (toFilename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null)
                    isNotFound = preferences.getBoolean("notfound_" + toFilename, false);
            }
            if ((!isNotFound) && (!toFilename.equals(currentFilename))) {
                // Start the background AudioCacheLoader with the toFilename as an extra. It will run
                // until the file is loaded and the map is merged.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, toFilename);
                intent.putExtra("net.mivorio.dev605967.app689120.extra.MERGE_AND_DELETE", true);
                // Start the loader
                startService(intent);
            }
        }
    }

    /**
     * Switch to the cache stored in the given file, saving the current one first.
     */
    public final void openCache(String toFilename) {
        // Example: with a.cache current, openCache(b.cache) saves a's map under a.cache, then
        // installs b's registered map or a fresh one and loads b.cache. openCache(a.cache) does
        // nothing. With no current name, the present items are kept and become b.cache's.
        if (toFilename.length() > 0) {

            if (cacheMap != null) {
                if (toFilename.equals(currentFilename))
                    return;

                // If there is no current filename, just take over the current items
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrent(toFilename, true);
                    return;
                }
                // Cache the current map under the current filename before changing the map
                registerMap(currentFilename, cacheMap);
                // Save the current map under its filename before switching.
                saveCache(currentFilename);
            }
            // saveCurrent is false here, so the old file's items stay out of the new map. This
            // call is also reached directly when there is no current map.
            setCurrent(toFilename, false);
        }
    }

    public final boolean download(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The count and the pending set are
     * left alone here, and they change when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String uri) {
        // Cancel a cache item that is queued or downloading.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                // Cancel the downloader task
                Intent taskIntent = new Intent("net.mivorio.dev605967.app689120.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                taskIntent.putExtra(EXTRA_FROM_URI, uri);
                taskIntent.putExtra("net.mivorio.dev605967.app689120.extra.TIMESTAMP", System.currentTimeMillis());
                taskIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(taskIntent);
            }
        }
    }

    /**
     * Returns true for any item marked downloaded, and false for no map, an empty URL, no network,
     * or an item not marked downloaded. An existing file is deleted in the background and the item
     * is unmarked when that succeeds. A missing file just unmarks the item, and an empty path
     * changes nothing.
     */
    public final boolean deleteItem(final String urlString) {
        // Delete the file of a downloaded cache item and mark the item as not downloaded
        if ((cacheMap == null) || (urlString == null) || (urlString.length() == 0))
            return false;
        if (!NetworkUtils.isAvailable())
            return false;
        if (cacheMap.isDownloaded(urlString)) {
            final String path = cacheMap.getPath(urlString);
            // If the file exists, delete it. Otherwise, just mark the item as not downloaded.
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            // The callback runs after the deletion finishes and reads cacheMap at
                            // that time.
                            if (result) {
                                // Mark the cache item that it's not downloaded
                                cacheMap.setDownloaded(urlString, false);
                                cacheMap.setStatus(urlString, CacheItem.CacheState.READY);
                                sendDeleted(urlString, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                sendErrorMessage(urlString, errorMessage);
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                }
                // Mark the cache item that it's not downloaded
                cacheMap.setDownloaded(urlString, false);
                cacheMap.setStatus(urlString, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Return the cache item associated with the URI. If there is no current map,
     * return an empty cache item.
     * @param uri The URI of the cache item.
     * @return the cache item object
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * Get whether the current map contains the given item.
     * @param uri The URL of the file stored in the cache item.
     * @return whether the item is in the current map
     */
    public final boolean contains(String uri) {
        if (cacheMap != null)
            return cacheMap.containsItem(uri);
        return false;
    }

    /**
     * Get whether the given item is marked as downloaded.
     * @param uri The URL of the file stored in the cache item.
     * @return whether the item is marked as downloaded
     */
    public final boolean isDownloaded(String uri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(uri);
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getPath(String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        return "";
    }

    /**
     * The filename of the cache that is currently in the cacheMap.
     */
    private String currentFilename = "";

    /**
     * Starting the service with this action only brings it up, with its receivers registered by
     * onCreate, and does no other work.
     */
    private static final String ACTION_START = "net.mivorio.dev605967.app689120.AudioCache.action.START";

    public final static String ACTION_SAVE_CACHE = "net.mivorio.dev605967.app689120.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "net.mivorio.dev605967.app689120.AudioCache.action.LOAD_CACHE";
    /**
     * Name of a cache file. Saving and loading fall back to currentFilename when it is missing or
     * empty.
     */
    public final static String EXTRA_FILENAME = "net.mivorio.dev605967.app689120.extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev605967.app689120.extra.ONLY_IF_CHANGED";
    /**
     * Carries a URL in status and error broadcasts, an empty value from sendError, or the
     * downloader's error message.
     */
    public final static String EXTRA_FILE = "net.mivorio.dev605967.app689120.extra.FILE";

    public final static String ACTION_SET_ITEM = "net.mivorio.dev605967.app689120.AudioCache.action.SET_ITEM";

    public final static String ACTION_DOWNLOAD = "net.mivorio.dev605967.app689120.AudioCache.action.DOWNLOAD";
    /**
     * The URL, which also serves as the cache item key.
     */
    public final static String EXTRA_FROM_URI = "net.mivorio.dev605967.app689120.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "net.mivorio.dev605967.app689120.extra.TO_PATH";
    public final static String EXTRA_OVERWRITE = "net.mivorio.dev605967.app689120.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = "net.mivorio.dev605967.app689120.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev605967.app689120.extra.AUTOPLAY_INTENT";
    /**
     * The cache file a download was started for, which comes back in the downloader's result
     * broadcasts.
     */
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev605967.app689120.extra.AUDIO_CACHE_FILENAME";

    public final static String ACTION_DELETE = "net.mivorio.dev605967.app689120.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts through LocalBroadcastManager, each sent with
     * CATEGORY_DEFAULT.
     */
    public final static String BROADCAST_LOADED = "net.mivorio.dev605967.app689120.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_CANCELLED = "net.mivorio.dev605967.app689120.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_SAVED = "net.mivorio.dev605967.app689120.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev605967.app689120.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING = "net.mivorio.dev605967.app689120.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "net.mivorio.dev605967.app689120.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED = "net.mivorio.dev605967.app689120.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_ERROR = "net.mivorio.dev605967.app689120.AudioCache.broadcast.ERROR";

    public final static String BROADCAST_STATUS_CHANGE = "net.mivorio.dev605967.app689120.AudioCache.broadcast.STATUS_CHANGE";

    /* The key under which the name of the new CacheState is sent with BROADCAST_STATUS_CHANGE. */
    public final static String EXTRA_STATUS = "net.mivorio.dev605967.app689120.extra.STATUS";
    /**
     * Error text sent by sendErrorMessage.
     */
    public final static String EXTRA_ERROR_MESSAGE = "net.mivorio.dev605967.app689120.extra.ERROR_MESSAGE";
}
