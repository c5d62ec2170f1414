package net.mivorio.dev605967.app689120;

final class Audio212268$17 implements TrackInfoListener {
    final AudioItem val$item;
    final Audio212268 this$0;
    
    Audio212268$17(final Audio212268 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        // Dialog 3 is closed before dialog 2 opens below. With null metadata, artist, album and
        // genre become empty strings instead of keeping the previous track's values.
        this.this$0.removeDialog(3);
        this.this$0.resetDefaultAlbumArt();
        this.this$0.infoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.infoArtist = metadata.artist;
            this.this$0.infoAlbum = metadata.album;
            this.this$0.infoGenre = metadata.genre;
        }
        else {
            this.this$0.infoGenre = (this.this$0.infoAlbum = (this.this$0.infoArtist = ""));
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.displayTrackInfo();
        // showingTrackInfo turns true only after displayTrackInfo has run, and before
        // updateAudioInfo.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateAudioInfo();
        this.this$0.showDialog(2);
    }
}
