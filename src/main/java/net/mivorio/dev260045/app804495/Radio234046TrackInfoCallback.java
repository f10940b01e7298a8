/*
 * Receives a track-info lookup result for one AudioItem, fills the owner's track-info fields, and
 * then shows dialog 2 after removing dialog 3 and the pending callback.
 */
package net.mivorio.dev260045.app804495;

final class Radio234046TrackInfoCallback
    implements TrackInfoCallback
{

    Radio234046TrackInfoCallback(Radio234046 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.removePendingCallback();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of lookup values.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Radio234046 owner;
}
