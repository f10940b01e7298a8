package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class that downloads a file on a background thread.
 */
public class FileDownloader
        extends IntentService {

    /**
     * The URI currently being downloaded.
     */
    private volatile String fromUri;

    /**
     * The progress tracker of the current download.
     */
    ProgressTracker progress;
    /**
     * Volatile because these are written on the main thread in onStartCommand and onDestroy and
     * read on the worker thread that runs onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;

    /**
     * The local broadcast manager instance.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Creates the download service.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use the local broadcast manager for communicating
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag both the service and the tracker so a running transfer sees the stop request on its
        // next progress report.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; each download starts uncancelled.
        if ("net.mivorio.dev260045.app804495.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev260045.app804495.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev260045.app804495.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.OVERWRITE", true);

        // The error broadcast may carry a null URI here.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over success, even if a file was returned.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (downloadedFile != null) {
            sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Cancel requests are checked here rather than in onHandleIntent, because the service handles
     * one intent at a time and a queued cancel would only be seen after the download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check for cancellation
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev260045.app804495.FileDownloader.action.CANCEL")) {

                // Get most of the parameters
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
                long timestamp = intent.getLongExtra("net.mivorio.dev260045.app804495.extra.TIMESTAMP", 0);
                // A zero on either side always matches. Otherwise the cancel must not be older
                // than the running download: with 1000 running, 999 is ignored and 1000 or 1001
                // cancels.
                boolean validTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running; an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {

                    // Cancel the download
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }

                    // Reports the URI of the running download, not the one in the cancel request.
                    sendCancelledBroadcast(this.fromUri, intent);

                    // Bring down the service
                    stopSelf();
                }
            }
        }

        // Cancel intents also reach super and are queued for onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the initiating intent extras to the broadcast as well
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        // Then put in the specific data last to make sure they're used
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", fromUri);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the initiating intent extras to the broadcast as well
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        // Then put in the specific data last to make sure they're used
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the initiating intent extras to the broadcast as well
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        // Then put in the specific data last to make sure they're used
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the initiating intent extras to the broadcast as well
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        // Then put in the specific data last to make sure they're used
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE", errorMessage);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        // Get a local reference to the file
        File destination = new File(toPath);
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destination = new File(destination, filename);
        }

        // If the file already exists, just return it
        if (!overwrite && destination.exists()) {
            // Returns before any DOWNLOADING or PROGRESS broadcast, so the caller only receives
            // DOWNLOADED.
            return destination;
        }

        // Need to ensure it isn't possible to put the radio into low power mode
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock l = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (l != null) {
                // Not reference counted, so the single release in the finally block fully undoes
                // this acquire.
                l.setReferenceCounted(false);
                try {
                    l.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                sendDownloadingBroadcast(fromUri, destination.getAbsolutePath(), intent);

                // Published to the field before the transfer so onDestroy and onStartCommand can
                // flag it while it runs.
                this.progress = new ProgressTracker(fromUri, new Intent(intent));
                ProgressTracker tracker = this.progress;

                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                // Get a connection to the target
                HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // A FileNotFoundException is an IOException, so this takes the same error
                        // broadcast and null return as a failed transfer.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.saveToFile(connection, destination, tracker);
                }

            } catch (IOException e) {
                // Put error to log
                e.printStackTrace();

                // Broadcast the failure
                sendErrorBroadcast(fromUri, e.getMessage(), intent);

                // Return null even though we probably did write something
                return null;
            }
        } finally {
            // Runs on every exit, including the early null return and any
            // IllegalArgumentException.
            if (l != null && l.isHeld()) {
                l.release();
            }
        }

        return destination;
    }

    /**
     * Helper class that handles progress tracking and broadcasting
     */
    private final class ProgressTracker
            implements HttpHelper.TransferListener {

        private String fromUri;
        private Intent extras;
        private long totalBytes;
        volatile boolean cancelled;

        /**
         * Creates a progress tracking transfer listener instance.
         *
         * @param fromUri The URI this track is corresponding to.
         * @param extras  The extras that should be forwarded in the broadcast.
         */
        ProgressTracker(String fromUri, Intent extras) {
            this.fromUri = fromUri;
            this.extras = extras;
        }

        @Override
        public final int getBufferSize() {
            // Use approximately 5% of the total content size, but at least 2 MiB
            int minSize = 2 * 1024 * 1024;
            // For 100 MiB this gives 5 MiB; for 10 MiB it gives 0.5 MiB, raised to 2 MiB. A zero
            // or negative total also gives 2 MiB. The double-to-int cast saturates at
            // Integer.MAX_VALUE rather than wrapping.
            return Math.max((int) (totalBytes * 0.05), minSize);
        }

        @Override
        public final boolean reportProgress(long writtenBytes) {
            // When cancelled, don't report anything
            if (!cancelled) {
                sendProgressBroadcast(fromUri, writtenBytes, totalBytes, extras);
            }
            // The returned flag tells the caller whether the transfer has been cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private void sendProgressBroadcast(String fromUri,
                                           long progressBytes,
                                           long totalBytes,
                                           Intent intent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Send the initiating intent extras to the broadcast as well
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }

            // Then put in the specific data last to make sure they're used
            broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.PROGRESS_BYTES", progressBytes);
            broadcastIntent.putExtra("net.mivorio.dev260045.app804495.extra.TOTAL_BYTES", totalBytes);

            broadcaster.sendBroadcast(broadcastIntent);
        }

    }
}
