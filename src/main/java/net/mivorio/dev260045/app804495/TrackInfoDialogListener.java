/*
 * Routes ShoutcastInfoTask callbacks to a Radio233857. Track info goes to showTrackInfo together
 * with the AudioItem given at construction, and error HTML is kept only for the codes -3 and -1.
 */
package net.mivorio.dev260045.app804495;

final class TrackInfoDialogListener implements ShoutcastInfoTask.DialogListener {
    final Radio233857 radio;
    final AudioItem item;

    TrackInfoDialogListener(Radio233857 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int which) {
        switch (which) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
}
