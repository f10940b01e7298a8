/*
 * Fills radio's track info fields from a lookup result and the item, then shows dialog 2. A null
 * result leaves artist, album and year empty; title and description always come from the item, and
 * the Shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app804495;

/**
    Handle callback from track info lookup

 */
final class TrackInfoListener implements TrackInfoCallback {
    final Radio233864 radio;
	final AudioItem item;

	TrackInfoListener(Radio233864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();
		radio.trackInfoTitle = item.title;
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
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

    }
}
