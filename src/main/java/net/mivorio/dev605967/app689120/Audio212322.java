package net.mivorio.dev605967.app689120;

import android.content.Intent;

/**
 * The audio screen driving Audio212322_PlaylistManager and its own track-info callbacks.
 */
public class Audio212322 extends Audio212262 {

    @Override
    Intent createLoadIntent(String filename) {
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
        return Audio212322_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio212322_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallbacks.TrackCallback createTrackCallback(AudioItem item) {
        return new Audio212322$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio212322$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio212322$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio212322$19(this);
    }
}
