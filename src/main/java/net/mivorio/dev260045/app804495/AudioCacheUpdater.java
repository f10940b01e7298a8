package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (one that
 * is not AudioCacheService's current file), saves that file and broadcasts SAVED or ERROR with the
 * start extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) passed on. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.KEY");
        String result = "SAVED";
        try {
            // The file's map, if the service still holds it, else the file as saved.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
                cacheMap = AudioCacheLoader.read(this, fileName);
            cacheMap.setPath(key, intent.getStringExtra("net.mivorio.dev260045.app804495.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent local = new Intent("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
