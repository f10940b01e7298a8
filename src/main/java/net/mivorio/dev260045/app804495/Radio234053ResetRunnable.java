/*
 * Fills a Radio234053 screen's track-info dialog with only the item's title and description,
 * emptying the other fields.
 */
package net.mivorio.dev260045.app804495;

final class Radio234053ResetRunnable implements Runnable {
	final Radio234053 radio;
	final AudioItem item;

	Radio234053ResetRunnable(Radio234053 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissProgress();
		// Here the views are reset before updateTrackInfoViews. The null-result callback does this
		// the other way round.
		radio.resetTrackInfoViews();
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
