/*
 * Fills the track info fields of a Radio233857 from a lookup result and then opens dialog 2. Title
 * and description come from the AudioItem; artist, album and year come from the TrackInfo.
 */
package net.mivorio.dev260045.app804495;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio233857 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio233857 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: "getting track info" dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        // A null result gives empty strings rather than keeping the values from a previous lookup.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.savePlaybackState();
        radio.showingTrackInfo = true;
        radio.showRefreshProgress();
        radio.showDialog(2);
    }
}
