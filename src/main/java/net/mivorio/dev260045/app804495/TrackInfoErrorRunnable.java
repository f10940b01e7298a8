/*
 * Removes dialog 3 from radio and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

/**
    Handle track info fetch error

 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio233864 radio;

	TrackInfoErrorRunnable(Radio233864 radio) {
		this.radio = radio;
	}

    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
