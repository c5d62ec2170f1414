package net.mivorio.dev605967.app689120;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URL. It is read on the main thread and written by worker threads, so every
 * access to the items holds the map's lock. Listeners and callbacks are called outside the lock.
 *
 * Saved as one JSON object keyed by URL:
 * {"url": {"path": "...", "downloaded": true, "status": "DOWNLOADED", "position": 0}, ...}
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Called on the thread that changed the status. */
    public volatile CacheEventListener.StatusListener statusListener;
    /** Called on the main thread when merge has deleted a losing file. */
    public volatile FileDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The item for the URL, added as an empty item if missing. Hold the lock. */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Sets the state, and tells statusListener when it differs from the previous one.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.status != state;
            item.status = state;
        }
        CacheEventListener.StatusListener listener = statusListener;
        if (changed && (listener != null))
            listener.onStatusChanged(url, state);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    public synchronized void setPosition(String url, int position) {
        obtain(url).position = position;
    }

    /**
     * A copy of the item for the URL, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.downloaded;
    }

    /** The stored path, "" for an unknown URL. */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.path : "";
    }

    /** The state, READY for an unknown URL. */
    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.CacheState.READY;
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/net.mivorio.dev605967.app689120/files/audio";
    }

    /**
     * A path in getDirectory() named after the URL's last path segment, or after the URL's hash
     * when it has none.
     */
    public String buildPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
            name = "audio_" + Integer.toHexString(url.hashCode());
        return getDirectory() + "/" + name;
    }

    /**
     * Adds the other map's items that this one lacks. Where both hold a URL, a downloaded item
     * wins over one that is not, and this map's item wins a tie. A losing downloaded file is
     * deleted when it exists and its path differs from the winner's; deleteCallback gets the
     * result.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                theirs.put(entry.getKey(), entry.getValue().copy());
        }
        List<String[]> losers = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String url = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(url);
                CacheItem loser = their;
                if ((mine == null) || (their.downloaded && !mine.downloaded)) {
                    items.put(url, their);
                    loser = mine;
                }
                CacheItem winner = items.get(url);
                if ((loser != null) && loser.downloaded && (loser.path != null)
                        && !loser.path.equals(winner.path) && new File(loser.path).exists())
                    losers.add(new String[] { url, loser.path });
            }
        }
        for (final String[] loser : losers) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    FileDeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onFileDeleted(loser[0], loser[1], result);
                }
            }).execute(loser[1]);
        }
    }

    /**
     * Reads a map saved by write from the app's private file. A missing file throws
     * FileNotFoundException, and content that does not parse throws IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> urls = json.keys();
            while (urls.hasNext()) {
                String url = urls.next();
                JSONObject item = json.getJSONObject(url);
                map.items.put(url, new CacheItem(item.getString("path"), item.getBoolean("downloaded"),
                        CacheItem.CacheState.valueOf(item.getString("status")), item.getInt("position")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file, replacing it.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("path", item.path);
                    object.put("downloaded", item.downloaded);
                    object.put("status", item.status.name());
                    object.put("position", item.position);
                    json.put(entry.getKey(), object);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache file " + filename, e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
