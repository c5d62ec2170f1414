/*
 * Holds a playlist's details and tracks, and the two ways one is produced. PlaylistLoader parses a
 * JSON file into a new Playlist, which createPlaylist returns, or writes the playlist it was
 * constructed with; another thread polls its reading, parsing and failed flags and can cancel
 * through cancelMode. PlaylistExpander takes track arrays through addTracks and then copies them
 * into a new Playlist in build, checking for a cancel before each track. Each object keeps its
 * state across calls, so each is meant for a single read or build.
 */
package net.mivorio.dev605967.app689120;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in the app's private
 * files; PlaylistExpander builds one from the track arrays of the resources.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String version;
    /**
     * Final and filled in place: the loader and the expander add tracks after creating the
     * Playlist.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist file, or writes the playlist it was built with. A cancel set from another
     * thread stops a read between its steps.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        /**
         * Volatile because another thread sets it while read runs; read polls it between chunks
         * and between tracks.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file that was read had been written. */
        public long timestamp;

        /**
         * The playlist that write serializes; it is null for a loader made with the no-argument
         * constructor.
         */
        private final Playlist source;
        /**
         * Set only when parsing reaches its end, so it stays null after a cancelled, missing or
         * unparsable read.
         */
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean parsing;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.source = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; content that cannot be parsed leaves
         * hasFailed() true.
         */
        public void read(Context context, String filename) throws IOException {
            // Cleared in the finally below, even when openFileInput throws FileNotFoundException.
            reading = true;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs after each read, so the chunk read when the cancel is seen
                // is dropped and the loop stops early.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString(StandardCharsets.UTF_8.name());
            } finally {
                reading = false;
            }
            // A cancelled read leaves failed false and playlist unset, so createPlaylist returns
            // null.
            if (isCancelled()) {
                return;
            }
            parsing = true;
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                // string() yields null for a missing key, but a missing tracks array or timestamp
                // throws and marks the read failed.
                result.id = string(json, "id");
                result.title = string(json, "title");
                result.description = string(json, "description");
                result.artwork = string(json, "artwork");
                result.author = string(json, "author");
                result.version = string(json, "version");
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel seen here only stops adding tracks; the parse still goes on to the
                // timestamp below.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(string(track, "file"), string(track, "title"),
                            string(track, "description"), string(track, "trackType")));
                }
                timestamp = json.getLong("timestamp");
                playlist = result;
            } catch (JSONException e) {
                // Any JSON error, from the top-level object down to a single track, lands here and
                // sets hasFailed().
                failed = true;
            } finally {
                parsing = false;
            }
        }

        /**
         * Writes the playlist this loader was built with, stamped with the time of writing.
         */
        public void write(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // This timestamp comes back through the timestamp field after a later read.
                json.put("timestamp", System.currentTimeMillis());
                // org.json's put drops the key when the value is null, so null fields are left out
                // and read back as null through string().
                json.put("id", source.id);
                json.put("title", source.title);
                json.put("description", source.description);
                json.put("artwork", source.artwork);
                json.put("author", source.author);
                json.put("version", source.version);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : source.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of this name instead of appending.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type for every write failure.
                throw new IOException(e);
            }
        }

        /**
         * Returns the playlist of the last read that parsed fully, or null.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isParsing() {
            return parsing;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist with the given id and title from the track arrays; cancel() may be called
     * from another thread while build() runs.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String version;

        private final String id;
        private final String title;
        /**
         * Filled by addTracks, which is meant to run before build, because build iterates this
         * list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files, with the same index of the other arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The other arrays must be at least as long as files: with three files and two titles,
            // the third pass throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.version = version;
                for (AudioItem item : items) {
                    // Checked before every track, and again after the loop, so a cancel that
                    // arrives after the last track still yields null.
                    if (cancelled) {
                        return null;
                    }
                    playlist.tracks.add(item);
                }
                return cancelled ? null : playlist;
            } finally {
                // Set in finally, so a cancelled or failed build also counts as done and
                // isPending() stays false afterwards.
                running = false;
                done = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True only before build has started and while no cancel has been requested.
         */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }
    }
}
