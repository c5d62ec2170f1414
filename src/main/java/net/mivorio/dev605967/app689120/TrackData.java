package net.mivorio.dev605967.app689120;

/**
 * Where a track's audio is: the cached file's path, else its URL.
 */
final class TrackData {
    final String location;

    TrackData(String location) {
        this.location = location;
    }
}
