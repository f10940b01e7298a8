/*
 * Handles a failed track info lookup: removes dialog 3 from radio and shows a long toast.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio234053ErrorRunnable implements Runnable {
	final Radio234053 radio;

	Radio234053ErrorRunnable(Radio234053 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
