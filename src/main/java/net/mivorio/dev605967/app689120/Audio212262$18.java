package net.mivorio.dev605967.app689120;

final class Audio212262$18 implements Runnable {
  final Audio212262 this$0;
  final AudioItem item;

  Audio212262$18(Audio212262 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Shows the info dialog without looked-up data: only the title and description come from the
    // item, and every other field is emptied.
    this.this$0.removeDialog(3);
    this.this$0.resetDefaultAlbumArt();
    this.this$0.updateAudioInfo();
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    this.this$0.displayTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
