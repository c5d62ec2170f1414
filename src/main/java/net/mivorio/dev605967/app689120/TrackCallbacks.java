package net.mivorio.dev605967.app689120;

/**
 * Callbacks of the track-info look-up.
 */
final class TrackCallbacks {
    interface TrackCallback {
        /** A status of the look-up; negative codes are errors. */
        void onStatus(String message, int code);

        /** The track's audio location, or null when there is none. */
        void onTrackData(TrackData trackData);
    }
}
