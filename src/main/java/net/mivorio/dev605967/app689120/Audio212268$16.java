package net.mivorio.dev605967.app689120;

/**
 * Track-info callback for one item. Only error codes -3 and -1 store the message; any other code
 * leaves trackInfoError unchanged.
 */
final class Audio212268$16 implements TrackCallbacks.TrackCallback {
    final AudioItem val$item;
    final Audio212268 this$0;
    
    Audio212268$16(final Audio212268 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.trackInfoError = s;
        }
    }
    
    @Override
    public final void onTrackData(final TrackData trackData) {
        this.this$0.onTrackInfoFetched(this.val$item, trackData);
    }
}
