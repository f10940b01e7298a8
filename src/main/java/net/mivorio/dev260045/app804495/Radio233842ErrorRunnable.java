/*
 * Runnable that removes dialog 3 from radio and shows the unable_to_get_track_info message as a
 * long toast.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio233842ErrorRunnable implements Runnable
{
	final Radio233842 radio;
	
	Radio233842ErrorRunnable(Radio233842 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
  		radio.removeDialog(3);
  		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
