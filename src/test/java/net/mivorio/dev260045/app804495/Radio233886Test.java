package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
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
import java.util.HashSet;
import java.util.Set;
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

/** Radio233886's jobs: the screen opened from the home screen, the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233886Test {

    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";
    private static final String TRACK2 = "http://localhost:8765/files/track2.ogg";

    private StationServer station;
    private ActivityController<Radio233886> controller;
    private Radio233886 screen;

    @Before
    public void openFromTheHomeScreen() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.start();
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio233886_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Radio233886.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(Radio233886.class, opened).setup();
        screen = controller.get();
        await(() -> rows() == 4);
    }

    /** Closes the screen and its services, whose receivers and cache index outlive the test otherwise. */
    @After
    public void closeTheScreenAndStopTheStation() {
        if (station != null) {
            station.stop();
            controller.pause().stop().destroy();
            Host.service(AudioService.class).onDestroy();
            Host.service(AudioCacheService.class).onDestroy();
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            AudioCacheService.registerCacheMap("Radio233886_cache.dat", null);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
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

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder menuOf(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of the group in the row's context menu. */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = menuOf(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** The track-info dialog once it shows the view of the given id. */
    private View trackInfo(int id) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshShowsTheBusyIndicator() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233886_PlaylistManager.getStatus(screen));
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(4, rows());
    }

    @Test
    public void playPauseBlinksStopAndTheIndicatorsStepRepeatAndShuffle() throws Exception {
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> player().isPlaying());
        assertEquals("City Beats Session One", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        choose(0, 6);
        View info = trackInfo(R.id.shoutcast_text);
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(info, R.id.title_text).contains("The Test Band - Morning Tune"));

        controller.recreate();
        screen = controller.get();
        Host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertTrue(text(again.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void tagLookupShowsTheTagsAndFailuresShowOnlyTheTitleOrAToast() throws Exception {
        DataSource tagged = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        choose(1, 6);
        assertEquals("The Test Band", text(trackInfo(R.id.artist_text), R.id.artist_text));
        // closed for good: Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        // an unreadable file still opens the dialog, with the earlier artist cleared
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        choose(2, 6);
        View info = trackInfo(R.id.title_text);
        assertEquals("City Beats Session Two", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // a lookup with no item to look up (as a restored progress dialog can be) gives way to a toast
        screen.showDialog(3);
        String failed = screen.getString(R.string.unable_to_get_track_info);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesAndDownloadResetAndDeleteRunThroughTheCacheService() throws Exception {
        Set<Integer> groups = new HashSet<Integer>();
        ContextMenuBuilder menu = menuOf(1);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertTrue(groups.toString(), groups.containsAll(java.util.Arrays.asList(11, 12, 13, 18, 19)));
        assertEquals(2, menuOf(0).size());

        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(1, 12);
        await(() -> cache.isInCache(TRACK1));
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());
        assertFalse(player().isPlaying());

        // reset reaches the bound cache service only (no intent stands in for it)
        cache.setItemProgress(TRACK1, 1200);
        choose(1, 18);
        assertEquals(0, cache.getCacheItem(TRACK1).progress);

        choose(1, 19);
        await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }
}
