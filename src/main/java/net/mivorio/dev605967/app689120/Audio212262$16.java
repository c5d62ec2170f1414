package net.mivorio.dev605967.app689120;

final class Audio212262$16 implements TrackCallbacks.TrackCallback {
  final Audio212262 this$0;
  final AudioItem item;

  Audio212262$16(Audio212262 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 record the message as trackInfoError; other status codes are dropped.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.this$0.trackInfoError = message;
  }

  @Override
  public final void onTrackData(TrackData trackData) {
    this.this$0.onTrackInfoFetched(this.item, trackData);
  }
}
