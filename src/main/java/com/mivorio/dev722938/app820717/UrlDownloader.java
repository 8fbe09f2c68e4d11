package com.mivorio.dev722938.app820717;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP.
 */
public final class UrlDownloader {

    /**
     * Told the size of the body, then the bytes read so far every getProgressInterval() bytes; a
     * true reply from onProgress stops the download.
     */
    public interface ProgressCallback {
        void setTotalBytes(long total);

        int getProgressInterval();

        boolean onProgress(long bytes);
    }

    private UrlDownloader() {
    }

    /**
     * Writes the body of a GET of url to the file. A reply that is not 200 OK, or whose content
     * type is one of unacceptableMimeTypes, throws with a message and writes nothing. A download
     * that fails or is stopped leaves no file behind. The callback may be null.
     */
    public static void get(String url, File to, String accept, Collection<String> unacceptableMimeTypes,
                           ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            if (callback != null) {
                callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            }
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = (callback != null) ? callback.getProgressInterval() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                        nextProgress = bytes + callback.getProgressInterval();
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
