package net.mivorio.dev260045.app804495;

/**
 * Passes Shoutcast results for one item back to the Radio233871 activity.
 */
final class Radio233871DialogListener implements
		ShoutcastInfoTask.DialogListener {

	final Radio233871 radio;

	final AudioItem item;

	Radio233871DialogListener(Radio233871 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Keeps the response on the activity for status -3 or -1.
	 * 
	 * @param html
	 *            the response text
	 * @param status
	 *            the status code
	 */
	@Override
	public final void onError(String html, int status) {

		// Only statuses -3 and -1 store the text. Any other status leaves lastBadHtml holding its
		// previous value.
		switch (status) {
		case -3:
		case -1:

			// Keep the response on the activity
			radio.lastBadHtml = html;
			break;
		}
	}

	/**
	 * Handler invoked when the track info is available.
	 * 
	 * @param trackInfo
	 *            details for the currently playing track
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio233871.showShoutcastTrackInfo(radio, item, trackInfo);
	}

}
