/*
 * Removes dialog 3 from the given Radio233900 and shows a long toast saying track info could not
 * be obtained.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

		final class Radio233900ErrorRunnable implements Runnable
		{
			final Radio233900 radio;
			Radio233900ErrorRunnable(Radio233900 radio)
			{
				super();
				this.radio = radio;
			}

			@Override
			public final void run()
			{
				radio.removeDialog(3);
				Toast.makeText(radio, R.string.unable_to_get_track_info,
	                    Toast.LENGTH_LONG).show();
			}
		}
