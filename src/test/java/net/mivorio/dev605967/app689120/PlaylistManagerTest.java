/*
 * Tests the four playlist-manager IntentServices, each with its own action prefix. The tests
 * expand a playlist from string-array resources and save it, then load it back from the file. They
 * also check each failure: a missing file, a stale file, unparsable content, an empty file name,
 * no current playlist and a cancel. Each failure is reported by a broadcast carrying a STATUS
 * extra and by the stored status that readStatus returns. Each run builds a fresh service instance
 * and handles one intent on the test thread. It then idles the main looper so that the local
 * broadcasts reach the recording list.
 */
package net.mivorio.dev605967.app689120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The prefix of every extra name; the same prefix serves all four managers, and intents built
     * by hand here must use it.
     */
    private static final String EXTRA = "net.mivorio.dev605967.app689120.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void clearPlaylists() {
        // Each manager's current playlist is set through static methods, so each test starts with
        // none of them set.
        Audio212262_PlaylistManager.setCurrentPlaylist(null);
        Audio212268_PlaylistManager.setCurrentPlaylist(null);
        Audio212322_PlaylistManager.setCurrentPlaylist(null);
        Audio212339_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void playlist212262IsExpandedSavedAndLoaded() throws Exception {
        roundTrip(Audio212262_PlaylistManager.class, Audio212262_PlaylistManager.getActionPrefix(),
                Audio212262_PlaylistManager.createLoadIntent(app, "a.playlist"),
                Audio212262_PlaylistManager::setCurrentPlaylist, Audio212262_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void playlist212268IsExpandedSavedAndLoaded() throws Exception {
        roundTrip(Audio212268_PlaylistManager.class, Audio212268_PlaylistManager.getActionPrefix(),
                Audio212268_PlaylistManager.createLoadIntent(app, "a.playlist"),
                Audio212268_PlaylistManager::setCurrentPlaylist, Audio212268_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void playlist212322IsExpandedSavedAndLoaded() throws Exception {
        roundTrip(Audio212322_PlaylistManager.class, Audio212322_PlaylistManager.getActionPrefix(),
                Audio212322_PlaylistManager.buildLoadIntent(app, "a.playlist"),
                Audio212322_PlaylistManager::setCurrentPlaylist, Audio212322_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void playlist212339IsExpandedSavedAndLoaded() throws Exception {
        roundTrip(Audio212339_PlaylistManager.class, Audio212339_PlaylistManager.getActionPrefix(),
                Audio212339_PlaylistManager.createLoadIntent(app, "a.playlist"),
                Audio212339_PlaylistManager::setCurrentPlaylist, Audio212339_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Takes each manager's own load intent and current-playlist accessors, so one body covers all
     * four managers.
     */
    private void roundTrip(Class<? extends IntentService> type, String prefix, Intent load,
                           Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) throws Exception {
        listen(prefix);
        Playlist base = new Playlist();
        base.id = "Screen";
        base.title = "A screen";
        base.author = "An author";
        // Expanding needs a current playlist; expandAndSaveNeedACurrentPlaylist shows the error
        // without one.
        setCurrent.accept(base);
        run(type, expandIntent(prefix, "a.playlist"));
        // SAVE_AFTER_EXPANDING makes the manager save at once, in this order: EXPANDED, then
        // SAVED.
        assertEquals(List.of(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions());
        // The expanded playlist is also visible through AudioService.playlist, with one track per
        // entry of the three-entry arrays.
        assertEquals(3, AudioService.playlist.tracks.size());

        // With no current playlist, whatever is current after the load must come from the saved
        // file.
        setCurrent.accept(null);
        broadcasts.clear();
        run(type, load);
        assertEquals(List.of(prefix + "broadcast.PLAYLIST_LOADED"), actions());
        Playlist loaded = getCurrent.get();
        assertEquals("Screen", loaded.id);
        assertEquals("A screen", loaded.title);
        assertEquals("An author", loaded.author);
        assertEquals(3, loaded.tracks.size());
        // Each field of the first track comes from the first entry of the matching resource array.
        AudioItem first = loaded.tracks.get(0);
        assertEquals("http://localhost:8080/track1.mp3", first.file);
        assertEquals("Morning", first.title);
        assertEquals("The first sample track", first.description);
        assertEquals("audio/mpeg", first.trackType);

        // Content that cannot be parsed loads nothing, and the status says why
        try (OutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        broadcasts.clear();
        // A load intent built by hand from the prefix and the FILENAME extra, without the
        // manager's helper.
        run(type, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.playlist"));
        assertEquals(List.of(prefix + "broadcast.PLAYLIST_NOT_LOADED"), actions());
        // The status is sent as the name of the LoadStatus constant.
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        String prefix = Audio212262_PlaylistManager.getActionPrefix();
        listen(prefix);

        run(Audio212262_PlaylistManager.class, Audio212262_PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // readStatus returns the same status as the broadcast, which is also what getStoredStatus
        // reads in AudioScreenTest.
        assertEquals(LoadStatus.NOT_FOUND, Audio212262_PlaylistManager.readStatus(app));

        // A file older than the maximum age is stale
        Playlist playlist = new Playlist();
        playlist.id = "old";
        new Playlist.PlaylistLoader(playlist).write(app, "old.playlist");
        // Sleeping 20 ms before loading with a maximum age of 10 ms makes the file older than the
        // limit.
        Thread.sleep(20);
        Intent load = Audio212262_PlaylistManager.createLoadIntent(app, "old.playlist");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        broadcasts.clear();
        run(Audio212262_PlaylistManager.class, load);
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.STALE, Audio212262_PlaylistManager.readStatus(app));
        // A stale file is not loaded, so no playlist becomes current.
        assertNull(Audio212262_PlaylistManager.getCurrentPlaylist());

        broadcasts.clear();
        run(Audio212262_PlaylistManager.class, Audio212262_PlaylistManager.createLoadIntent(app, ""));
        // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_LOADING, Audio212262_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        String prefix = Audio212262_PlaylistManager.getActionPrefix();
        listen(prefix);
        // @Before cleared every current playlist, so expand has nothing to work on.
        run(Audio212262_PlaylistManager.class, expandIntent(prefix, "a.playlist"));
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio212262_PlaylistManager.readStatus(app));

        broadcasts.clear();
        Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "a.playlist");
        run(Audio212262_PlaylistManager.class, save);
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_SAVING, Audio212262_PlaylistManager.readStatus(app));
        // The failed save sends one broadcast only.
        assertEquals(List.of(prefix + "broadcast.ERROR"), actions());
    }

    @Test
    public void cancelTurnsALoadIntoCancelledLoading() throws Exception {
        String prefix = Audio212262_PlaylistManager.getActionPrefix();
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        new Playlist.PlaylistLoader(playlist).write(app, "saved.playlist");
        listen(prefix);

        Intent cancel = new Intent(prefix + "action.CANCEL");
        Audio212262_PlaylistManager service = Robolectric.buildIntentService(Audio212262_PlaylistManager.class, cancel).create().get();
        // The cancel goes through onStartCommand. The load is then handled directly on the same
        // instance through onHandleIntent, so it sees the cancel that came before it.
        service.onStartCommand(cancel, 0, 1);
        service.onHandleIntent(Audio212262_PlaylistManager.createLoadIntent(app, "saved.playlist"));
        Host.idleMain();
        assertEquals(List.of(prefix + "broadcast.ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio212262_PlaylistManager.readStatus(app));
        // A cancelled load leaves no playlist current.
        assertNull(Audio212262_PlaylistManager.getCurrentPlaylist());
    }

    private static Intent expandIntent(String prefix, String filename) {
        // Resource ids of four parallel string arrays, one entry per track.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static <T extends IntentService> void run(Class<T> type, Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the work is done when this
        // returns; idling then delivers its local broadcasts.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        Host.idleMain();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Every broadcast of the given prefix that the tests check, recorded into one shared list.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        Host.recordBroadcasts(filter, broadcasts);
    }

    private List<String> actions() {
        return Host.actions(broadcasts);
    }
}
