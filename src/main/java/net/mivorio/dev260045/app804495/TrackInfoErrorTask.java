/*
 * Runnable that closes dialog 3 on the given radio screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio233857 radio;

    TrackInfoErrorTask(Radio233857 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // 3: "getting track info" dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
