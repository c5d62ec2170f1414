package net.mivorio.dev605967.app689120;

final class Audio212268$18 implements Runnable {
    final AudioItem val$item;
    final Audio212268 this$0;
    
    Audio212268$18(final Audio212268 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same result as a null metadata load, except that updateAudioInfo runs first, before the
        // fields change and before showingTrackInfo is set.
        this.this$0.removeDialog(3);
        this.this$0.resetDefaultAlbumArt();
        this.this$0.updateAudioInfo();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoGenre = (this.this$0.infoAlbum = (this.this$0.infoArtist = ""));
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.displayTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
