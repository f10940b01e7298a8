package net.mivorio.dev260045.app804495;

/**
 * Told of each change of a cache item's status.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
