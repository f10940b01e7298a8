/*
 * Replaces dialog 3 with dialog 2 showing only the item's own title and description: it cancels
 * the track-info task, blanks artist, album, year and shoutcast, refreshes the views and marks
 * track info as showing.
 */
package net.mivorio.dev260045.app804495;

final class Radio233849ResetRunnable implements Runnable {
	final Radio233849 owner;
	final /* synthetic */ AudioItem item;

	Radio233849ResetRunnable(Radio233849 pRadio, AudioItem pItem) {
		owner = pRadio;
		this.item = pItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
