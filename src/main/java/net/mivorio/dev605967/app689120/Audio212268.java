package net.mivorio.dev605967.app689120;

import android.content.Intent;

/**
 * The audio screen driving Audio212268_PlaylistManager and its own track-info callbacks.
 */
public class Audio212268 extends Audio212262 {

    @Override
    Intent createLoadIntent(String filename) {
        return Audio212268_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio212268_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audio212268_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio212268_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio212268_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallbacks.TrackCallback createTrackCallback(AudioItem item) {
        return new Audio212268$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio212268$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio212268$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio212268$19(this);
    }
}
