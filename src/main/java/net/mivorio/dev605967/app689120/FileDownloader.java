package net.mivorio.dev605967.app689120;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one download at a time, and reports through
 * local broadcasts. CANCEL stops the downloads of its URL that were requested at or before its
 * TIMESTAMP, whether still queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "net.mivorio.dev605967.app689120.FileDownloader.action.CANCEL";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev605967.app689120.extra.TIMESTAMP";
    private static final String BROADCAST_PREFIX = "net.mivorio.dev605967.app689120.FileDownloader.broadcast.";

    /** Least time between two PROGRESS broadcasts, to spare the notification. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * URL -> TIMESTAMP of its latest cancel. Static, so a cancel reaches the download whichever
     * instance runs it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here on the main thread, because in onHandleIntent it would wait behind
        // the running download. The queued CANCEL intent itself is then ignored by onHandleIntent.
        // No stopSelf: that would drop the other queued downloads.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is cancelled by a cancel of its URL with the same or a later timestamp.
     */
    private static boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(from, timestamp)) {
            send(newBroadcast("CANCELLED", intent));
            return;
        }
        send(newBroadcast("DOWNLOADING", intent));

        File file = new File(to);
        boolean writing = false;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type without parameters, e.g. "text/html" from "text/html; charset=UTF-8"
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.mivorio.dev605967.app689120.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (mimeType.equalsIgnoreCase(refused.trim())) {
                        sendError(intent, "Unacceptable content type " + mimeType + " for " + from);
                        return;
                    }
                }
            }
            // -1 when the server does not say
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if ((progressBytes == count) || (now - lastProgress >= PROGRESS_INTERVAL)) {
                        lastProgress = now;
                        Intent progress = newBroadcast("PROGRESS", intent);
                        progress.putExtra("net.mivorio.dev605967.app689120.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("net.mivorio.dev605967.app689120.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            }
        } catch (IOException e) {
            if (writing)
                file.delete();
            sendError(intent, e.toString());
            return;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (cancelled) {
            file.delete();
            send(newBroadcast("CANCELLED", intent));
            return;
        }
        Intent downloaded = newBroadcast("DOWNLOADED", intent);
        downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent playIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (playIntent != null)
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playIntent);
        send(downloaded);
    }

    /**
     * A broadcast named by its last part, carrying the request's URL, path and cache filename.
     */
    private static Intent newBroadcast(String name, Intent request) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return broadcastIntent;
    }

    private void sendError(Intent request, String errorMessage) {
        Intent error = newBroadcast("ERROR", request);
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        send(error);
    }

    private void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
