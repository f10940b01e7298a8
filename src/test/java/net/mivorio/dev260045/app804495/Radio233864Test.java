package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233864's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233864Test {

    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<Radio233864> controller;
    private Radio233864 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(HomeActivity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio233864_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Radio233864.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        await(() -> rows() == 4);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private int rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as a long press builds it; its entry of the group, or null. */
    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private View shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog.getWindow().getDecorView() : null;
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsIt() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233864_PlaylistManager.readStatus(screen));
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(4, rows());
    }

    @Test
    public void playPauseStopNextPreviousAndTheRepeatIndicator() throws Exception {
        row(1).performClick();
        await(() -> player().isPlaying());
        assertEquals("Valley Classics Session One", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        await(() -> "Valley Classics Session Two".equals(player().getNowPlayingText()) && player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        await(() -> "Valley Classics Session One".equals(player().getNowPlayingText()) && player().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);

        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        assertTrue(screen.onContextItemSelected(entry(0, 6)));
        await(() -> shownDialog() != null);
        String status = text(shownDialog(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));

        controller.recreate();
        screen = controller.get();
        Host.run();
        assertEquals(status, text(shownDialog(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfFilesShowsTheirTagsAndWithoutAnItemAToast() throws Exception {
        DataSource web = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(screen.onContextItemSelected(entry(1, 6)));
        await(() -> shownDialog() != null);
        assertEquals("The Test Band", text(shownDialog(), R.id.artist_text));
        // Robolectric prepares a managed dialog only when it builds it; a fresh one shows the next lookup
        screen.removeDialog(2);

        assertTrue(screen.onContextItemSelected(entry(3, 6)));
        await(() -> shownDialog() != null);
        assertEquals("Morning Chime", text(shownDialog(), R.id.title_text));

        screen.showDialog(3);
        String error = screen.getString(R.string.unable_to_get_track_info);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesAndDownloadsAndDeletesThroughTheCacheService() throws Exception {
        assertEquals(null, entry(0, 12));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(screen.onContextItemSelected(entry(1, 12)));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(TRACK1).state); // straight to the bound service
        await(() -> cache.isInCache(TRACK1));
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());

        assertTrue(screen.onContextItemSelected(entry(1, 19)));
        await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }
}
