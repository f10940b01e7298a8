/*
 * Fills a Radio233914 screen's track-info dialog for an item with no lookup result. Only the
 * item's title and description are set, and the other fields are emptied.
 */
package net.mivorio.dev260045.app804495;

final class Radio233914ResetRunnable implements Runnable {
    final Radio233914 radio;
    final AudioItem item;

    Radio233914ResetRunnable(Radio233914 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        // This runs before the fields are set; the views are refreshed and dialog 2 shown only
        // afterwards.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
