package net.mivorio.dev605967.app689120;

/**
 * The cache entry for one URL. AudioCacheMap hands out copies, so changing an item taken from
 * getItem does not change the map.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Where the file is or will be stored. Empty when none is set. */
    public String path;
    public boolean downloaded;
    public CacheState status;
    public int position;

    CacheItem(String path, boolean downloaded, CacheState status, int position) {
        this.path = path;
        this.downloaded = downloaded;
        this.status = status;
        this.position = position;
    }

    /**
     * A fresh item with no path, not downloaded, READY and at position 0.
     */
    static CacheItem empty() {
        return new CacheItem("", false, CacheState.READY, 0);
    }

    CacheItem copy() {
        return new CacheItem(path, downloaded, status, position);
    }
}
