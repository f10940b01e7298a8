/*
 * Forwards track info to the radio's display and keeps the HTML from failed lookups in
 * radio.lastBadHtml.
 */
package net.mivorio.dev260045.app804495;

final class Radio233886$ShoutcastListener implements ShoutcastInfoTask.DialogListener {
	final Radio233886 radio;
	final AudioItem item;

	Radio233886$ShoutcastListener(Radio233886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result) {
		// Other result codes leave lastBadHtml unchanged.
		if (result == -3 || result == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
}
