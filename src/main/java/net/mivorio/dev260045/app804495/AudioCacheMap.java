package net.mivorio.dev260045.app804495;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: a CacheItem for every tracked key (an item's uri). Setters track a key on first
 * use; each status change is told to the statusListener.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    CacheStatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** The item of a key, or an empty one for a key that is not tracked. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean isInCache(String key) {
        return getItem(key).downloaded;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = track(key);
        if (item.state != status) {
            item.state = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public void setPath(String key, String path) {
        track(key).fileName = path;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /** The app's own folder on external storage, which it may write without a permission from API 19 on. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/net.mivorio.dev260045.app804495/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** A path in the directory named after the key's file, kept apart from same-named files of other keys. */
    public String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** Takes in the other map's items; they win over this map's items for the same key. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }
}
