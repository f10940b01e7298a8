/*
 * Clears dialog 3 and any running track info task, then fills the radio's track info from the
 * item's title and description alone, with every other field blank, shares it and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

final class Radio233907ResetRunnable implements Runnable {
	final Radio233907 radio;
	final AudioItem item;

	Radio233907ResetRunnable(Radio233907 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();
		radio.notifyShowingTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.shareTrackInfoProvider();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
