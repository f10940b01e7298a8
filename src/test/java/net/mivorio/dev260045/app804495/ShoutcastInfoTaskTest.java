/*
 * Runs ShoutcastInfoTask directly against a server and records what reaches its listener. lookUp
 * builds the task with a listener that adds either an error string or the track info to heard. It
 * then executes the task, blocks on get until the background read is done, and idles the main
 * looper so that results posted there are delivered. One test reads the stub station's status
 * page. The other points at a port where nothing listens and checks both callbacks in order.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    /**
     * Callbacks in the order they arrived: an error appears as the URL and code joined by a space,
     * and a result as the TrackInfo2 itself.
     */
    private final List<Object> heard = new ArrayList<Object>();

    /** Runs a lookup of the stream url and lets its result reach the listener. */
    private void lookUp(String streamUrl) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.DialogListener() {
            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }

            @Override
            public void onTrackInfo(TrackInfo2 trackInfo) {
                heard.add(trackInfo);
            }
        });
        task.execute(streamUrl);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStationStatusPage() throws Exception {
        // try/finally stops the station even when the lookup throws, so the port is free for the
        // next test.
        StationServer server = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        try {
            lookUp("http://localhost:" + StationServer.PORT + "/stream");
        } finally {
            server.stop();
        }
        TrackInfo2 info = (TrackInfo2) heard.get(0);
        assertEquals(1, heard.size());
        // A single callback is expected, carrying the stub station's status, listener counts,
        // bitrate and song.
        assertEquals(1, info.status);
        assertEquals(0, info.currentListeners);
        assertEquals(StationServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(40, info.bitrate);
        assertEquals("The Test Band - Morning Tune", info.getSongTitle());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTheStreamUrlThenEmptyInfo() throws Exception {
        int closed;
        // Binding port 0 takes a free port. Closing the socket releases it, so nothing is
        // listening there when the lookup connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String url = "http://localhost:" + closed + "/stream";
        lookUp(url);
        // The error comes first, carrying the stream URL and ERROR_NO_ANSWER.
        assertEquals(url + " " + ShoutcastInfoTask.ERROR_NO_ANSWER, heard.get(0));
        // After the error the listener receives the shared empty instance itself, not an equal
        // copy.
        assertSame(TrackInfo2.empty(), heard.get(1));
    }
}
