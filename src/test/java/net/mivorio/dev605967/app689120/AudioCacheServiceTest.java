/*
 * Tests AudioCacheService end to end by calling its methods or sending it intents, then letting
 * Host deliver every service that was started, including the downloaders and savers the service
 * starts itself. Each test then checks the recorded local broadcasts, the items of the cache map
 * and the files on disk. setUp starts an HTTP server on the loopback address and a fresh Host
 * before each test. Calling startHost again in the middle of a test builds a new service instance
 * that must read its map back from the saved file. Deletes run on a real background thread, so the
 * tests that wait for them poll with waitFor.
 */
package net.mivorio.dev605967.app689120;

import static net.mivorio.dev605967.app689120.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs and rules (issue #4), driven through its own API and intents, with Host
 * in the system's role and a local HTTP server in the network's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body of every non-HTML response, 20000 bytes of a varying pattern, so that comparing a
     * downloaded file to it byte for byte would notice missing or shifted bytes.
     */
    private static final byte[] AUDIO = new byte[20000];
    static {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 31 + 7);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that startHost registers, in arrival order. Tests clear it to look
     * only at later broadcasts, and last searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Synchronized because the server's handler adds paths on the server's own thread while the
     * test thread reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Paths ending in .html are served as text/html, all others as audio/mpeg.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Records the path before answering, so a test can tell whether a URL was ever requested
        // over HTTP.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Passing the exact body length makes the server send a fixed Content-Length rather
            // than a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 asked the system for any free port, so the port actually bound is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        startHost();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndSavesTheMap() throws Exception {
        String url = base + "e2e.mp3";
        // The open name is what BROADCAST_SAVED and BROADCAST_LOADED report later in the test.
        service.openCache("a.cache");
        // download only queues the job; the file is fetched when runStartedServices runs the
        // started downloader.
        assertTrue(service.download(url));
        host.runStartedServices();

        assertTrue(actions().containsAll(List.of(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED)));
        File file = new File(service.getPath(url));
        // This relies on a fresh map reporting the same download directory as the service's map.
        assertEquals(new File(new AudioCacheMap(null).getDirectory()), file.getParentFile());
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // The last download ended, so the changed map was saved.
        Intent saved = last(BROADCAST_SAVED);
        assertEquals("a.cache", saved.getStringExtra(EXTRA_FILENAME));

        // A new service instance reads the saved map back.
        startHost();
        service.openCache("a.cache");
        host.runStartedServices();
        assertEquals("a.cache", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isDownloaded(url));
        assertEquals(file.getPath(), service.getPath(url));
    }

    @Test
    public void cachedFileIsNotDownloadedAgainAndDeleteRemovesIt() throws Exception {
        String url = base + "cached.mp3";
        // The file is written and marked downloaded straight in the service's map, with no
        // download and no openCache.
        File file = cachedFile(service.cacheMap, url, "cached.mp3");

        assertTrue(service.download(url));
        // Nothing is started for a cached URL, so idling the main looper is enough to deliver the
        // broadcast.
        Host.idleMain();
        assertEquals(List.of(BROADCAST_ALREADY_IN_CACHE), actions());
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(EXTRA_TO_PATH));
        assertNull("no FileDownloader started", shadowOf(app).peekNextStartedService());

        broadcasts.clear();
        // Delete is asked for by intent, as a client would; the file removal runs on a background
        // thread, hence waitFor.
        app.startService(new Intent(ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, url));
        host.runStartedServices();
        waitFor(() -> actions().contains(BROADCAST_DELETED));
        assertEquals(url, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        CacheItem item = service.getItem(url);
        assertFalse(item.downloaded);
        // After a delete the item stays in the map, reset to READY and no longer downloaded.
        assertEquals(CacheItem.CacheState.READY, item.status);
    }

    @Test
    public void aDownloadThatIsNotStartedLeavesNoForegroundAndLaterEndsStillSave() throws Exception {
        service.openCache("a.cache");
        host.runStartedServices();
        cachedFile(service.cacheMap, base + "cached.mp3", "cached.mp3");

        assertTrue(service.download(base + "cached.mp3"));
        // A request answered from the cache never puts the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.download(base + "next.mp3");
        host.runStartedServices();
        // The real download of next.mp3 still saves a.cache and stops the foreground when it ends,
        // even though the first request started no foreground.
        assertEquals("a.cache", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsRecordedBeforeTheFirstOpenCacheAreKept() throws Exception {
        String mine = base + "mine.mp3";
        String saved = base + "saved.mp3";
        AudioCacheMap file = new AudioCacheMap(null);
        file.setPosition(saved, 2);
        file.write(app, "x.cache");
        // This item exists only in the service's map, before any map file is opened.
        service.setPosition(mine, 3);

        service.openCache("x.cache");
        // openCache keeps the in-memory item at once, before the file's map is loaded.
        assertEquals(3, service.getItem(mine).position);
        host.runStartedServices();
        assertEquals("x.cache", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(3, service.getItem(mine).position);
        // After the load, items from both sources are present: the saved position 2 from the file
        // and 3 from memory.
        assertEquals(2, service.getItem(saved).position);
    }

    @Test
    public void refusedOrCancelledDownloadLeavesNoFile() throws Exception {
        // The server answers text/html, which the service tells the downloader to refuse.
        String page = base + "page.html";
        service.download(page);
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).status);
        // The error text in EXTRA_FILE names the refused content type and the URL.
        assertEquals("Unacceptable content type text/html for " + page, last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
        assertFalse(new File(service.getPath(page)).exists());

        // A cancel that reaches the downloader before it runs stops the download.
        String url = base + "cancelled.mp3";
        service.download(url);
        // The cancel is issued before runStartedServices, so it is already there when the
        // downloader's job comes up.
        service.cancelDownload(url);
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        // The server saw no request for the path, so the download was stopped before any HTTP
        // request.
        assertFalse(requests.contains("/cancelled.mp3"));
    }

    @Test
    public void mergeCacheTakesTheOtherFilesItemsAndDeletesLosingFiles() throws Exception {
        String shared = base + "shared.mp3";
        String theirs = base + "theirs.mp3";
        String mine = base + "mine.mp3";
        service.openCache("a.cache");
        host.runStartedServices();
        // The current map holds shared downloaded with its file; the other file has it at another path.
        File losing = cachedFile(service.cacheMap, shared, "shared.mp3");
        // Held only in the current map; it must survive the merge.
        service.setPosition(mine, 3);
        // A path inside the download directory but different from the losing file, so the two
        // outcomes can be told apart.
        String winningPath = new AudioCacheMap(null).getDirectory() + "/other/shared.mp3";
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(shared, winningPath);
        other.setDownloaded(shared, true);
        other.setPath(theirs, "/elsewhere/theirs.mp3");
        other.setDownloaded(theirs, true);
        // Written to the app's private files, where mergeCache looks the name up; otherFile keeps
        // that location for checking its removal.
        other.write(app, "other.cache");
        File otherFile = app.getFileStreamPath("other.cache");
        broadcasts.clear();

        service.mergeCache("other.cache");
        host.runStartedServices();
        // Both the merged file's removal and the losing download's delete happen off the test
        // thread.
        waitFor(() -> !otherFile.exists() && actions().contains(BROADCAST_DELETED));
        assertEquals("other.cache", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        // The item of the map merged into wins the tie: its path stays, the loser's file goes.
        assertEquals(winningPath, service.getPath(shared));
        assertFalse(losing.exists());
        Intent deleted = last(BROADCAST_DELETED);
        assertEquals(shared, deleted.getStringExtra(EXTRA_FROM_URI));
        // BROADCAST_DELETED names both the URL and the path of the file that was removed.
        assertEquals(losing.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
        assertTrue(service.isDownloaded(theirs));
        assertEquals(3, service.getItem(mine).position);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        String url = base + "updater.mp3";
        service.openCache("a.cache");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Sent straight to onStartCommand with start id 1, so the download job is tagged with
        // a.cache while that map is still open.
        host.cacheService.withIntent(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT, play)).startCommand(0, 1);
        // The download is tagged with a.cache, which stops being current before it runs.
        service.openCache("b.cache");
        host.runStartedServices();

        // The current map, now b.cache, never got the item; only the saved a.cache file records
        // it.
        assertFalse(service.contains(url));
        AudioCacheMap saved = AudioCacheMap.read(app, "a.cache");
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(saved.getPath(url)).toPath())));
        assertEquals(url, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The autoplay intent is sent once, after the download.
        long plays = shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count();
        assertEquals(1, plays);
    }

    @Test
    public void saveIfChangedSavesOnlyAfterAStatusChange() throws Exception {
        service.openCache("s.cache");
        host.runStartedServices();
        Intent save = new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class).putExtra(EXTRA_ONLY_IF_CHANGED, true);

        // Nothing has changed since the load, so the service starts no saver.
        host.cacheService.withIntent(save).startCommand(0, 1);
        assertNull("no saver started", shadowOf(app).peekNextStartedService());

        // A status change marks the map changed, so the next save request starts a saver.
        service.setStatus(base + "changed.mp3", CacheItem.CacheState.ERROR);
        host.cacheService.withIntent(save).startCommand(0, 2);
        host.runStartedServices();
        assertEquals("s.cache", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheMap.read(app, "s.cache").getStatus(base + "changed.mp3"));

        // Saved, so unchanged again.
        host.cacheService.withIntent(save).startCommand(0, 3);
        assertNull("no saver started", shadowOf(app).peekNextStartedService());
    }

    /** A new host and service, as after a restart, with a receiver for the service's broadcasts. */
    private void startHost() {
        host = new Host();
        service = host.cacheService.get();
        broadcasts.clear();
        IntentFilter filter = new IntentFilter();
        // Each broadcast that any test checks; recordBroadcasts also adds the default category to
        // the filter.
        for (String action : List.of(BROADCAST_LOADED, BROADCAST_CANCELLED, BROADCAST_SAVED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ERROR))
            filter.addAction(action);
        Host.recordBroadcasts(filter, broadcasts);
    }

    /** Writes a file in the download folder and records it in the map as downloaded for the URL. */
    private static File cachedFile(AudioCacheMap map, String url, String name) throws Exception {
        File file = new File(map.getDirectory(), name);
        // The download directory may not exist yet, since no download has run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
        return file;
    }

    /** For work on a real background thread (FileDeleteTask): short sleeps, idling the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries of 10 ms, about 10 seconds. Idling the main looper each time delivers
        // local broadcasts that the background work has posted.
        for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idleMain();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Intent last(String action) {
        // Scans from the end, so the latest matching broadcast is returned. If there is none, the
        // error lists every action received.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        throw new AssertionError("no broadcast " + action + " in " + actions());
    }

    private List<String> actions() {
        return Host.actions(broadcasts);
    }
}
