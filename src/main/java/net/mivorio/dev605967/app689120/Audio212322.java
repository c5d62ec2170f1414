/*
 * Plugs Audio212322_PlaylistManager into the Audio212262 screen. The load intent, manager class,
 * action prefix and current playlist all go to that manager's static members. The four factory
 * methods give the base class callback objects. Each is bound to this activity and, except the
 * error one, to the AudioItem it was made for. Track data goes on to onTrackInfoFetched. A
 * metadata result or the no-info runnable fills the activity's info fields and shows dialog 2. The
 * error runnable shows a toast. All three finishing paths remove dialog 3 first.
 */
package net.mivorio.dev605967.app689120;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen driving Audio212322_PlaylistManager and its own track-info callbacks.
 */
public class Audio212322 extends Audio212262 {

    @Override
    Intent createLoadIntent(String filename) {
        // This manager's factory is named buildLoadIntent. The filename passes through unchanged,
        // with this activity as context.
        return Audio212322_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio212322_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audio212322_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // A static call on the manager, so the playlist is not held in a field of this activity.
        return Audio212322_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio212322_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallbacks.TrackCallback createTrackCallback(AudioItem item) {
        // A new callback on each call, bound to the given item, so a result comes back tied to the
        // track it was requested for.
        return new LocationCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new ErrorRunnable(this);
    }

    /**
     * Keeps the message of statuses -3 and -1 in trackInfoError. Any other code, for example 0, is
     * ignored.
     */
    static final class LocationCallback implements TrackCallbacks.TrackCallback {
        final AudioItem item;
        final Audio212322 activity;

        LocationCallback(final Audio212322 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStatus(final String message, final int code) {
            if (code == -3 || code == -1) {
                // A later -3 or -1 overwrites an earlier message, and nothing in this class clears
                // it.
                this.activity.trackInfoError = message;
            }
        }

        @Override
        public final void onTrackData(final TrackData trackData) {
            // Passes the data on with this callback's own item, not one looked up when the data
            // arrives.
            this.activity.onTrackInfoFetched(this.item, trackData);
        }
    }

    static final class InfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audio212322 activity;

        InfoListener(final Audio212322 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo metadata) {
            this.activity.removeDialog(3);
            this.activity.resetDefaultAlbumArt();
            // The title comes from the playlist item, even when metadata is present.
            this.activity.infoTitle = this.item.title;
            if (metadata != null) {
                this.activity.infoArtist = metadata.artist;
                this.activity.infoAlbum = metadata.album;
                this.activity.infoGenre = metadata.genre;
            }
            else {
                // The chained assignment sets genre, album and artist to the empty string when no
                // metadata arrived.
                this.activity.infoGenre = this.activity.infoAlbum = this.activity.infoArtist = "";
            }
            // The comment is cleared in both branches, and the description also comes from the
            // item.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.displayTrackInfo();
            // showingTrackInfo turns true only after displayTrackInfo has run, and before
            // updateAudioInfo.
            this.activity.showingTrackInfo = true;
            this.activity.updateAudioInfo();
            // Dialog 2 is shown only after the fields are filled and displayed.
            this.activity.showDialog(2);
        }
    }

    static final class NoInfoRunnable implements Runnable {
        final AudioItem item;
        final Audio212322 activity;

        NoInfoRunnable(final Audio212322 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as a null metadata load, except that updateAudioInfo runs first, before the
            // fields change and before showingTrackInfo is set.
            this.activity.removeDialog(3);
            this.activity.resetDefaultAlbumArt();
            this.activity.updateAudioInfo();
            this.activity.infoTitle = this.item.title;
            this.activity.infoGenre = this.activity.infoAlbum = this.activity.infoArtist = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.displayTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class ErrorRunnable implements Runnable {
        final Audio212322 activity;

        ErrorRunnable(final Audio212322 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Leaves the info fields and showingTrackInfo as they were. Only the dialog and a long
            // toast change.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
