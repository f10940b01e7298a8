/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio233886$TrackInfoFailure implements Runnable {
	final Radio233886 radio;

	Radio233886$TrackInfoFailure(Radio233886 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
