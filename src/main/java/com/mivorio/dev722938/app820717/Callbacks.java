package com.mivorio.dev722938.app820717;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's info from its server's SHOUTcast status page, executed with the
 * stream's URL. The page is /7.html on the stream's host and port; its body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A reply without seven fields fails with code -1, one with a number that does not parse with
 * -3 (both with the reply's text); a failed fetch with -2.
 */
public class Callbacks extends TrackInfoTask<String> {

    public interface Callback {

        void onResult(ShoutcastInfo info);

        void onError(String text, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;
    private ShoutcastInfo info;
    private String text;
    private int code;

    public Callbacks(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            text = fetch(urls[0]);
        } catch (IOException e) {
            text = e.getMessage();
            code = -2;
            return null;
        }
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            code = -1;
            return null;
        }
        try {
            info = new ShoutcastInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            code = -3;
        }
        return null;
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast servers answer other clients with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (info != null) {
            callback.onResult(info);
        } else {
            callback.onError(text, code);
        }
    }
}
