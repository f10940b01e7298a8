package net.mivorio.dev260045.app804495;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's station list. So far only what the playlist managers need: the playback
 * states, and the two calls that hand a reloaded list to the running service.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running instance, null while none runs. */
    private static AudioService running;

    Playlist playlist;

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy()
    {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /** A manager loaded this list from its saved copy. */
    static void onPlaylistLoaded(Playlist list)
    {
        handOver(list);
    }

    /** A manager expanded this list. */
    static void onPlaylistExpanded(Playlist list)
    {
        handOver(list);
    }

    /**
     * The managers call from their worker thread; on the main thread, the running service that
     * plays the same list takes the new object, keeping its current track and state. A list that
     * lacks the current track (such as the blank template of an expansion) is not taken.
     */
    private static void handOver(final Playlist list)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = running;
                if (service == null || list == null || !list.matches(service.playlist))
                    return;

                AudioItem current = service.playlist.getCurrentItem();
                int index = list.indexOf(current);
                if (index == -1 && current != null)
                    index = list.indexOfUri(current.uri);
                if (current != null && index == -1)
                    return;

                list.setCurrentIndex(index);
                list.playbackState = service.playlist.playbackState;
                service.playlist = list;
            }
        });
    }
}
