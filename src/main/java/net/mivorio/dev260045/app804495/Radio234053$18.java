package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio234053$18 implements Runnable {
	final Radio234053 this$0;

	Radio234053$18(Radio234053 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
