package net.mivorio.dev605967.app689120;

final class Audio212339$16 implements TrackCallbacks.TrackCallback {
    final Audio212339 audio;
    final AudioItem item;

    Audio212339$16(final Audio212339 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStatus(final String text, final int code) {
        // only codes -3 and -1 keep the reported text
        if (code != -3 && code != -1) {
            return;
        }
        audio.trackInfoError = text;
    }

    @Override
    public void onTrackData(final TrackData stream) {
        // Resolution is handed back to the activity together with the item this listener was
        // created for.
        audio.onTrackInfoFetched(item, stream);
    }
}
