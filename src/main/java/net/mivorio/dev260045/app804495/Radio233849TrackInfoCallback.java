/*
 * Handles a track-info lookup result by closing dialog 3, cancelling the lookup task and showing
 * dialog 2. Title and description always come from the item and shoutcast is always blanked; a
 * null result also blanks artist, album and year.
 */
package net.mivorio.dev260045.app804495;

final class Radio233849TrackInfoCallback implements TrackInfoCallback {
	final Radio233849 owner;
	final /* synthetic */ AudioItem item;

	Radio233849TrackInfoCallback(Radio233849 pRadio, AudioItem pItem) {
		owner = pRadio;
		this.item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
