/*
 * Plugs Audio212339_PlaylistManager into the Audio212262 screen. The load intent, manager class,
 * action prefix and current playlist all go to that manager's static members. The four factory
 * methods give the base class callback objects. Each holds this activity and, except the error
 * one, the AudioItem it was made for. A metadata result or the no-info runnable fills infoTitle
 * through infoDescription and shows dialog 2. The error runnable shows a toast. All three
 * finishing paths remove dialog 3 first.
 */
package net.mivorio.dev605967.app689120;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen driving Audio212339_PlaylistManager and its own track-info callbacks.
 */
public class Audio212339 extends Audio212262 {

    @Override
    Intent createLoadIntent(String filename) {
        // The filename passes through unchanged, and this activity serves as the intent's context.
        return Audio212339_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio212339_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audio212339_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // A static call on the manager, so the playlist is not held in a field of this activity.
        return Audio212339_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio212339_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallbacks.TrackCallback createTrackCallback(AudioItem item) {
        // A new callback on each call, bound to the given item.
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

    static final class LocationCallback implements TrackCallbacks.TrackCallback {
        final Audio212339 audio;
        final AudioItem item;

        LocationCallback(final Audio212339 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onStatus(final String text, final int code) {
            // only codes -3 and -1 keep the reported text
            if (code != -3 && code != -1) {
                return;
            }
            // An earlier message stays until a later -3 or -1 replaces it. Nothing in this class
            // clears it.
            audio.trackInfoError = text;
        }

        @Override
        public void onTrackData(final TrackData trackData) {
            // The track data is handed back to the activity together with the item this listener was
            // created for.
            audio.onTrackInfoFetched(item, trackData);
        }
    }

    static final class InfoListener implements TrackInfoListener {
        final Audio212339 audio;
        final AudioItem item;

        InfoListener(final Audio212339 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            audio.removeDialog(3);
            audio.resetDefaultAlbumArt();
            // The title comes from the playlist item, even when info is present.
            audio.infoTitle = this.item.title;
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            } else {
                // Without info, artist, album and genre are set to empty strings rather than left
                // from the previous track.
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.displayTrackInfo();
            // The flag is set after displayTrackInfo and before updateAudioInfo, so
            // updateAudioInfo sees it true.
            audio.showingTrackInfo = true;
            audio.updateAudioInfo();
            audio.showDialog(2);
        }
    }

    static final class NoInfoRunnable implements Runnable {
        final Audio212339 audio;
        final AudioItem item;

        NoInfoRunnable(final Audio212339 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            audio.removeDialog(3);
            audio.resetDefaultAlbumArt();
            // Runs before the fields change, so it sees the previous track's values and the
            // previous showingTrackInfo.
            audio.updateAudioInfo();
            audio.infoTitle = this.item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.displayTrackInfo();
            audio.showingTrackInfo = true;
            // Dialog 2 is shown last, after the empty info has been displayed.
            audio.showDialog(2);
        }
    }

    static final class ErrorRunnable implements Runnable {
        final Audio212339 audio;

        ErrorRunnable(final Audio212339 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            audio.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
