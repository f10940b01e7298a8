/*
 * Drives AudioCacheService as a screen would, through start intents and its bound LocalBinder, and
 * checks the local broadcasts it sends. The receiver collects those broadcasts into received, and
 * await scans that list. The test itself runs the FileDownloader, AudioCacheLoader and
 * AudioCacheSaver services the cache service starts, on their own instances. Each test gets a new
 * broadcast manager, a local StationServer serving stubs/station/audio and a newly created cache
 * service. tearDown destroys the service and clears the static cache-map registration, so the next
 * test starts empty.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService as a screen drives it: intents and bound calls in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra name the services use.
     */
    private static final String P = "net.mivorio.dev260045.app804495.";
    /**
     * Served by the local StationServer from the stubs/station/audio directory.
     */
    private static final String TRACK = "http://localhost:8765/files/track1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received so far, in arrival order; await matches the earliest one with the
     * wanted action.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private StationServer server;
    /**
     * Replaced in theIndexSurvivesASaveAndALoad by a new service, to test a reload.
     */
    private ServiceController<AudioCacheService> cache;
    /**
     * Raised before each start command, so every command the cache service gets has a new start
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // a new process: an earlier test's broadcast manager, with the receivers of its services, is gone
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static set to null, the next getInstance builds a new manager, which both the
        // registration below and the service's create use.
        broadcasts.set(null, null);
        server = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        // Set before the service is created, so the service sees mounted storage from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // The seven AudioCache broadcasts. The downloader's own ERROR is added below and is told
        // apart by its prefix.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // A broadcast that carries the default category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but not started; each command reaches it through send or withIntent.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registration is static and outlives the service; passing null drops it for this file
        // name.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop();
    }

    /** The service as a bound screen reaches it. */
    private AudioCacheService service() {
        // onBind returns the LocalBinder whose serviceReference holds this same service instance,
        // as a bound screen would get it.
        return (AudioCacheService) ((LocalBinder) cache.get().onBind(null)).serviceReference.get();
    }

    private void send(String action, String uri) {
        cache.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
    }

    /** The next intent the app started for a service of this type. */
    private Intent next(Class<? extends Service> type) {
        Intent intent;
        // Consumes and skips intents for other service types. If none of this type is left,
        // getNextStartedService returns null and the loop throws NullPointerException.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs the service the app started last of this type, as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        // A new instance, created and given that intent with start id 1, as a system start would
        // do.
        return Robolectric.buildService(type, next(type)).create().startCommand(0, 1);
    }

    /** Waits (the services work on their own threads) for the first broadcast of this action (AudioCache's unless qualified). */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, so about ten seconds plus looper time.
        for (int i = 0; i < 1000; i++) {
            // Local broadcasts are posted to the main looper and only reach the receiver when it
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // "DOWNLOADED" is matched as P + "AudioCache.broadcast.DOWNLOADED".
                // "FileDownloader.broadcast.ERROR" has a dot, so it is matched as P + that text.
                if (intent.getAction().equals(P + (action.contains(".") ? action : "AudioCache.broadcast." + action))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private Intent download(String uri) throws InterruptedException {
        send("DOWNLOAD", uri);
        // The cache service starts the downloader; the test runs it, or the download would never
        // begin.
        run(FileDownloader.class);
        return await("DOWNLOADED");
    }

    @Test
    public void downloadFetchesTheWholeFileOverALeftoverPart() throws Exception {
        // A three-byte file at the path the cache map would give the track, to check that the
        // download replaces it instead of resuming it.
        File leftover = new File(cache.get().cacheMap.createPath(TRACK));
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[] {1, 2, 3});

        Intent downloaded = download(TRACK);

        assertEquals(TRACK, downloaded.getStringExtra(P + "extra.FROM_URI"));
        byte[] served = Files.readAllBytes(new File("stubs/station/audio/track1.ogg").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(downloaded.getStringExtra(P + "extra.TO_PATH")).toPath()));
        CacheItem item = service().getCacheItem(TRACK);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void downloadAndPlaySendsItsPendingIntentOnceDownloadedOrAtOnceWhenCached() throws Exception {
        // The PLAY action is sent as an application broadcast, so it shows in getBroadcastIntents.
        // The service's local broadcasts do not, so the counts below count only the PLAY sends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "audio.action.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent downloadAndPlay = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);

        cache.withIntent(downloadAndPlay).startCommand(0, ++startId);
        run(FileDownloader.class);
        await("DOWNLOADED");
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // The same request for a cached file is answered with ALREADY_IN_CACHE and a second PLAY,
        // with no downloader run.
        cache.withIntent(downloadAndPlay).startCommand(0, ++startId);
        await("ALREADY_IN_CACHE");
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertTrue("no download runs, so no download notification", shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndTheNextDownloadStillCompletes() throws Exception {
        String stream = "http://localhost:8765/stream";
        send("DOWNLOAD", stream);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        File part = new File(await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        // The stream never ends, so the test waits until the part file holds bytes before
        // cancelling, for up to about ten seconds.
        for (int i = 0; part.length() == 0 && i < 1000; i++) {
            Thread.sleep(10);
        }

        service().cancelDownload(stream);
        // The cancel reaches the running downloader instance with a new start id, as the system
        // delivers a start to a live service.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        send("DOWNLOAD", TRACK);
        // The next download is given to the same downloader, to show that it still works after the
        // cancel.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);

        await("DOWNLOADED");
        assertEquals(CacheItem.CacheState.CANCELLED, service().getCacheItem(stream).state);
        assertFalse(service().isInCache(stream));
        assertTrue(service().isInCache(TRACK));
    }

    @Test
    public void aDownloadThatFailsAfterAnotherFileIsSelectedCanBeStartedAgain() throws Exception {
        String page = "http://localhost:8765/7.html";
        // The file is switched between queueing the download and running it, so the download fails
        // under a different selected file.
        service().selectFile("audio_cache.dat");
        send("DOWNLOAD", page);
        service().selectFile("other_cache.dat");
        run(FileDownloader.class);
        // The downloader's own ERROR broadcast, not AudioCache's.
        await("FileDownloader.broadcast.ERROR");
        assertTrue("the failed download no longer holds the notification", shadowOf(cache.get()).isForegroundStopped());

        send("DOWNLOAD", page);
        // QUEUED shows that the failed entry no longer blocks a new request for the same URI.
        assertEquals(CacheItem.CacheState.QUEUED, service().getCacheItem(page).state);
    }

    @Test
    public void downloadsMadeBeforeAFileIsSelectedStayInTheSelectedFile() throws Exception {
        // The download happens before any file is selected; selecting a file afterwards must keep
        // it in the cache.
        download(TRACK);
        service().selectFile("audio_cache.dat");
        assertTrue(service().isInCache(TRACK));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(TRACK).getStringExtra(P + "extra.TO_PATH");

        send("DELETE", TRACK);

        // The DELETED broadcast carries the same path that DOWNLOADED reported.
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isInCache(TRACK));
    }

    @Test
    public void aPageInPlaceOfAudioIsADownloadError() throws Exception {
        String page = "http://localhost:8765/7.html";
        send("DOWNLOAD", page);
        run(FileDownloader.class);

        // The cache service's ERROR broadcast, which names the file under extra.FILE and passes on
        // the downloader's message.
        Intent error = await("ERROR");
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service().getCacheItem(page).state);
        assertFalse(service().isInCache(page));
    }

    @Test
    public void theIndexSurvivesASaveAndALoad() throws Exception {
        service().selectFile("audio_cache.dat");
        // Loads the selected file's index before the download, so the later save writes this
        // session's entries.
        run(AudioCacheLoader.class);
        String path = download(TRACK).getStringExtra(P + "extra.TO_PATH");
        run(AudioCacheSaver.class);
        await("SAVED");

        cache.destroy();
        // Without this, the new service would find the in-memory map still registered and would
        // not need to read the saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service().selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        await("LOADED");

        CacheItem item = service().getCacheItem(TRACK);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }
}
