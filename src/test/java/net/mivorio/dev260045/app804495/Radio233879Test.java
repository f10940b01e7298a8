package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/** Radio233879's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233879Test {

    private static final String SESSION = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<? extends Activity> controller;
    private Radio233879 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.start();
        controller = open();
        screen = (Radio233879) controller.get();
        await(() -> rows() == 4);
    }

    @After
    public void tearDown() {
        station.stop();
        DataSource.reset();
    }

    /** The home screen, then a tap on this screen's title in its list. */
    private static ActivityController<? extends Activity> open() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio233879_activity_title).equals(list.getAdapter().getItem(position))) {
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

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private boolean dialogShows(String title) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogView().findViewById(R.id.title_text) != null && text(dialogView(), R.id.title_text).startsWith(title);
    }

    private RecyclerView laidOut() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        laidOut().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = menu(position);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private boolean choose(int position, int group) {
        ContextMenuBuilder menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private MenuItem option(int id) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    @Test
    public void theStationListComesThroughItsManagerRefreshesAndSurvivesRotation() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233879_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        await(() -> !option(R.id.refresh).isActionViewExpanded());

        controller.recreate();
        screen = (Radio233879) controller.get();
        await(() -> rows() == 4);
        assertEquals("Evening Bell", ((PlaylistAdapter) laidOut().getAdapter()).getItem(2).title);
    }

    @Test
    public void playPauseResumeNextAndStop() throws Exception {
        laidOut().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> player().isPlaying());
        assertEquals("Coastline Radio Live", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        await(() -> player().isPlaying());

        screen.findViewById(R.id.next).performClick();
        await(() -> "Morning Chime".equals(player().getNowPlayingText()) && player().isPlaying());
        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theRepeatAndShuffleIndicatorsStepOnFromTheListsMode() throws Exception {
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        assertTrue(choose(0, 6));
        await(() -> dialogShows("Coastline Radio Live"));
        String status = text(dialogView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(dialogView(), R.id.title_text).contains("The Test Band - Morning Tune"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = screen.getAssets().openFd("Radio233879/chime.ogg");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        chime.close();
        assertTrue(choose(1, 6));
        await(() -> dialogShows("Morning Chime"));
        assertEquals("The Test Band", text(dialogView(), R.id.artist_text));
        assertEquals("2024", text(dialogView(), R.id.year_text));
    }

    @Test
    public void trackInfoOfAnUnreadableWebFileShowsOnlyItsTitleAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SESSION, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertTrue(choose(3, 6));
        await(() -> dialogShows("Coastline Radio Session One"));
        assertEquals(View.GONE, dialogView().findViewById(R.id.artist_text).getVisibility());
        assertEquals("Recorded session, can be downloaded", text(dialogView(), R.id.description_text));
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesForTheWebFileAndDownloadsAndDeletesIt() throws Exception {
        assertFalse(groups(0).contains(12));
        assertTrue(groups(3).containsAll(java.util.Arrays.asList(11, 12, 13, 18, 19)));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(choose(3, 12));
        await(() -> cache.isInCache(SESSION));
        File file = new File(cache.getCachePath(SESSION));
        assertTrue(file.isFile());

        assertTrue(choose(3, 19));
        await(() -> !cache.isInCache(SESSION));
        assertFalse(file.exists());
    }
}
