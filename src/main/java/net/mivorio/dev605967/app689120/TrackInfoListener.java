package net.mivorio.dev605967.app689120;

interface TrackInfoListener {
    /** The tags read from a track, or null. */
    void onTrackInfo(TrackInfo trackInfo);
}
