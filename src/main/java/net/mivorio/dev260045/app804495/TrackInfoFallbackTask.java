/*
 * Runnable that opens the track info dialog using only the AudioItem's own title and description.
 * It blanks the artist, album, year and shoutcast fields, so nothing from an earlier lookup
 * remains.
 */
package net.mivorio.dev260045.app804495;

final class TrackInfoFallbackTask implements Runnable {
    final Radio233857 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio233857 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: "getting track info" dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.showRefreshProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.savePlaybackState();
        // The flag is set and playback state saved before showDialog(2), the same order
        // TrackInfoLoadedCallback uses.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
