package net.mivorio.dev260045.app804495;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that the track info could not be
 * retrieved.
 */
final class Radio233871ErrorRunnable implements Runnable {

	final Radio233871 radio;

	/**
	 * Instantiates a new error runnable.
	 * 
	 * @param radio
	 *            the radio
	 */
	Radio233871ErrorRunnable(Radio233871 radio) {
		this.radio = radio;
	}

	/**
	 * Update the screen when an error occurs.
	 */
	@Override
	public final void run() {

		// Leaves the trackInfo fields and showingTrackInfo untouched, so they keep their earlier
		// values.
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
