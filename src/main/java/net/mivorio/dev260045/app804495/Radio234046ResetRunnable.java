/*
 * Shows dialog 2 for one AudioItem using only its title and description. It first removes dialog 3
 * and the owner's pending callback, and it clears the artist, album, year and Shoutcast fields to
 * empty strings.
 */
package net.mivorio.dev260045.app804495;

final class Radio234046ResetRunnable
    implements Runnable
{

    Radio234046ResetRunnable(Radio234046 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.removePendingCallback();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Radio234046 owner;
}
