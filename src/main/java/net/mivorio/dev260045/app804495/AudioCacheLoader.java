/*
 * Loads a serialized cache index off the main thread. onHandleIntent reads the file through read
 * and hands the map to AudioCacheService.registerCacheMap under its file name. It then reports the
 * outcome as a local broadcast whose action ends in the result word. AudioCacheUpdater also calls
 * read directly.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app-private cache index file named by FILENAME, registers the map it holds under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the start extras (FILENAME and
 * MERGE_AND_DELETE) echoed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads an index file written by AudioCacheSaver.write. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A missing file throws FileNotFoundException here, which onHandleIntent turns into
        // FILE_NOT_FOUND.
        FileInputStream fileIn = context.openFileInput(fileName);
        ObjectInputStream in;
        try {
            in = new ObjectInputStream(fileIn);
        } catch (IOException e) {
            fileIn.close();
            throw e;
        }
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            // A stored object that is not a Map fails the cast, and is reported as an IOException
            // so the caller sends ERROR.
            cacheMap.items.putAll((Map<String, CacheItem>) in.readObject());
            return cacheMap;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            // Closing the object stream also closes fileIn.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent local = new Intent("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Every start extra is copied, so receivers get FILENAME and MERGE_AND_DELETE back
        // unchanged.
        local.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
