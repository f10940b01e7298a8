package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

/** Radio234046 opened from the home screen, with the real services and the stub station. */
@RunWith(RobolectricTestRunner.class)
public class Radio234046Test {

    private static final String STREAM = "http://localhost:8765/stream";
    private static final String SESSION = "http://localhost:8765/files/track1.ogg";

    private StationServer server;
    private ActivityController<? extends Activity> shown;
    private Radio234046 screen;

    @Before
    public void open() throws Exception {
        server = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.start();
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio234046_activity_title).equals(list.getAdapter().getItem(position)))
            position++;
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        shown = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        screen = (Radio234046) shown.get();
        Host.run();
    }

    @After
    public void close() {
        // The services' receivers would otherwise hear the next test's broadcasts.
        shown.pause().stop().destroy();
        Host.service(AudioCacheService.class).onDestroy();
        Host.service(AudioService.class).onDestroy();
        if (server != null)
            server.stop();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The titles of the row's context menu, after picking the entry with pick's title (if any). */
    private List<String> menu(int position, int pick) throws Exception {
        row(position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) dialog.getListView().getAdapter().getItem(i)).getTitle().toString());
            if (pick != 0 && titles.get(i).equals(screen.getString(pick)))
                shadowOf(dialog).clickOnItem(i);
        }
        Host.run();
        return titles;
    }

    /** Asks for the row's track info and lets its lookup answer; returns the info dialog's view. */
    private View trackInfo(int position) throws Exception {
        menu(position, R.string.audio_context_menu_track_info);
        if (screen.pendingTask != null)
            screen.pendingTask.get();
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void theStationListComesThroughItsManager() throws Exception {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Lounge Waves Live", text(row(0), R.id.row_title));
        assertTrue(new File(screen.getFilesDir(), "Radio234046_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysPausesWithBlinkingTimeAndStops() throws Exception {
        AudioService player = Host.service(AudioService.class);
        row(1).performClick();
        Host.run();
        assertTrue(player.isPlaying());
        assertEquals(SESSION, player.getCurrentItem().uri);
        assertEquals("Lounge Waves Session One", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        Host.run();
        assertTrue(player.isStopped());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStationStatusAndAFileTags() throws Exception {
        View station = trackInfo(0);
        assertEquals("Lounge Waves Live" + System.lineSeparator() + System.lineSeparator() + "The Test Band - Morning Tune",
                text(station, R.id.title_text));
        assertTrue(text(station, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(station, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 40)));

        // Robolectric prepares a managed dialog only when it creates it (Android prepares it on every show).
        screen.removeDialog(2);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View file = trackInfo(1);
        assertEquals("The Test Band", text(file, R.id.artist_text));
        assertEquals("2024", text(file, R.id.year_text));
        assertEquals(View.GONE, file.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStationThatDoesNotAnswerIsNotAskedAgainAndNoItemGivesAToast() throws Exception {
        server.stop();
        server = null;
        View station = trackInfo(0);
        assertEquals("Lounge Waves Live", text(station, R.id.title_text));
        assertEquals(View.GONE, station.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, screen.lastBadHtml);

        menu(0, R.string.audio_context_menu_track_info);
        assertNull(screen.pendingTask);

        screen.showDialog(3);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWebFileRowOffersTheCacheEntriesThatDownloadAndDelete() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        List<String> entries = menu(1, R.string.audio_context_menu_download);
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_download_and_play)));
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_delete_download)));
        assertFalse(menu(0, 0).contains(screen.getString(R.string.audio_context_menu_download)));
        assertTrue(cache.isInCache(SESSION));

        menu(1, R.string.audio_context_menu_delete_download);
        assertFalse(cache.isInCache(SESSION));
    }
}
