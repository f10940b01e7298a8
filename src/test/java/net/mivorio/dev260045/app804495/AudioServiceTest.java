/*
 * Tests AudioService on an instance the test creates directly. Both track URLs are registered with
 * ShadowMediaPlayer as one-second media, so advancing the main looper's clock ends a track. The
 * tests check what plays next under each repeat and shuffle mode. They also check that a PLAY for
 * a playlist the service does not hold sends that playlist's load intent, and that playing begins
 * once the manager has loaded it.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "net.mivorio.dev260045.app804495.";
    private static final String A = "http://localhost:8765/files/a.ogg";
    private static final String B = "http://localhost:8765/files/b.ogg";

    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();

    @Before
    public void knownSources() {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        for (String url : new String[] {A, B})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static Playlist list() {
        // A is at index 0 and B at index 1.
        return new Playlist("Radio233835", "Radio233835/radio_playlist", "Radio233835", new ArrayList<>(Arrays.asList(
                new AudioItem(A, "A", "", AudioItem.Source.WEB_FILE), new AudioItem(B, "B", "", AudioItem.Source.WEB_FILE))));
    }

    private void play(Intent intent) {
        service.onStartCommand(intent.setAction(P + "audio.action.PLAY"), 0, 1);
        // Running the main looper lets preparation and start take place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing one-second track end, and the next one start. */
    private String finishTrack() {
        // 1100 ms passes the 1000 ms end. The result is the next title if something plays, else
        // the state's name, such as "Stopped".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void trackEndMovesOnAsRepeatAndShuffleSay() {
        Playlist playlist = list();
        service.setPlaylist(playlist);
        // B is the last track, so with repeat off its end stops playback.
        play(new Intent().putExtra(P + "extra.TRACK_INDEX", 1));
        assertEquals("Stopped", finishTrack());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from B to A; ONE_TRACK then replays A.
        play(new Intent().putExtra(P + "extra.TRACK_INDEX", 1));
        assertEquals("A", finishTrack());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals("A", finishTrack());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With two tracks, shuffle is expected to go to B and then to A.
        assertEquals("B", finishTrack());
        assertEquals("A", finishTrack());
    }

    @Test
    public void playOfAListNotHeldLoadsItThroughItsManagerAndPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager's load reads this saved file, so it must exist before the intent runs.
        new Playlist.PlaylistLoader(list()).save(app, "Radio233835_playlist.json");
        Intent load = Radio233835_PlaylistManager.createLoadIntent(app, "Radio233835_playlist.json");

        play(new Intent().putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Radio233835")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service sends the PendingIntent because it does not hold the playlist.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        Robolectric.buildService(Radio233835_PlaylistManager.class, sent).create().startCommand(0, 1);
        // Every looper is run, not only the main one, so that work the manager queued elsewhere
        // completes.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio233835", service.getPlaylist().id);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
