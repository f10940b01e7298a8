/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description with the other
 * track fields cleared.
 */
package net.mivorio.dev260045.app804495;

final class Radio233886$ShowTrackInfo implements Runnable {
	final Radio233886 radio;
	final AudioItem item;

	Radio233886$ShowTrackInfo(Radio233886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();
		radio.prepareTrackInfoDialog();
		// Fields are set after the dialog is prepared and before refreshTrackInfo.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
