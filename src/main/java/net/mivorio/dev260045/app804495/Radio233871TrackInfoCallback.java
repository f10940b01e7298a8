package net.mivorio.dev260045.app804495;

/**
 * Fills the track info fields from the received track info and shows the
 * track info dialog.
 */
final class Radio233871TrackInfoCallback implements TrackInfoCallback {

	final Radio233871 radio;

	final AudioItem item;

	/**
	 * Instantiates a new track info callback.
	 * 
	 * @param radio
	 *            the radio
	 * @param item
	 *            the item
	 */
	Radio233871TrackInfoCallback(Radio233871 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Receives the track attributes in a TrackInfo object, or null if there
	 * are none.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Title and description always come from the item itself; only artist, album and year come
		// from trackInfo.
		radio.removeDialog(3);
		Radio233871.progressDialogRemoved(radio);
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// Without track info these stay empty
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		// The fields are filled before the dialog is prepared and shown, so it displays this
		// item's values.
		Radio233871.trackInfoUpdated(radio);
		radio.showingTrackInfo = true;
		Radio233871.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
