package net.mivorio.dev260045.app804495;

/**
 * What a track-info lookup found. For a live stream: the station's status from its SHOUTCAST v1
 * page /7.html (online status, listeners, bitrate and the song playing). For a web or asset file:
 * its tags (the fields of TrackInfo). empty() is one shared instance that stands for "no info";
 * callers compare it by identity.
 */
class TrackInfo2 extends TrackInfo {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Listeners connected now. */
    public final int currentListeners;
    /** 1 when the station is online (its source is connected), else 0. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackInfo2() {
        this(0, 0, 0, 0, 0, 0, "");
    }

    /** The values in the order of the seven fields of /7.html. */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song the station plays, "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** MediaMetadataRetriever reads no comment tag, so this is "": callers show the item's description. */
    String getComments() {
        return "";
    }
}
