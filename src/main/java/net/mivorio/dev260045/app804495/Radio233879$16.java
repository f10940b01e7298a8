package net.mivorio.dev260045.app804495;

final class Radio233879$16
        implements TrackInfoCallback
{

    final Radio233879 this$0;
    final AudioItem val$item;

    Radio233879$16(Radio233879 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTask();
        // Title and description always come from the item, whether or not track info was found.
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Without track info, artist, album and year are cleared so values from a previous
            // track are not shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here; this path has no Shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
