package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** Radio233849's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233849Test {

    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<? extends Activity> controller;
    private Radio233849 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = open();
        screen = (Radio233849) controller.get();
        await(() -> rows() == 4);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /** The home screen lists the screen by title; a tap on it starts the screen. */
    private static ActivityController<? extends Activity> open() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio233849_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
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

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private boolean dialogShows(int id) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null;
    }

    private MenuItem option(int id) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, as a long press builds it; then the entry of the group is chosen. */
    private boolean choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    @Test
    public void theStationListComesThroughItsManagerSurvivesRotationAndRefreshShowsTheBusyIndicator() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233849_PlaylistManager.readStatus(screen));
        controller.recreate();
        screen = (Radio233849) controller.get();
        await(() -> rows() == 4);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        await(() -> !option(R.id.refresh).isActionViewExpanded());
        assertEquals(4, rows());
    }

    @Test
    public void playPauseResumeNextPreviousStopAndTheRepeatIndicator() throws Exception {
        row(1).performClick();
        await(() -> player().isPlaying());
        assertEquals("Riverside Jazz Session One", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        await(() -> player().isPlaying());

        screen.findViewById(R.id.next).performClick();
        await(() -> "Riverside Jazz Session Two".equals(player().getNowPlayingText()) && player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        await(() -> "Riverside Jazz Session One".equals(player().getNowPlayingText()) && player().isPlaying());

        // the indicator steps on from the list's own mode: off -> one -> all
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);

        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatusThroughItsShoutcastHelper() throws Exception {
        assertTrue(choose(0, 6));
        await(() -> dialogShows(R.id.shoutcast_text));
        String status = text(dialog(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(dialog(), R.id.title_text).contains("The Test Band - Morning Tune"));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTagsAnUnreadableFileNoneAndNoItemAToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(choose(1, 6));
        await(() -> dialogShows(R.id.artist_text));
        assertEquals("The Test Band", text(dialog(), R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/files/track2.ogg",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        assertTrue(choose(2, 6));
        await(() -> dialogShows(R.id.title_text) && "Riverside Jazz Session Two".equals(text(dialog(), R.id.title_text)));
        assertEquals(View.GONE, dialog().findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // the progress dialog with no item pending: the lookup has nothing to fetch
        screen.showDialog(3);
        String error = screen.getString(R.string.unable_to_get_track_info);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRowMenuDownloadsThroughTheCacheServiceTheCacheTaskKeepsItAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(choose(1, 12));
        await(() -> cache.isInCache(TRACK1));
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());
        // back on screen, its cache task checks the index against the files: the file is there
        controller.pause().stop().start().resume();
        Host.run();
        assertTrue(cache.isInCache(TRACK1));

        assertTrue(choose(1, 19));
        await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }
}
