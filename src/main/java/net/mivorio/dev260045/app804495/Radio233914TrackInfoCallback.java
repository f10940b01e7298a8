/*
 * Fills the Radio233914 track-info fields from a TrackInfo lookup and opens dialog 2 in place of
 * dialog 3.
 */
package net.mivorio.dev260045.app804495;

final class Radio233914TrackInfoCallback implements TrackInfoCallback {
    final Radio233914 radio;
    final AudioItem item;

    Radio233914TrackInfoCallback(Radio233914 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, while title and description always
        // come from the item.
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
        radio.trackInfoDescription = this.item.description;
        // Views and dialog are refreshed only after every field is set, so both read this item's
        // values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
