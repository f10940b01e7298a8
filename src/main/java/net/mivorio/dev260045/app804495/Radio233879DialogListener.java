package net.mivorio.dev260045.app804495;

final class Radio233879DialogListener
        implements ShoutcastInfoTask.DialogListener
{

    final Radio233879 radio;
    final AudioItem item;

    Radio233879DialogListener(Radio233879 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only responses with code -3 or -1 replace lastBadHtml; any other code keeps the previous
        // value.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        // Forwards the track info together with the item captured at construction.
        radio.showTrackInfo(item, trackInfo);
    }
}
