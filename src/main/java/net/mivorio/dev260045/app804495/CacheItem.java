package net.mivorio.dev260045.app804495;

import java.io.Serializable;

/**
 * One entry of the cache index: the state of an item (keyed by its uri) and its downloaded file.
 */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True once the file at fileName holds the whole download. */
    public boolean downloaded;
    /** Full path of the downloaded file. */
    public String fileName = "";
    /** Saved playback progress. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
