package net.mivorio.dev260045.app804495;

/**
 * Shows the track info dialog with only the item's own title and
 * description.
 */
final class Radio233871ResetRunnable implements Runnable {

	final Radio233871 radio;

	final AudioItem item;

	/**
	 * Instantiates a new reset runnable.
	 * 
	 * @param radio
	 *            the radio
	 * @param item
	 *            the item
	 */
	Radio233871ResetRunnable(Radio233871 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Update the screen.
	 */
	@Override
	public final void run() {

		// Shows the dialog without looking up any track info, so only the item's title and
		// description are filled in.
		radio.removeDialog(3);
		Radio233871.progressDialogRemoved(radio);
		Radio233871.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		// Without track info these stay empty
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio233871.trackInfoUpdated(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);

	}

}
