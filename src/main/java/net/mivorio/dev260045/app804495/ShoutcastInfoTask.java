package net.mivorio.dev260045.app804495;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station status: execute(streamUrl) fetches the SHOUTCAST v1 status page
 * /7.html from the stream's host and port. Its body holds seven comma-separated fields: current
 * listeners, status, peak, max, unique listeners, bitrate and song, e.g.
 * {@code <html><body>3,1,5,32,2,128,Artist - Title</body></html>}. A failed lookup hands
 * TrackInfo2.empty() to the listener; a DialogListener first gets onError.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** The page could not be read (no answer, or an HTTP error); onError gets the stream url. */
    static final int ERROR_NO_ANSWER = -1;
    /** The page does not hold the seven status fields; onError gets the stream url. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Hears why a lookup failed, then gets its result. */
    interface DialogListener {
        void onError(String streamUrl, int code);

        void onTrackInfo(TrackInfo2 trackInfo);
    }

    private final DialogListener dialogListener;
    private String streamUrl;
    private int errorCode;

    ShoutcastInfoTask(Listener listener) {
        super(listener);
        dialogListener = null;
    }

    ShoutcastInfoTask(DialogListener listener) {
        super(listener::onTrackInfo);
        dialogListener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... streamUrls) {
        streamUrl = streamUrls[0];
        errorCode = ERROR_NOT_STATUS_PAGE;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A SHOUTCAST v1 server answers other user agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Matcher body;
            try (Scanner page = new Scanner(connection.getInputStream(), "UTF-8")) {
                body = BODY.matcher(page.useDelimiter("\\A").hasNext() ? page.next() : "");
            } finally {
                connection.disconnect();
            }
            String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
            if (fields.length == 7) {
                int[] numbers = new int[6];
                for (int i = 0; i < 6; i++) {
                    numbers[i] = Integer.parseInt(fields[i].trim());
                }
                errorCode = 0;
                return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
            }
        } catch (NumberFormatException e) {
            // not a status page
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
        }
        return TrackInfo2.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        if (errorCode != 0 && dialogListener != null) {
            dialogListener.onError(streamUrl, errorCode);
        }
        super.onPostExecute(trackInfo);
    }
}
