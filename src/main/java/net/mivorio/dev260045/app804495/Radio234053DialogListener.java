/*
 * Passes track info from a ShoutcastInfoTask to the radio for display, and stores the HTML of
 * failed lookups with code -3 or -1 in the radio's lastBadHtml.
 */
package net.mivorio.dev260045.app804495;

final class Radio234053DialogListener implements ShoutcastInfoTask.DialogListener {
    final Radio234053 radio;
    final AudioItem item;

    Radio234053DialogListener(Radio234053 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1))
            radio.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
}
