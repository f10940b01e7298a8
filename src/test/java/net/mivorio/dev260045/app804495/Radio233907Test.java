package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233907's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233907Test {

    private StationServer station;
    private ActivityController<? extends Activity> controller;
    private Radio233907 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
        DataSource.reset();
    }

    /** Opens the screen as a tap on the home screen's list does. */
    private void open() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio233907_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Radio233907.class, opened).setup();
        screen = (Radio233907) controller.get();
        Host.run();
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

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View info() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null;
    }

    /** The row's context menu, as a long press builds it; then the entry of the group is chosen. */
    private boolean choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsIt() throws Exception {
        open();
        RecyclerView.Adapter<?> rows = recycler().getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals("Evening Bell", ((PlaylistAdapter) rows).getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Radio233907_PlaylistManager.getStatus(screen));
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(bar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        await(() -> !bar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void playPauseResumeNextAndStop() throws Exception {
        open();
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> player().isPlaying());
        assertEquals("Morning Chime", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        await(() -> player().isPlaying());

        screen.findViewById(R.id.next).performClick();
        await(() -> "Evening Bell".equals(text(screen.getWindow().getDecorView(), R.id.track_title)) && player().isPlaying());
        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theIndicatorsStepRepeatAndToggleShuffle() throws Exception {
        open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        open();
        assertTrue(choose(0, 6));
        await(this::infoShown);
        String status = text(info(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(info(), R.id.title_text).contains("The Test Band - Morning Tune"));

        controller.recreate();
        screen = (Radio233907) controller.get();
        Host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(info(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled asset");
        ShadowMediaMetadataRetriever.addMetadata("bundled asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chime Band");
        open();
        assertTrue(choose(1, 6));
        await(this::infoShown);
        assertEquals("The Chime Band", text(info(), R.id.artist_text));
        assertEquals("Morning Chime", text(info(), R.id.title_text));
    }

    @Test
    public void aStationThatDoesNotAnswerShowsNoStatusAndIsNotAskedAgain() throws Exception {
        open();
        station.stop();
        assertTrue(choose(0, 6));
        await(this::infoShown);
        assertEquals("Morning Talk Live", text(info(), R.id.title_text));
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show
        screen.removeDialog(2);

        // the stream's url was kept as bad: the station, answering again, is not asked
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        assertTrue(choose(0, 6));
        await(this::infoShown);
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesForAWebFileAndDownloadsThroughTheCacheService() throws Exception {
        String track = "http://localhost:8765/files/track1.ogg";
        open();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(choose(3, 12));
        // queued at once by the bound cache service
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(track).state);
        await(() -> cache.isInCache(track) && new File(cache.getCachePath(track)).isFile());
    }
}
