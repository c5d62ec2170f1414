/*
 * Loads, expands and saves one playlist in the background, handling queued intents one at a time
 * on the IntentService worker thread. LOAD reads a file into the static current playlist, EXPAND
 * rebuilds that playlist with tracks taken from string-array resources, and SAVE writes it back to
 * a file. Each stage is written through setStatus into shared preferences, so other components can
 * query it with the static readers without binding to the service. Outcomes go out as local
 * broadcasts. CANCEL is caught in onStartCommand on the main thread, so it reaches the loader or
 * expander while the worker is still busy.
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

public class Audio212262_PlaylistManager extends IntentService {

  /**
   * Set only by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
   * EXPAND and SAVE take their input from it.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  /**
   * Replaced on each load or save and kept so onStartCommand and onDestroy can cancel the one in
   * progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio212262_PlaylistManager()
  {
    super("Audio212262_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
   * without this extra gets 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.action.LOAD", null, context, Audio212262_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Every action and broadcast string used in this class begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.";
  }

  /**
   * Returns the playlist, or null when the read is cancelled, fails, throws or finds the data
   * stale. The time is taken before the read, so age counts from the start of it. Example: with a
   * maximum age of 86400000 and a timestamp 90000000 ms before that moment, age 90000000 exceeds
   * the limit and the status becomes STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      LoadStatus failure;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.read(this, filename);
        // A cancelled read returns null without changing the status, since the caller handles
        // cancellation; a failed read sets ERROR_LOADING below.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects cached playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(LoadStatus.STALE);
            return null;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(LoadStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.hasFailed())
          setStatus(LoadStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so it has to be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        failure = LoadStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = LoadStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, not the field, so callers outside the running service see it; a
   * missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text names no
   * constant.
   */
  static LoadStatus readStatus(ContextWrapper wrapper)
  {
    LoadStatus result = LoadStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * The status extra lets receivers tell the kind of failure apart; filename and id are added only
   * when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A successful write broadcasts PLAYLIST_SAVED and returns early, so the closing lines run only
   * for a null playlist, a null or empty filename, or an IOException, all of which end in
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(LoadStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        setStatus(LoadStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so readStatus sees the new value once this returns.
   */
  private void setStatus(LoadStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == LoadStatus.EXPANDING;
  }

  /**
   * Any caller that treats this as busy also counts an expansion as busy.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    LoadStatus current = readStatus(wrapper);
    return (current == LoadStatus.LOADING) || (current == LoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    // EXPANDING counts here too, because an expansion can end in a save.
    LoadStatus current = readStatus(wrapper);
    return (current == LoadStatus.SAVING) || (current == LoadStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader in the SAVING stage is left alone so a write is not cut off; only a loader still
   * reading or parsing is switched to CANCELLED.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != LoadStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isParsing())))
      this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Any action other than LOAD, EXPAND or SAVE falls through all branches and does nothing.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the filename is checked, so an empty name moves LOADING to
      // ERROR_LOADING.
      setStatus(LoadStatus.LOADING);
      String filename = intent.getStringExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after the load, so a playlist read before CANCEL arrived is still
      // dropped and reported as CANCELLED_LOADING.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist changes only on success; the not-loaded path keeps the previous
        // one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(LoadStatus.EXPANDING);
      // Read once into a local so the rest of the expansion uses the same playlist even if the
      // static field is replaced meanwhile.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      Playlist expanded = null;
      // Each resource id defaults to 0 when the extra is absent.
      int filesResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME");
      // A missing filename passes this test, since "".equals(null) is false; with the save flag
      // set, savePlaylist then rejects the null name and reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      if (this.cancelled)
      {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = source.description;
            this.expander.artwork = source.artwork;
            this.expander.author = source.author;
            this.expander.version = source.version;
            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrived during expansion discards the result before anything is published.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        // AudioService is told before the static field changes and before the broadcast goes out.
        setStatus(LoadStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expanded;
        expandedIntent.putExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        // With a save requested, the status goes EXPANDED, then SAVING, then SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expanded, filename);
          return;
        }
      }
      else
      {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is set even when savePlaylist then rejects its input and switches to ERROR_SAVING.
      setStatus(LoadStatus.SAVING);
      String filename = intent.getStringExtra("net.mivorio.dev605967.app689120.PlaylistManager.extra.FILENAME");
      Playlist playlist = currentPlaylist;
      savePlaylist(playlist, filename);
      return;
    }
    // CANCEL is handled in onStartCommand.
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL flags the operation in progress
   * at once instead of waiting behind it. The intent is still handed to super afterwards.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("net.mivorio.dev605967.app689120.Audio212262.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
