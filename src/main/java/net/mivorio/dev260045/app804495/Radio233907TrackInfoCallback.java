/*
 * Handles a finished track info lookup: clears dialog 3 and the task, sets title and description
 * from the item, and takes artist, album and year from the info, or blanks them when it is null.
 * It then shares the result, marks the info as showing and shows dialog 2, notifying the radio
 * only after the fields are set.
 */
package net.mivorio.dev260045.app804495;

final class Radio233907TrackInfoCallback implements TrackInfoCallback {

    final Radio233907 radio;
    final AudioItem item;

    Radio233907TrackInfoCallback(Radio233907 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.shareTrackInfoProvider();
        radio.showingTrackInfo = true;
        radio.notifyShowingTrackInfo();
        radio.showDialog(2);
    }

}
