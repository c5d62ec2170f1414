/*
 * Tests the audio screens, Audio212262 and the screen classes opened as Audio212262. Each one is
 * built and set up through Robolectric, after which Host runs the services the screen started. The
 * tests check the listed track titles, a second start that loads the saved playlist, and a tap
 * that queues a download through the bound AudioCacheService. Track info on a long press comes
 * from metadata registered with the media metadata shadow, and is read on another thread. The
 * tests therefore idle the main looper in a loop until the dialog or the toast shows.
 */
package net.mivorio.dev605967.app689120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Equals the file of the first listed track, as the shadow's metadata for the long press is
     * keyed by this exact string; TRACK2 is the second track.
     */
    private static final String TRACK1 = "http://localhost:8080/track1.mp3";
    private static final String TRACK2 = "http://localhost:8080/track2.mp3";
    /**
     * The titles in list order, the same for all four screens.
     */
    private static final List<String> SAMPLE_TITLES = List.of("Morning", "Evening", "Night");

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void startHost() {
        // A new Host for each test resets the local broadcasts and the cache maps, and creates
        // AudioCacheService so that a screen's bindService reaches it.
        host = new Host();
    }

    @Test
    public void screen212262ListsTheSampleTracks() throws Exception {
        assertEquals(SAMPLE_TITLES, titles(open(Audio212262.class).get()));
    }

    @Test
    public void screen212268ListsTheSampleTracks() throws Exception {
        assertEquals(SAMPLE_TITLES, titles(open(Audio212268.class).get()));
    }

    @Test
    public void screen212322ListsTheSampleTracks() throws Exception {
        assertEquals(SAMPLE_TITLES, titles(open(Audio212322.class).get()));
    }

    @Test
    public void screen212339ListsTheSampleTracks() throws Exception {
        assertEquals(SAMPLE_TITLES, titles(open(Audio212339.class).get()));
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylistAndATapDownloads() throws Exception {
        // The first start, once destroyed, has saved the playlist, so its stored status is SAVED.
        open(Audio212268.class).destroy();
        assertEquals(LoadStatus.SAVED, Audio212268_PlaylistManager.getStoredStatus(app));

        Audio212262 screen = open(Audio212268.class).get();
        // The second start loaded the saved file, which counts as FRESH.
        assertEquals(LoadStatus.FRESH, Audio212268_PlaylistManager.getStoredStatus(app));
        assertEquals(SAMPLE_TITLES, titles(screen));

        // Position 1 is the second track, TRACK2.
        trackList(screen).performItemClick(null, 1, 1);
        // The started FileDownloader is only peeked and never run, so the item stays QUEUED.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(TRACK2, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // For this screen the cache file name is the class name plus ".cache".
        assertEquals("Audio212268.cache", download.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.get().getItem(TRACK2).status);
    }

    @Test
    public void longPressShowsTheTrackInfoOrSaysItCannot() throws Exception {
        // The shadow finds metadata by data source, so each entry is keyed by a track URL with an
        // empty header map.
        DataSource track1 = DataSource.toDataSource(TRACK1, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        // Reading TRACK2 fails, which drives the toast case at the end.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<>()), new IllegalArgumentException("unreadable"));
        Audio212262 screen = open(Audio212339.class).get();

        // Tags read from the track's audio
        longPress(screen, 0);
        AlertDialog info = awaitInfoDialog(screen);
        // The message lists the title, artist, album and genre read from the audio, then the
        // item's description.
        assertEquals("Morning\nAn artist\nAn album\nA genre\nThe first sample track", message(info));
        assertEquals("Morning - An artist", ((TextView) screen.findViewById(R.id.audio_info)).getText().toString());
        info.dismiss();
        Host.idleMain();
        // Dismissing the dialog clears the flag, so a later long press can show info again.
        assertFalse(screen.showingTrackInfo);

        // A track with no file: the dialog shows what the item holds
        longPress(screen, 2);
        info = awaitInfoDialog(screen);
        assertEquals("Night\nA track with no file", message(info));
        info.dismiss();

        // A read that fails
        longPress(screen, 1);
        // The failed read ends in a toast rather than a dialog, and it comes from the other
        // thread, hence await.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    private ActivityController<? extends Audio212262> open(Class<? extends Audio212262> type) throws Exception {
        // setup takes the activity through create, start and resume; the services it started are
        // run afterwards.
        ActivityController<? extends Audio212262> controller = Robolectric.buildActivity(type).setup();
        host.runStartedServices();
        return controller;
    }

    private static ListView trackList(Audio212262 screen) {
        return screen.findViewById(R.id.track_list);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void longPress(Audio212262 screen, int position) {
        ListView list = trackList(screen);
        // The listener is called directly with no view, passing the position as the row id too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static List<String> titles(Audio212262 screen) {
        List<String> titles = new ArrayList<>();
        ListView list = trackList(screen);
        for (int i = 0; i < list.getCount(); i++)
            titles.add((String) list.getItemAtPosition(i));
        return titles;
    }

    /** The track info is looked up on another thread; dialog 2 opens on the main thread. */
    private static AlertDialog awaitInfoDialog(Audio212262 screen) throws InterruptedException {
        // The flag alone is not enough; the latest dialog must also be a showing AlertDialog.
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 seconds, idling the main looper so posts from the
        // lookup thread run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idleMain();
        }
        assertTrue(condition.getAsBoolean());
    }
}
