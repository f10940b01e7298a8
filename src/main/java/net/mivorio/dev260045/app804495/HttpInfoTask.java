package net.mivorio.dev260045.app804495;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a web file: execute(url).
 */
final class HttpInfoTask extends TrackInfoTask<String> {

    HttpInfoTask(Listener listener) {
        super(listener);
    }

    HttpInfoTask(TrackInfoCallback callback) {
        super(callback::onTrackInfo);
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the form with headers takes an http url.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
