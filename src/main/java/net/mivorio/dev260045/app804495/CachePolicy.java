package net.mivorio.dev260045.app804495;

import android.os.Environment;

/**
 * When the cache may be used.
 */
public final class CachePolicy {
    /** The external storage that holds the downloads is mounted, so cached files can be kept and written. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Items left QUEUED are downloaded again when the cache can take them. */
    public static boolean autoDownload() {
        return isCacheAvailable();
    }
}
