package net.mivorio.dev605967.app689120;

final class Audio212339$18 implements Runnable {
    final Audio212339 audio;
    final AudioItem item;

    Audio212339$18(final Audio212339 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // This is the same sequence as the track-info listener, but it runs with no track info.
        // Every field except title and description is empty.
        audio.removeDialog(3);
        audio.resetDefaultAlbumArt();
        audio.updateAudioInfo();
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.displayTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
