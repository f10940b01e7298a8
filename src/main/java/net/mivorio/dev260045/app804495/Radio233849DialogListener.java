package net.mivorio.dev260045.app804495;

final class Radio233849DialogListener implements ShoutcastInfoTask.DialogListener {
	final Radio233849 owner;
	final /* synthetic */ AudioItem item;

	Radio233849DialogListener(Radio233849 pOwner, AudioItem pItem) {
		owner = pOwner;
		this.item = pItem;
	}

	@Override
	public final void onError(String url, int which) {
		// Only which values -3 and -1 record the URL. Any other value leaves lastBadHtml
		// unchanged.
		if (which == -3 || which == -1)
			owner.lastBadHtml = url;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		owner.showTrackInfo(this.item, trackInfo2);
	}
}
