/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * Shoutcast. Unlike TrackInfoListener, it prepares the dialog before filling the fields, after
 * removing dialog 3 and cancelling the track info task.
 */
package net.mivorio.dev260045.app804495;

/**
    Show the track info dialog using only the audio item's own details

 */
final class TrackRetryRunnable implements Runnable {
    final Radio233864 radio;
	final AudioItem item;

	TrackRetryRunnable(Radio233864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
