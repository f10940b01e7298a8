package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233914's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233914Test {

    private static final String STREAM = "http://localhost:8765/stream";

    private StationServer station;
    private ActivityController<Radio233914> controller;
    private Radio233914 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio233914_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Radio233914.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        Host.run();
    }

    @After
    public void tearDown() {
        station.stop();
        DataSource.reset();
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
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

    /** The track-info dialog once its view with this id is filled in. */
    private View infoDialog(int id) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsIt() throws Exception {
        RecyclerView recycler = recycler();
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Evening Bell", text(recycler.findViewHolderForAdapterPosition(2).itemView, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Radio233914_PlaylistManager.getStatus(screen));
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(bar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        await(() -> !bar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void playPauseResumeNextPreviousStopRepeatAndShuffle() throws Exception {
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> player().isPlaying());
        assertEquals("Evergreen Hits Live", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        await(() -> player().isPlaying() && time.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.next).performClick();
        await(() -> "Morning Chime".equals(player().getNowPlayingText()) && player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        await(() -> "Evergreen Hits Live".equals(player().getNowPlayingText()) && player().isPlaying());
        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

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
        assertTrue(choose(0, 6));
        View info = infoDialog(R.id.shoutcast_text);
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(info, R.id.title_text).endsWith("The Test Band - Morning Tune"));

        controller.recreate();
        screen = controller.get();
        Host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(status, text(again.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoReadsTheTagsOfAnAssetAndSkipsAStationThatDidNotAnswer() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = screen.getAssets().openFd("Radio233914/chime.ogg");
        DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evergreen Jingles");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        chime.close();
        assertTrue(choose(1, 6));
        View info = infoDialog(R.id.artist_text);
        assertEquals("Evergreen Jingles", text(info, R.id.artist_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals("Morning Chime", text(info, R.id.title_text));
        // Robolectric's showDialog prepares a managed dialog only when it creates it: start afresh.
        screen.removeDialog(2);

        station.stop();
        assertTrue(choose(0, 6));
        await(() -> STREAM.equals(screen.lastBadHtml));
        assertEquals(View.GONE, infoDialog(R.id.shoutcast_text).findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Evergreen Hits Live", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        screen.removeDialog(2);
        // Back on the air, the station is not asked again: its info opens at once, without status.
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        assertTrue(choose(0, 6));
        assertEquals(View.GONE, infoDialog(R.id.shoutcast_text).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theCacheTaskMirrorsThePlayingStreamAndTheRowMenuDownloadsAndDeletes() throws Exception {
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> player().isPlaying());
        controller.pause().stop();
        Host.run();
        controller.restart().resume();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        await(() -> cache.isTracked(STREAM) && cache.getCacheItem(STREAM).state == CacheItem.CacheState.STREAMING);

        String track = "http://localhost:8765/files/track1.ogg";
        assertTrue(choose(3, 12));
        await(() -> cache.isInCache(track));
        File file = new File(cache.getCachePath(track));
        assertTrue(choose(3, 19));
        await(() -> !file.exists() && !cache.isInCache(track));
    }
}
