/*
 * Shows one playlist as a tappable track list, with album art, an info line and two dialogs. On
 * creation it registers for the playlist manager's broadcasts and asks it to load the saved
 * playlist. A not-loaded reply makes it expand a base playlist from the track resource arrays, and
 * a loaded or expanded reply fills the list. Tapping a track asks the bound AudioCacheService to
 * download it. Long-pressing one shows progress dialog 3, then looks up the track's tags on a
 * worker thread, and a callback on the main thread fills the info fields and opens dialog 2 or
 * shows a toast. Subclasses override the hook methods to use their own manager and callbacks.
 */
package net.mivorio.dev605967.app689120;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An audio screen: the album art, an info line and the tracks of its playlist. The playlist is
 * loaded, or on the first run expanded from the sample track arrays and saved, by the screen's own
 * PlaylistManager. Tapping a track downloads it into the AudioCacheService; long-pressing it shows
 * its info. Audio212268, Audio212322 and Audio212339 are this screen driving their own
 * PlaylistManager and track-info callbacks.
 */
public class Audio212262 extends Activity {

    /**
     * Each key that expandPlaylist puts into its intent is this prefix followed by a name.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev605967.app689120.PlaylistManager.extra.";

    // The track info of dialog 2, filled by the track-info callbacks
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    private AspectRatioImageView albumArt;
    private TextView audioInfo;
    private ArrayAdapter<String> trackTitles;
    private final List<AudioItem> tracks = new ArrayList<>();
    private String trackInfoText = "";
    private AlertDialog trackInfoDialog;
    private AudioCacheService cacheService;

    /**
     * The filter only lets in LOADED, NOT_LOADED and EXPANDED, so the else branch handles both a
     * loaded and an expanded playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    /**
     * cacheService stays null until the bind completes, and downloadTrack and showTrackInfo both
     * allow for that. The cache file name follows the playlist id, for example "Audio212268.cache"
     * on that subclass.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.openCache(getPlaylistId() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        albumArt = findViewById(R.id.album_art);
        audioInfo = findViewById(R.id.audio_info);
        ListView trackList = findViewById(R.id.track_list);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        trackList.setAdapter(trackTitles);
        // showTracks fills tracks and trackTitles in the same order, so a list position indexes
        // both.
        trackList.setOnItemClickListener((parent, view, position, id) -> downloadTrack(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        // The receiver is registered before the load request is started, so the reply to that
        // request has somewhere to go.
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // broadcasts that carry CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));

        // The service is both started and bound, so unbinding in onDestroy does not by itself stop
        // it.
        Intent cacheIntent = new Intent("net.mivorio.dev605967.app689120.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // What makes a screen: its PlaylistManager and its track-info callbacks

    Intent createLoadIntent(String filename) {
        return Audio212262_PlaylistManager.createLoadIntent(this, filename);
    }

    Class<?> getPlaylistManagerClass() {
        return Audio212262_PlaylistManager.class;
    }

    String getActionPrefix() {
        return Audio212262_PlaylistManager.getActionPrefix();
    }

    Playlist getCurrentPlaylist() {
        return Audio212262_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audio212262_PlaylistManager.setCurrentPlaylist(playlist);
    }

    TrackCallbacks.TrackCallback createTrackCallback(AudioItem item) {
        return new LocationCallback(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new InfoListener(this, item);
    }

    Runnable createNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    Runnable createErrorRunnable() {
        return new ErrorRunnable(this);
    }

    // The playlist

    final String getPlaylistId() {
        // The simple class name gives each subclass its own playlist and cache files, for example
        // "Audio212322.playlist".
        return getClass().getSimpleName();
    }

    final String getPlaylistFilename() {
        return getPlaylistId() + ".playlist";
    }

    /**
     * No saved playlist: a base playlist is expanded from the sample tracks and saved.
     */
    private void expandPlaylist() {
        Playlist base = new Playlist();
        base.id = getPlaylistId();
        base.title = getTitle().toString();
        // The base playlist, with this screen's id and title, is made current before the EXPAND
        // request is started.
        setCurrentPlaylist(base);
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManagerClass());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Both lists are cleared together so their positions stay aligned, and a null playlist
        // leaves the screen with no tracks.
        tracks.clear();
        trackTitles.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                tracks.add(item);
                trackTitles.add(item.title);
            }
        }
    }

    private void downloadTrack(AudioItem item) {
        // Nothing happens if the service is not bound yet or the track has no file.
        if ((cacheService != null) && (item.file != null) && (item.file.length() > 0))
            cacheService.download(item.file);
    }

    // Track info

    /**
     * Finds the track's audio off the main thread, the cached file if it is downloaded, else its
     * URL, and hands it to the screen's track callback.
     */
    private void showTrackInfo(final AudioItem item) {
        // Progress dialog 3 stays open until one of the main-thread callbacks removes it.
        showDialog(3);
        // Clearing the error stops one left over from an earlier lookup from choosing the error
        // path.
        trackInfoError = null;
        final TrackCallbacks.TrackCallback callback = createTrackCallback(item);
        // The field is read once, so a disconnect that clears cacheService during the lookup does
        // not change the value the thread uses.
        final AudioCacheService cache = cacheService;
        new Thread(() -> {
            TrackData trackData = null;
            try {
                // A null or empty file leaves trackData null, which leads to the no-info path.
                if ((item.file != null) && (item.file.length() > 0)) {
                    boolean cached = (cache != null) && cache.isDownloaded(item.file);
                    trackData = new TrackData(cached ? cache.getPath(item.file) : item.file);
                }
            } catch (RuntimeException e) {
                // Each screen's callback stores a code -1 message as trackInfoError, so the null
                // data passed on next leads to the error toast.
                callback.onStatus(e.toString(), -1);
            }
            // This runs even after an exception, always on the worker thread.
            callback.onTrackData(trackData);
        }).start();
    }

    /**
     * Reads the track's tags and hands them to the screen's track-info listener on the main
     * thread; without data, or when the read fails, the screen's other callbacks run instead.
     */
    void onTrackInfoFetched(AudioItem item, TrackData trackData) {
        // This is reached from the lookup thread, so the tag read below stays off the main thread
        // and every UI step is posted with runOnUiThread. With no data, an error picks the error
        // toast and no error picks the no-info dialog.
        if (trackData == null) {
            runOnUiThread(trackInfoError != null ? createErrorRunnable() : createNoInfoRunnable(item));
            return;
        }
        final TrackInfoListener listener = createTrackInfoListener(item);
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // A path starting with "/" is a cached local file, and anything else is treated as a
            // URL and given an empty header map.
            if (trackData.location.startsWith("/"))
                retriever.setDataSource(trackData.location);
            else
                retriever.setDataSource(trackData.location, new HashMap<>());
            // A tag that is missing comes back as null, and displayTrackInfo skips null fields.
            final TrackInfo trackInfo = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            runOnUiThread(() -> listener.onTrackInfo(trackInfo));
        } catch (RuntimeException | IOException e) {
            runOnUiThread(createErrorRunnable());
        }
    }

    void resetDefaultAlbumArt() {
        albumArt.setImageResource(R.drawable.default_album_art);
    }

    /**
     * Puts the info fields into dialog 2's text, which it shows each time it opens.
     */
    void displayTrackInfo() {
        // Non-empty fields are joined with newlines and no leading newline. For example, title
        // "Intro", a null artist, an empty album and description "Demo" give "Intro\nDemo".
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription}) {
            if ((field != null) && (field.length() > 0))
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        trackInfoText = text.toString();
        // showDialog creates dialog 2 only once and then reuses it, so later text must be set
        // here. Before it exists, trackInfoText seeds it in onCreateDialog.
        if (trackInfoDialog != null)
            trackInfoDialog.setMessage(trackInfoText);
    }


    void updateAudioInfo() {
        // Title "Intro" and artist "Band" give "Intro - Band", and an empty or null artist gives
        // just "Intro".
        String artist = (infoArtist == null) ? "" : infoArtist;
        String title = (infoTitle == null) ? "" : infoTitle;
        audioInfo.setText(artist.length() > 0 ? title + " - " + artist : title);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing dialog 2 is the only place showingTrackInfo goes back to false.
            trackInfoDialog.setOnDismissListener(d -> showingTrackInfo = false);
            return trackInfoDialog;
        }
        if (id == 3) {
            // Each callback removes dialog 3, so a new one is built for every lookup.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Carries one item's lookup results back to the activity, and its methods run on the lookup
     * thread.
     */
    static final class LocationCallback implements TrackCallbacks.TrackCallback {
        final Audio212262 activity;
        final AudioItem item;

        LocationCallback(Audio212262 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 record the message as trackInfoError; other status codes are dropped.
            if ((code != -3) && (code != -1)) {
                return;
            }
            this.activity.trackInfoError = message;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // The item recorded at creation is passed with the data, so the result is tied to the
            // track that was long-pressed.
            this.activity.onTrackInfoFetched(this.item, trackData);
        }
    }

    /**
     * Runs on the main thread by way of runOnUiThread in onTrackInfoFetched.
     */
    static final class InfoListener implements TrackInfoListener {
        final Audio212262 activity;
        final AudioItem item;

        InfoListener(Audio212262 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog (3) is removed before the info dialog (2) is filled and shown.
            this.activity.removeDialog(3);
            this.activity.resetDefaultAlbumArt();
            this.activity.infoTitle = this.item.title;
            // A null trackInfo leaves artist, album and genre empty, never null. The comment is always
            // cleared.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.displayTrackInfo();
            // The flag is set before showDialog(2), so the dialog sees it.
            this.activity.showingTrackInfo = true;
            // This runs after the fields are set, so the info line shows this track's title and
            // artist.
            this.activity.updateAudioInfo();
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted when there was no track data and no recorded error.
     */
    static final class NoInfoRunnable implements Runnable {
        final Audio212262 activity;
        final AudioItem item;

        NoInfoRunnable(Audio212262 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Shows the info dialog without looked-up data: only the title and description come from the
            // item, and every other field is emptied.
            this.activity.removeDialog(3);
            this.activity.resetDefaultAlbumArt();
            // This reads the info fields before this track's title and artist are set, so the line
            // shows the values that were already there.
            this.activity.updateAudioInfo();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.displayTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted when the lookup recorded an error or reading the tags threw, and it leaves the info
     * fields and dialog 2 unchanged.
     */
    static final class ErrorRunnable implements Runnable {
        final Audio212262 activity;

        ErrorRunnable(Audio212262 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The progress dialog is removed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
