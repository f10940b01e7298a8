package net.mivorio.dev260045.app804495;

/**
    Handle track info lookup results and errors

 */
final class DialogResultListener implements ShoutcastInfoTask.DialogListener {
    final Radio233864 radio;
	final AudioItem item;

	DialogResultListener(Radio233864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onError(String content, int errorCode){
        // Keep the raw content for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = content;
        }
	}

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        radio.loadTrackInfo(item, trackInfo2);
    }
}
