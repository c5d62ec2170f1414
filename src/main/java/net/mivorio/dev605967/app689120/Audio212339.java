package net.mivorio.dev605967.app689120;

import android.content.Intent;

/**
 * The audio screen driving Audio212339_PlaylistManager and its own track-info callbacks.
 */
public class Audio212339 extends Audio212262 {

    @Override
    Intent createLoadIntent(String filename) {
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
        return Audio212339_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio212339_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackCallbacks.TrackCallback createTrackCallback(AudioItem item) {
        return new Audio212339$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio212339$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio212339$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio212339$19(this);
    }
}
