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

    /**
     * The services hand over the source playlist, not the expanded one.
     */
    static void onPlaylistExpanded(Playlist source) {
        playlist = source;
    }
}
