/*
 * Hands a file's tag lookup result to a Radio233879 screen. It removes dialog 3, cancels the
 * screen's lookup task and fills the screen's track-info fields from the item and the result. It
 * then refreshes the views and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

final class Radio233879TrackInfoCallback
        implements TrackInfoCallback
{

    final Radio233879 radio;
    final AudioItem item;

    Radio233879TrackInfoCallback(Radio233879 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // A null result means the file could not be read. The tags become "" so the fields never
        // keep another track's values.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // A file lookup gives no station status, so this field is emptied in both cases.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
