package net.mivorio.dev605967.app689120;

/**
 * Holds the listener types for cache events.
 */
public interface CacheEventListener {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
