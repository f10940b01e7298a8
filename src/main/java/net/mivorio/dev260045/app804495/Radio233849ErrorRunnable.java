/*
 * Closes dialog 3 on the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio233849ErrorRunnable implements Runnable {
	final Radio233849 owner;

	Radio233849ErrorRunnable(Radio233849 pRadio) {
		owner = pRadio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
