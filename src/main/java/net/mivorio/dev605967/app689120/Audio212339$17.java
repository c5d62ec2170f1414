package net.mivorio.dev605967.app689120;

final class Audio212339$17 implements TrackInfoListener {
    final Audio212339 audio;
    final AudioItem item;

    Audio212339$17(final Audio212339 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetDefaultAlbumArt();
        audio.infoTitle = this.item.title;
        // With no track info, artist, album and genre become empty strings rather than null.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment is always cleared; title and description always come from the item.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.displayTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateAudioInfo();
        audio.showDialog(2);
    }
}
