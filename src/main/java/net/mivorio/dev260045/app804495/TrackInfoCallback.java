package net.mivorio.dev260045.app804495;

/**
 * Gets the tags a file's lookup (HttpInfoTask, AssetInfoTask) read, or null when the file could not
 * be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
