package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloading the request in a
 * service on a separate handler thread.
 * <p/>
 * Progress is reported via local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Base intent action. Clients should not use this.
     */
    private static final String EXTENDED_ACTION_BASE = "com.mivorio.dev722938.app820717.FileDownloader";

    /**
     * Base for the names of the extras.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev722938.app820717";

    /**
     * Service input intent to cancel a download in progress.
     *
     * <p>Optional {@link #EXTRA_FROM_URI} if not specified, the single active download will be cancelled</p>
     * <p>Optional {@link #EXTRA_TIMESTAMP} if specified, only cancel if this is not older than the download currently in progress</p>
     */
    public static final String ACTION_CANCEL = EXTENDED_ACTION_BASE + ".action.CANCEL";

    /**
     * Broadcast sent when downloading has started.
     *
     * <p>Will contain {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH}</p>
     */
    public static final String BROADCAST_DOWNLOADING = EXTENDED_ACTION_BASE + ".broadcast.DOWNLOADING";

    /**
     * Downloading progress broadcast sent while {@link #BROADCAST_DOWNLOADING downloading} is in progress.
     *
     * <p>Will contain {@link #EXTRA_FROM_URI}, {@link #EXTRA_PROGRESS_BYTES} and {@link #EXTRA_TOTAL_BYTES}</p>
     */
    public static final String BROADCAST_PROGRESS = EXTENDED_ACTION_BASE + ".broadcast.PROGRESS";

    /**
     * Error broadcast sent when the parameters are invalid or {@link #BROADCAST_DOWNLOADING downloading} failed.
     *
     * <p>Will contain {@link #EXTRA_FROM_URI} and {@link #EXTRA_ERROR_MESSAGE}.</p>
     * <p>If this broadcast is detected, the user should stop listening for {@link #BROADCAST_PROGRESS} and further {@link #BROADCAST_ERROR} broadcasts for this {@link #EXTRA_FROM_URI}</p>
     */
    public static final String BROADCAST_ERROR = EXTENDED_ACTION_BASE + ".broadcast.ERROR";

    /**
     * Downloading cancelled broadcast sent when a download is cancelled
     * in response to {@link #ACTION_CANCEL} or because the service is destroyed.
     *
     * <p>Will contain {@link #EXTRA_FROM_URI}.</p>
     * <p>If this broadcast is detected, the user should stop listening for {@link #BROADCAST_PROGRESS} and further {@link #BROADCAST_ERROR} broadcasts for this {@link #EXTRA_FROM_URI}</p>
     */
    public static final String BROADCAST_CANCELLED = EXTENDED_ACTION_BASE + ".broadcast.CANCELLED";

    /**
     * Downloading complete broadcast sent when a download completed.
     *
     * <p>Will contain {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH}</p>
     * <p>If this broadcast is detected, the user should stop listening for {@link #BROADCAST_PROGRESS}, {@link #BROADCAST_ERROR} and {@link #BROADCAST_CANCELLED} broadcasts for this {@link #EXTRA_FROM_URI}</p>
     */
    public static final String BROADCAST_DOWNLOADED = EXTENDED_ACTION_BASE + ".broadcast.DOWNLOADED";

    /**
     * Download time stamp extra to compare when cancelling a download in progress.
     *
     * May be specified for a download request and for {@link #ACTION_CANCEL}.
     */
    public static final String EXTRA_TIMESTAMP = EXTRA_BASE + ".extra.TIMESTAMP";

    /**
     * Download source URI extra.
     * <p>The extra is a String representation of a URI.</p>
     *
     * Must be specified for a download request.
     * <p>May be specified for {@link #ACTION_CANCEL} to cancel just one download.</p>
     */
    public static final String EXTRA_FROM_URI = EXTRA_BASE + ".extra.FROM_URI";

    /**
     * Download destination path extra.
     * <p>The extra is a String representation of a file system path.</p>
     *
     * Must be specified for a download request.
     */
    public static final String EXTRA_TO_PATH = EXTRA_BASE + ".extra.TO_PATH";

    /**
     * Downloading progress extra.
     * <p>The extra is the number of bytes downloaded so far.</p>
     *
     * Will be returned as result of {@link #BROADCAST_PROGRESS downloading} being broadcast.
     */
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + ".extra.PROGRESS_BYTES";

    /**
     * Downloading total bytes extra.
     * <p>The extra is the number of bytes to download.</p>
     *
     * Will be returned as result of {@link #BROADCAST_PROGRESS downloading} being broadcast.
     */
    public static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + ".extra.TOTAL_BYTES";

    /**
     * Downloading error extra.
     * <p>The extra is a text error message.</p>
     *
     * Will be returned as result of {@link #BROADCAST_ERROR downloading error} being broadcast.
     */
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + ".extra.ERROR_MESSAGE";

    /**
     * Downloading accept header extra.
     * <p>The extra is a String representation of an HTTP accept header passed on to {@link UrlDownloader#get}.</p>
     */
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + ".extra.ACCEPT_HEADER";

    /**
     * Downloading unacceptable MIME types extra.
     * <p>The extra is an ArrayList of String representations of MIME types passed on to {@link UrlDownloader#get}.</p>
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + ".extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Downloading overwrite if exists extra.
     * <p>The extra is a boolean telling whether an existing file should be downloaded again; defaults to true.</p>
     */
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + ".extra.OVERWRITE";

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent writes these on
     * the worker thread; fromUri and timestamp describe the download being handled now.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; the cancel paths set its flag so its next progress callback
     * reports cancellation.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before the parent teardown so the running download can stop at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String i_fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long i_timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A stale cancel is ignored only when both stamps are nonzero and the cancel
                    // is older, e.g. cancel 100 against download 200; a 0 on either side never
                    // ignores.
                    boolean ignore = i_timestamp != 0 && timestamp != 0 && i_timestamp < timestamp;
                    // No URI cancels whatever is active regardless of timestamp; an empty URI
                    // never matches; otherwise it must equal the current URI and not be stale.
                    if (i_fromUri == null || (i_fromUri.length() > 0 && i_fromUri.equals(fromUri) && !ignore)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the URI of the active download, not the one in the cancel
                        // request, after copying the request's extras.
                        broadcastCancelled(fromUri, intent);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has dealt with a cancel; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // Kept in fields so cancel requests arriving on the main thread can be matched against
        // this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwriteIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing source or destination sends only an error; the URI in it may be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, accept, unacceptable, overwriteIfExists, intent);

        // Cancellation is checked first, so a cancelled download never reports completion even if
        // a file was returned; a null result means an error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if (downloaded != null) {
            broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file after downloading, or at once without downloading when it exists and
     * overwriting is off; returns null after an IOException. Throws IllegalArgumentException when
     * no file name can be guessed for a directory target.
     */
    private File downloadFile(String fromUri, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent intent) {
        if (fromUri != null && to != null) {
            File toFile;
            File toLocation = new File(to);
            // A directory target gets a file name guessed from the URL; any other path is used as
            // the file itself.
            if (toLocation.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toLocation, filename);
            }
            else {
                toFile = toLocation;
            }
            if (overwriteIfExists || !toFile.exists()) {
                // keep the Wi-Fi radio awake while downloading
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        // A failed acquire is only logged; the download proceeds without the lock.
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String to1 = toFile.getAbsolutePath();
                    broadcastDownloading(fromUri, to1, intent);
                    // The listener gets its own copy of the request so its extras are separate
                    // from the incoming intent.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    if (cancelled) {
                        progressListener.cancelled = true;
                    }
                    UrlDownloader.get(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    return toFile;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                }
                finally {
                    // Runs on every exit, including errors; isHeld covers the case where acquire
                    // failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            else {
                return toFile;
            }
        }
        return null;
    }

    /**
     * Every broadcast first copies the request's extras so receivers get them back, then writes
     * its own extras over any with the same name.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent inIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_DOWNLOADING);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) {
            outIntent.putExtras(inIntent.getExtras());
        }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastDownloaded(String fromUri, String toFile, Intent inIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_DOWNLOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) {
            outIntent.putExtras(inIntent.getExtras());
        }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastCancelled(String fromUri, Intent inIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_CANCELLED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) {
            outIntent.putExtras(inIntent.getExtras());
        }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastError(String fromUri, String error, Intent inIntent) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) {
            outIntent.putExtras(inIntent.getExtras());
        }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * One per download; sends progress broadcasts carrying the request's extras.
     */
    final class ProgressListener implements UrlDownloader.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String sourceFromUri, Intent sourceIntent) {
            fromUri = sourceFromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        /**
         * Interval is 5% of the total or 2 MB, whichever is larger: 100 MB gives 5 MB, 10 MB gives
         * 2 MB, an unknown total of 0 gives 2 MB. The int cast caps very large totals at
         * Integer.MAX_VALUE.
         */
        @Override
        public final int getProgressInterval() {
            //Send progress event every 5% or 2MB (whichever is higher)
            return Math.max((int) (0.05d * (double) totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Returns the cancel flag; once it is set no further progress broadcasts go out.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
