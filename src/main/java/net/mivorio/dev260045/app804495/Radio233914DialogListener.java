/*
 * Passes ShoutcastInfoTask results to a Radio233914 screen: track info is shown for the stored
 * AudioItem, and for error codes -3 or -1 the raw response is kept in lastBadHtml.
 */
package net.mivorio.dev260045.app804495;

final class Radio233914DialogListener implements ShoutcastInfoTask.DialogListener {
    final Radio233914 radio;
    final AudioItem item;

    Radio233914DialogListener(Radio233914 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String response, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = response;
        }

    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(this.item, info);
    }
}
