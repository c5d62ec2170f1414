package net.mivorio.dev605967.app689120;

/**
 * The playlist services hand each playlist they load or expand to the audio side of the app,
 * which keeps the last one.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
