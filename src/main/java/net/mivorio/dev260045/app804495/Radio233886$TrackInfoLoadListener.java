/*
 * Handles a finished track-info lookup: closes dialog 3, cancels the task, fills the radio's track
 * fields and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

final class Radio233886$TrackInfoLoadListener implements TrackInfoCallback {
	final Radio233886 radio;
	final AudioItem item;

	Radio233886$TrackInfoLoadListener(Radio233886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while the title and description still
		// come from the item.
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
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
