package net.mivorio.dev605967.app689120;

final class Audio212262$17 implements TrackInfoListener {
  final Audio212262 this$0;
  final AudioItem item;

  Audio212262$17(Audio212262 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog (3) is removed before the info dialog (2) is filled and shown.
    this.this$0.removeDialog(3);
    this.this$0.resetDefaultAlbumArt();
    this.this$0.infoTitle = this.item.title;
    // A null trackInfo leaves artist, album and genre empty, never null. The comment is always
    // cleared.
    if (trackInfo != null) {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    this.this$0.displayTrackInfo();
    // The flag is set before showDialog(2), so the dialog sees it.
    this.this$0.showingTrackInfo = true;
    this.this$0.updateAudioInfo();
    this.this$0.showDialog(2);
  }
}
