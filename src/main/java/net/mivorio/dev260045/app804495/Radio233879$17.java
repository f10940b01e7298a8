package net.mivorio.dev260045.app804495;

final class Radio233879$17
        implements Runnable
{

    final Radio233879 this$0;
    final AudioItem val$item;

    Radio233879$17(Radio233879 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTask();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // Same fields as the no-track-info case in Radio233879$16, shown without any lookup
        // result.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
