/*
 * Each setter or getter acts on one key's entry in the current index, while mergeCacheFile and
 * selectFile act on whole index files named by fileName.
 */
package net.mivorio.dev260045.app804495;

/**
 * The cache index operations that AudioCacheService offers to the screens.
 */
public interface AudioCacheApi {
    void setItemProgress(String key, int progress);

    void mergeCacheFile(String fileName);

    void selectFile(String fileName);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemDownloaded(String key, boolean downloaded);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String key);

    String getCachePath(String key);
}
