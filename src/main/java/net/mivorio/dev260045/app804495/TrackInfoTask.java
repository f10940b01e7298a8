package net.mivorio.dev260045.app804495;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: reads in the background and hands its TrackInfo2 to its Listener
 * on the main thread. A cancelled lookup (cancel(true)) hands over nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {

    /** Gets a lookup's result: a station's status, or a file's tags (null when it could not be read). */
    interface Listener {
        void onTrackInfoReceived(TrackInfo2 trackInfo);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        listener.onTrackInfoReceived(trackInfo);
    }

    /** The artist, album and year tags of the retriever's data source. */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        TrackInfo2 trackInfo = new TrackInfo2();
        trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return trackInfo;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
