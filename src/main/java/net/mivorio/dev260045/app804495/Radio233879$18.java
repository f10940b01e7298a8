package net.mivorio.dev260045.app804495;

import android.widget.Toast;

final class Radio233879$18
        implements Runnable
{

    final Radio233879 this$0;

    Radio233879$18(Radio233879 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
