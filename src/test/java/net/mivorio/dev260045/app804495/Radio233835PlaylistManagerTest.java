/*
 * Drives the playlist manager service with intents and records the local broadcasts it sends back.
 * Each test builds a start intent through action() and runs it on a fresh service through run().
 * run() then drains every looper, so the worker's work and the broadcast delivery both finish
 * before the assertions. A receiver registered before each test collects the broadcasts in order.
 * received() reduces them to their last name part and clears the list, so a test calls it between
 * phases to look at one phase alone. The manager's current playlist is static state that the tests
 * set and clear directly.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Radio233835's playlist manager driven as its screen drives it: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class Radio233835PlaylistManagerTest {

    /**
     * Action names are this prefix plus "action." or "broadcast." and a name, so they must match
     * the service's own strings exactly.
     */
    private static final String PREFIX = "net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.";
    /**
     * Extra keys use a different base from PREFIX, without the screen name in it.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app804495.PlaylistManager.extra.";
    private static final String FILE = "Radio233835_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper; received() and lastStatus() read it, and only
     * received() clears it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are collected; any other action the service sends is never
        // seen by the tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sets the blank template and builds the EXPAND intent, as Radio233835.expandPlaylist does. */
    private Intent expand() {
        // The expander gets only a path and an id, so the playlist it builds is the blank template
        // that EXPAND fills from the four resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio233835/radio_playlist_804495_260045_233835";
        expander.playlistId = "net.mivorio.dev260045.app804495.Radio233835";
        // The template goes in as the static current playlist because the EXPAND intent carries
        // only resource ids, not the list itself.
        Radio233835_PlaylistManager.setCurrentPlaylist(expander.build());
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio233835_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio233835_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio233835_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio233835_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAgeMillis sets how old the saved file may be and still load; for example 86_400_000 is
     * one day and 1 is one millisecond.
     */
    private Intent load(long maxAgeMillis) {
        return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent action(String name) {
        // Each intent names the manager class explicitly and carries the same file name, so every
        // test reads and writes one file in the app's private files directory.
        return new Intent(PREFIX + "action." + name, null, app, Radio233835_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void run(Intent intent) {
        // A new service instance is created for every intent; flags 0 is a plain start and 1 is
        // its start id.
        Robolectric.buildService(Radio233835_PlaylistManager.class).create().withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // The service's worker looper runs first because it sends the broadcasts;
        // LocalBroadcastManager delivers them on the main looper, which is drained last.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts received so far (their last name part), then forgets them. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps what follows the last dot, so an action ending in "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return names;
    }

    private String lastStatus() {
        // Reads the newest broadcast without clearing, so it must be called before received();
        // with no broadcasts, size() - 1 is -1 and get throws.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        run(expand());

        // With SAVE_AFTER_EXPANDING set, one EXPAND yields both broadcasts, expanded first and
        // saved second.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Radio233835_PlaylistManager.readStatus(app));
        Playlist list = Radio233835_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Radio233835_track_files);
        assertEquals(files.length, list.size());
        assertEquals(files[0], list.getItem(0).uri);
        assertTrue(list.getItem(0).source.isLiveStream());
        assertEquals("Radio233835", list.folder);
        assertTrue(app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void loadOfAFreshSavedFileGivesTheSavedList() {
        run(expand());
        Playlist expanded = Radio233835_PlaylistManager.getCurrentPlaylist();
        // Clearing the static list makes LOAD read the file rather than hand back the list that
        // EXPAND left behind.
        Radio233835_PlaylistManager.setCurrentPlaylist(null);
        // Drops the expand's two broadcasts so only the load's broadcast is checked next.
        received();

        run(load(86_400_000L));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, Radio233835_PlaylistManager.readStatus(app));
        Playlist loaded = Radio233835_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        }
        assertEquals("Radio233835", loaded.folder);
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        run(load(86_400_000L));
        assertEquals("NOT_FOUND", lastStatus());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());

        run(expand());
        // The sleep makes the file at least 5 ms old, so a max age of 1 ms marks it STALE instead
        // of FRESH.
        Thread.sleep(5);
        received();
        run(load(1L));
        assertEquals("STALE", lastStatus());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
    }

    @Test
    public void cancelStopsAQueuedExpand() {
        ServiceController<Radio233835_PlaylistManager> service = Robolectric.buildService(Radio233835_PlaylistManager.class).create();
        // Hold the worker so that the CANCEL arrives while the EXPAND waits in its queue.
        final CountDownLatch gate = new CountDownLatch(1);
        // The worker looper comes from the service's mServiceLooper field, so a blocking task can
        // be queued ahead of both intents.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        new Handler(worker).post(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });

        // Both commands start while the worker is held, so the EXPAND still waits in the queue
        // when the CANCEL arrives.
        service.withIntent(expand()).startCommand(0, 1);
        service.withIntent(action("CANCEL")).startCommand(0, 2);
        // The gate opens before idle() so the worker can get past the blocking task and reach the
        // queued work.
        gate.countDown();
        idle();

        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(received().contains("PLAYLIST_EXPANDED"));
        // No file means the expand neither finished nor saved.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aSaveErrorIsReported() {
        // A directory created at the file's path makes the write fail.
        assertTrue(app.getFileStreamPath(FILE).mkdirs());
        // The returned intent is dropped; the call only installs the template as the current
        // playlist for SAVE to write.
        expand();

        run(action("SAVE"));

        assertEquals("ERROR_SAVING", lastStatus());
        assertEquals(Arrays.asList("ERROR"), received());
    }
}
