package net.mivorio.dev260045.app804495;

/**
 * The tags of an audio file, as a track-info lookup read them. A missing tag is "".
 */
class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
