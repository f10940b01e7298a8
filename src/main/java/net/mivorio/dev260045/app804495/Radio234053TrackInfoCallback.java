package net.mivorio.dev260045.app804495;

/**
 * Hands a file's tag lookup result to a Radio234053 screen. It removes dialog 3, dismisses
 * progress and copies the item's title and description plus any found tags into the screen's
 * fields. It then updates the views and shows dialog 2.
 */
final class Radio234053TrackInfoCallback implements TrackInfoCallback {
    final Radio234053 radio;
    final AudioItem item;

    Radio234053TrackInfoCallback(Radio234053 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissProgress();
        radio.trackInfoTitle = item.title;
        // Null means the file could not be read; each tag then becomes "".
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // This reset comes after updateTrackInfoViews, just before the dialog opens.
        radio.resetTrackInfoViews();
        radio.showDialog(2);
    }
}
