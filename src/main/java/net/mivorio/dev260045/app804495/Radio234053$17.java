package net.mivorio.dev260045.app804495;

final class Radio234053$17 implements Runnable {
	final Radio234053 this$0;
	final AudioItem item;

	Radio234053$17(Radio234053 radio, AudioItem audioItem) {
		this.this$0 = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description with every other field blank.
		this$0.removeDialog(3);
		this$0.dismissProgress();
		// Views are reset before the fields are filled and updated here.
		this$0.resetTrackInfoViews();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
