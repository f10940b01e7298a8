/*
 * Forwards ShoutcastInfoTask results to Radio233907: on error codes -3 or -1 the message is stored
 * in lastBadHtml, and track info is shown together with the held item.
 */
package net.mivorio.dev260045.app804495;

final class Radio233907DialogListener implements ShoutcastInfoTask.DialogListener {
	final Radio233907 radio;
	final AudioItem item;

	Radio233907DialogListener(Radio233907 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
 	public final void onError(String mess, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = mess;
		}
 	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

}
