package net.mivorio.dev260045.app804495;

final class Radio233879$15
        implements ShoutcastInfoTask.DialogListener
{

    final Radio233879 this$0;
    final AudioItem val$item;

    Radio233879$15(Radio233879 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only responses with code -3 or -1 replace lastHtml; any other code keeps the previous
        // value.
        if(i == -3 || i == -1)
            this$0.lastHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // Forwards the track info together with the item captured at construction.
        this$0.showTrackInfo(val$item, trackinfo2);
    }
}
