package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio233907ErrorRunnable implements Runnable {
	final Radio233907 radio;

	Radio233907ErrorRunnable(Radio233907 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

}
