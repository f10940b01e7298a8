/*
 * Shows the track-info dialog for the captured item without any lookup. It closes progress dialog
 * 3, cancels any running lookup and prepares the dialog. It then sets the title and description
 * from the item, clears the lookup fields, refreshes the views and shows dialog 2.
 */
package net.mivorio.dev260045.app804495;

final class Radio233879ResetRunnable
        implements Runnable
{

    final Radio233879 radio;
    final AudioItem item;

    Radio233879ResetRunnable(Radio233879 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Same fields as the no-track-info case in Radio233879TrackInfoCallback, shown without any lookup
        // result.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
