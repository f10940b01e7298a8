package net.mivorio.dev260045.app804495;

final class Radio234053$16 implements TrackInfoCallback {
    final Radio234053 this$0;
    final AudioItem item;

    Radio234053$16(Radio234053 radio, AudioItem audioItem) {
        this.this$0 = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and progress dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.dismissProgress();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this path has no Shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoViews();
        // All fields are set before showDialog, so the dialog reads the new values.
        this$0.showDialog(2);
    }
}
