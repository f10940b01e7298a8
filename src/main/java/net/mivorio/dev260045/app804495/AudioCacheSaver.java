/*
 * Serializes the cache map that AudioCacheService holds for FILENAME into that app-private file.
 * write stores a HashMap copy of the map's items, which AudioCacheLoader.read later casts back to
 * a Map. A local broadcast whose action ends in SAVED or ERROR then carries the file name back.
 * goForeground is shared with AudioCacheUpdater, so both index writers show the same notification.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the cache map registered under FILENAME to that app-private file and broadcasts SAVED or
 * ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map's items as the index file. */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        FileOutputStream file = context.openFileOutput(fileName, MODE_PRIVATE);
        ObjectOutputStream out;
        try {
            out = new ObjectOutputStream(file);
        } catch (IOException e) {
            // If the stream header cannot be written, the file is closed here, since no object
            // stream exists yet to close it.
            file.close();
            throw e;
        }
        try {
            // The items are copied into a plain HashMap and written as that object, instead of the
            // map object that holds them.
            out.writeObject(new HashMap<String, CacheItem>(cacheMap.items));
        } finally {
            // Closing the object stream flushes it and closes the underlying file.
            out.close();
        }
    }

    /** The foreground notification of the index services, on AudioCacheService's channel. */
    static void goForeground(Service service) {
        // The channel id "audio_cache" must match the channel AudioCacheService sets up, or the
        // notification has no channel on newer platforms.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes to the foreground once it is created, before onHandleIntent handles the
        // first intent.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent local = new Intent("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, unlike the loader, which echoes every start extra.
        local.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
