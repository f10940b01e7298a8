/*
 * Reads the tags of an asset through a MediaMetadataRetriever on the background thread and passes
 * the retriever to the inherited readTags. It returns null when the retriever rejects the data.
 * Either constructor feeds the result's receiver to TrackInfoTask.
 */
package net.mivorio.dev260045.app804495;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file: execute(descriptor); the descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    AssetInfoTask(TrackInfoCallback callback) {
        // The callback's onTrackInfo is adapted, by method reference, into the receiver the
        // superclass takes.
        super(callback::onTrackInfo);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick this asset's slice out of the descriptor's file,
            // which may hold other data too.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, so a caller must
            // not reuse the descriptor afterwards.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
