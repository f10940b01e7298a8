/*
 * Reports a failed track info lookup for owner by removing dialog 3 and then showing the long
 * unable-to-get-track-info toast.
 */
package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio234046ErrorRunnable
    implements Runnable
{

    Radio234046ErrorRunnable(Radio234046 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the failure is reported.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio234046 owner;
}
