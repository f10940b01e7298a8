package net.mivorio.dev260045.app804495;

/**
 * Listener for a Shoutcast info lookup on one AudioItem. A result goes to owner through
 * showTrackInfo.
 */
final class Radio234046DialogListener
    implements ShoutcastInfoTask.DialogListener
{

    Radio234046DialogListener(Radio234046 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            default:
                return;

            // Only codes -3 and -1 keep the failure text in owner.lastBadHtml. Every other code is
            // ignored.
            case -3: 
            case -1: 
                owner.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    final AudioItem item;
    final Radio234046 owner;
}
