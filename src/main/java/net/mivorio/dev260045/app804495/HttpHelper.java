package net.mivorio.dev260045.app804495;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for downloads.
 */
public final class HttpHelper {
    /**
     * Reports the progress of a transfer.
     */
    public interface TransferListener {
        int getBufferSize();

        /** Returns true when the transfer has been cancelled. */
        boolean reportProgress(long writtenBytes);

        void setTotalBytes(long totalBytes);
    }

    /** Opens (but does not yet connect) a connection; a null accept or user agent is not sent. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** True when the response's content type (without its parameters) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String type = connection.getContentType();
        return type != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the response body to the file, reporting the bytes written after each read, and stops
     * when the listener says the transfer was cancelled. An error status throws an IOException.
     */
    public static void saveToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        try {
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                long written = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (listener.reportProgress(written))
                        break;
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
