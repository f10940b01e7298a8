/*
 * Exercises the Radio233835 screen end to end through the Host helpers. The screen is opened and
 * its four rows awaited. Then rows, row menus, option items and indicators are clicked, and the
 * player, cache and dialogs are polled with Host.await until the expected state shows. A local
 * station server serving files from stubs/station/audio backs the web and live rows and is stopped
 * after each test. Row menu choices go through Host.choose by row position and entry id, where 6
 * is the Track info entry.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233835's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233835Test {

    /**
     * The URL of row 1's file; the metadata, share and cache checks all key on this exact string.
     */
    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<? extends Activity> controller;
    private Radio233835 screen;

    @Before
    public void setUp() throws Exception {
        // The server starts before the screen opens, so it is reachable from the first step of
        // each test.
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        // Every shadow media player reports a 3000 ms duration and prepares with no delay, so
        // playback starts as soon as the loopers run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = Host.open("Radio233835");
        screen = (Radio233835) controller.get();
        // Four rows means the manager delivered the full list; the tests index rows 0 to 3.
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's server.
        station.stop();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsItWithABusyIndicator() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233835_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's expanded action view is the busy indicator while the list is rebuilt;
        // it collapses when the rebuild is done.
        assertTrue(Host.option(screen, R.id.refresh).isActionViewExpanded());
        Host.await(() -> !Host.option(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(4, Host.rows(screen));
    }

    @Test
    public void playPauseResumeStopNextAndPrevious() throws Exception {
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Harbour FM Session One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // The main clock moves on 500 ms so the screen's timed posts for that span run before the
        // visibility check; while paused, the current time ends the span hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        Host.await(() -> Host.player().isPlaying());
        // Once playback resumes, the current time shows again.
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        // The wait needs both the new title and the playing state, so neither the old track still
        // playing nor the new one still preparing passes.
        Host.await(() -> "Harbour FM Session Two".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        Host.await(() -> "Harbour FM Session One".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());

        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        // Stop resets the elapsed time to 0:00.
        assertEquals("0:00", Host.text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void playPauseAndStopFromTheRowMenu() throws Exception {
        assertFalse(Host.groups(screen, 2).contains(16));
        assertTrue(Host.choose(screen, 2, 14));
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Harbour FM Session Two", Host.player().getNowPlayingText());
        // Row 1's menu lacks entry 16 while row 2 plays, and row 2's menu lacked it before
        // playing, so 16 is offered only on the playing row.
        assertFalse(Host.groups(screen, 1).contains(16));
        assertTrue(Host.choose(screen, 2, 16));
        Host.await(() -> Host.player().isPaused());
        assertTrue(Host.choose(screen, 2, 17));
        Host.await(() -> Host.player().isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheIndicators() throws Exception {
        Host.row(screen, 0).performClick();
        Host.await(() -> Host.player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The option item writes the mode into the player's own playlist object.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getPlaylist().repeatMode);
        // From ALL_TRACKS one indicator click goes to OFF and says so in a toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, Host.player().getPlaylist().repeatMode);

        // Each click flips between SHUFFLE and SEQUENTIAL, with a toast naming the new mode.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.player().getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.player().getShuffleMode());
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the "listening to" string formatted with the playing title, then a
        // space, then the track URL.
        assertEquals(screen.getString(R.string.listening_to, "Harbour FM Session One") + " " + TRACK1,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        // Row 0 is the live stream; its status comes from the station server, so the wait is for
        // the dialog's shoutcast_text view to exist.
        assertTrue(Host.choose(screen, 0, 6));
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String status = Host.text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The listener count is formatted through the metadata_max_listeners resource with the
        // server's MAX_LISTENERS.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(Host.text(dialog, R.id.title_text).contains("The Test Band - Morning Tune"));

        // recreate destroys and rebuilds the activity; Host.run lets the new instance load its
        // list before the dialog is checked again.
        controller.recreate();
        screen = (Radio233835) controller.get();
        Host.run();
        assertEquals(4, Host.rows(screen));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertTrue(Host.text(again, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTagsAndAFailureShowsAToast() throws Exception {
        // The shadow retriever matches by data source, so the key is built from TRACK1 with an
        // empty header map; a different URL or headers would not match.
        DataSource web = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(Host.choose(screen, 1, 6));
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        View info = Host.dialogView();
        assertEquals("The Test Band", Host.text(info, R.id.artist_text));
        assertEquals("2024", Host.text(info, R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 2's file is set to throw, and the failure shows as a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/files/track2.ogg",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        assertTrue(Host.choose(screen, 2, 6));
        String error = screen.getString(R.string.error_could_not_get_selected_item);
        Host.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoOfAnAssetReadsTheBundledFile() throws Exception {
        // Row 3 is a bundled file; shownDialog waits for a dialog that holds title_text.
        assertTrue(Host.choose(screen, 3, 6));
        // the bundled file is opened and handed to the tag reader; the dialog follows
        assertEquals("Morning Chime", Host.text(Host.shownDialog(R.id.title_text), R.id.title_text));
    }

    @Test
    public void downloadAndPlayThenDeleteFromTheRowMenu() throws Exception {
        // The running cache service is fetched so its index and files can be checked directly.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(Host.choose(screen, 1, 11));
        // Entry 11 is awaited to both cache TRACK1 and start playing it.
        Host.await(() -> cache.isInCache(TRACK1) && Host.player().isPlaying());
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());
        // Playing while not streaming means the player reads the cached copy.
        assertFalse(Host.player().isStreaming());

        assertTrue(Host.choose(screen, 1, 19));
        // The delete entry must remove both the file and the index entry.
        Host.await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }

    @Test
    public void setRingtoneServiceSetsTheTrackAsDefaultSound() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<String>();
        // Only the ringtone service's two result actions are collected.
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
        filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // The asset row's item is taken from the screen's adapter, so the service gets the item
        // the list shows.
        AudioItem chime = ((PlaylistAdapter) Host.recycler(screen).getAdapter()).getItem(3);
        // The service is started directly rather than from the row menu; type 2 is the value of
        // RingtoneManager.TYPE_NOTIFICATION.
        screen.startService(new Intent(screen, SetRingtoneService.class)
                .putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", chime)
                .putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", "Radio233835")
                .putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", 2));
        // The wait ends on either result, and then the first must be RINGTONE_SET, not ERROR.
        Host.await(() -> !results.isEmpty());
        assertEquals("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET", results.get(0));
        // A default sound is now set for that type.
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, 2));
    }
}
