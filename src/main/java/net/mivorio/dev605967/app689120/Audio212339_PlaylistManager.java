/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * result with LocalBroadcastManager broadcasts. It also writes a LoadStatus to private
 * SharedPreferences, which other components read through readStatus and the is* helpers.
 * onHandleIntent dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age, EXPAND builds a larger playlist from four resource string arrays with
 * Playlist.PlaylistExpander, and SAVE writes the static current playlist. CANCEL is handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker may be
 * using.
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

public class Audio212339_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager";
	private static final String STATUS_NAME = "STATUS";

	private static final String ACTION_LOAD = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.action.CANCEL";

	// Extras for ACTION_LOAD:
	private static final String EXTRA_FILENAME = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras for ACTION_EXPAND:
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ERROR = "net.mivorio.dev605967.app689120.Audio212339." +
			"PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev605967.app689120." +
			"Audio212339.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev605967.app689120." +
			"PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Assigned in onCreate, so broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance and is reachable through the
	 * static getter while the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, which requires
	 * maxAgeMilliSecs > 0, so any file that reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio212339_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Updates the in-memory field first, then commits synchronously so that a readStatus call from
	 * another component sees the new value; commit blocks the worker thread until it is written.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string names no LoadStatus constant.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_NAME)) {
			status = LoadStatus.valueOf(prefs.getString(STATUS_NAME, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio212339_PlaylistManager() {
		super("Audio212339_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still reading or parsing is cancelled, except while status is SAVING,
		// so a write in progress is left to finish.
		if (status != LoadStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind queued work; the intent is still passed to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// The intent is the 'work' for the worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
				// A null or empty name yields ERROR_LOADING, and broadcastError adds no filename
				// extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading and outranks a successful result, so a
					// playlist that was read while a cancel arrived is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The source id is captured before expanding so that later error broadcasts
					// name the playlist that was being expanded.
					String sourceId = currentPlaylist.id;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename);
					savePlaylist = savePlaylist
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.artwork = currentPlaylist.artwork;
									expander.author = currentPlaylist.author;
									expander.version = currentPlaylist.version;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during expansion wins over a built playlist, and the partial
					// result is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else {
						if (playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							// AudioService gets the expanded playlist. The local currentPlaylist
							// hides the static field, so the qualified assignment below is what
							// replaces it.
							AudioService.onPlaylistExpanded(playlist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio212339_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// Saving runs after the EXPANDED broadcast, so receivers hear of the
							// expansion before any SAVED or ERROR_SAVING broadcast.
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// A null current playlist or filename falls through in savePlaylist to
				// ERROR_SAVING and an error broadcast.
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing else to do - all handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when reading is cancelled or fails, when the file is stale, or when an
	 * IOException occurs. A status is set in each case except cancellation, which onHandleIntent
	 * reports as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				loader.read(this, filename);
				// hasFailed is tested again inside the branch so that a plain cancellation leaves
				// status as LOADING, not ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: timeBeforeLoad 1,000,000 and timestamp 900,000 give an age of 100,000,
				// which is within a one-day limit of 86,400,000. A timestamp later than the load
				// time gives a negative age, and that also counts as stale.
				long playlistAge = timeBeforeLoad - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(LoadStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent publishes it in the
					// static field and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replacing the loader field with a writer means onDestroy sees status SAVING and does not
	 * cancel it. Invalid input or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Wraps the given playlist so that write serialises it to the named file.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Includes the current status name so that one error action can cover loading, expanding,
	 * saving and cancellation; a null filename or sourceId simply leaves that extra out.
	 */
	private void broadcastError(String filename, String sourceId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourceId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different
	 * prefix without the Audio212339 segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev605967.app689120.Audio212339.PlaylistManager.";
	}
}
