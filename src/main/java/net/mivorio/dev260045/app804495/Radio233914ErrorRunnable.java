package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio233914ErrorRunnable implements Runnable {
    final Radio233914 radio;

    Radio233914ErrorRunnable(Radio233914 radio233914) {
        this.radio = radio233914;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
