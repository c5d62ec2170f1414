package net.mivorio.dev605967.app689120;

/**
 * One track of a playlist. The file is the track's URL; an empty file means the track has none.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
