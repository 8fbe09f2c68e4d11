/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio items keyed by URI and
 * tied to a named cache file, and drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services by intent. Their results come back as local broadcasts to four inner
 * receivers, which are registered in onCreate and unregistered in onDestroy. The receivers update
 * item states, rebroadcast AudioCache events to clients, and keep foregroundCount and
 * pendingDownloads in step so the download notification is dropped when the last tracked download
 * ends. Maps move between this service and the saver and loader by filename through the static
 * cacheMaps. Unsaved work is detected by comparing lastChangeTime with lastSaveTime.
 */
package com.mivorio.dev722938.app820717;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is also a PlaylistLoadTask, whose StatusListener type is used for the status
 * listeners below; bound clients reach the public methods through the ServiceBinder returned by
 * onBind.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements PlaylistLoadTask {

    // Set in onCreate. Every receiver registration and every broadcast method goes through it, so
    // none of them can run before onCreate.
    LocalBroadcastManager broadcastManager;

    // Stamped by statusListener on every item state change and when a load or merge completes;
    // isChangedSinceSave compares it with lastSaveTime.
    private long lastChangeTime;
    // Stamped only when AudioCacheSaverReceiver sees SAVED for the in-flight file. For example, a
    // change at 1000 ms and a save at 900 ms count as unsaved, and a cancelled or failed save
    // leaves them unsaved.
    private long lastSaveTime;

    // Cache file that the in-memory cache belongs to, empty until switchToFile or a load sets it.
    // SAVE_CACHE and LOAD_CACHE fall back to it, and startDownload stamps it into each download so
    // that receivers can tell whether a result concerns this file.
    private String currentFilename = "";
    // File that a save is in flight for, or empty. startSavingCache will not start a second save
    // of the same name, and AudioCacheSaverReceiver only acts on results whose filename equals it.
    private String savingFilename;
    // File that a plain load is in flight for, or empty. startLoading ignores a repeat request for
    // it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are only reported when they
    // match it.
    private String loadingFilename;
    // Load to run once the current save finishes. Each saver outcome starts it if it is non-empty,
    // and it is cleared whenever that file starts loading or is loaded.
    private String pendingFilename = "";
    // Built once by getNotificationBuilder and reused, so progress updates change the same
    // notification the service went foreground with.
    private NotificationCompat.Builder notificationBuilder;

    // Given to each AudioCacheMap this service adopts. It turns a removal result into a DELETED
    // broadcast or into an ERROR broadcast carrying the formatted message with the path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Static, so maps outlive a single service instance. It is keyed by cache filename, stays null
    // until the first putCacheMap, and is a ConcurrentHashMap once created.
    private static Map<String, AudioCacheMap> cacheMaps;
    // Map for currentFilename. It is created here and recreated in onCreate if it is null or
    // EMPTY_MAP. onDestroy sets it to null, which is why every public accessor checks for null.
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Counts downloads that hold the foreground notification. It is incremented each time
    // startDownload starts the downloader, and decremented when a tracked download finishes,
    // is cancelled or fails. It is clamped at 0, and reaching 0 saves any changes and removes the
    // notification.
    private int foregroundCount;

    // Keys of downloads being tracked. The set is null rather than empty when nothing is tracked:
    // every removal nulls it once it is empty, and isPendingDownload treats null as "none".
    private Set<String> pendingDownloads;

    // Optional extra listener, called after the local broadcast when it is non-null.
    private PlaylistLoadTask.StatusListener clientStatusListener;
    // Attached to the current cache. Each state change stamps lastChangeTime, which makes
    // isChangedSinceSave true and lets the next saveIfChanged write the file. It then broadcasts
    // STATUS_CHANGE and forwards the change to clientStatusListener.
    private PlaylistLoadTask.StatusListener statusListener = new PlaylistLoadTask.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChange(key, state);
            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(key, state);
            }
        }
    };

    private NotificationManager notificationManager;

    // Each receiver is non-null exactly while it is registered: onCreate registers only null ones,
    // and onDestroy unregisters them and sets them back to null.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(final Intent intent) {
        // Wraps this instance so bound clients call its public methods directly rather than
        // through intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    // Sets up everything the receivers and broadcasts need: the notification channel on Android O
    // and later, where notifications require one; a live cache with statusListener attached; and
    // one local receiver for each helper service's result actions.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String n = getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the channel id used in getNotificationBuilder. Low
            // importance keeps progress updates silent, and secret visibility hides the
            // notification on the lock screen.
            final NotificationChannel channel = new NotificationChannel("audio_cache", n, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map; this covers a cache that was cleared to null
        // or replaced by EMPTY_MAP.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev722938.app820717.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev722938.app820717.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev722938.app820717.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app820717.FileDownloader.broadcast.ERROR");
            // Intent filter matching requires every category on an incoming intent to be listed in
            // the filter, so this lets results tagged with CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration begins with no save in flight, so no leftover saver result can
                // match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is in flight once the loader receiver is registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.mivorio.dev722938.app820717.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev722938.app820717.AudioCache.action.SAVE_CACHE")) {
                String saveFilename = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename. If both are empty,
                // startSavingCache ignores the request.
                if ((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    saveFilename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
                // last completed save; without it, the save always runs.
                if (!intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                    saveFile(saveFilename);
                }
            } else if (action.equals("com.mivorio.dev722938.app820717.AudioCache.action.LOAD_CACHE")) {
                String fileToLoad = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                if ((fileToLoad == null || fileToLoad.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    fileToLoad = currentFilename;
                }
                // startLoading ignores an empty name or a name already loading.
                startLoading(fileToLoad);
            } else if (!action.equals("com.mivorio.dev722938.app820717.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD")) {
                    // Missing boolean extras default to false, so a bare DOWNLOAD neither
                    // overwrites an existing file nor autoplays.
                    startDownload(intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI"),
                            intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev722938.app820717.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI"));
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives while the cache is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache is set to null, because the save hands the current cache to
        // the saver. It does nothing unless currentFilename is non-empty and there are unsaved
        // changes.
        saveIfChanged();
        if (cache != null) {
            // The map may stay reachable through the static cacheMaps, so its listeners are
            // detached to stop it calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    static int defaultCacheSize() {
        // Size argument used for every AudioCacheMap this service creates.
        return 1024;
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.AUDIO_CACHE_FILENAME");
            // True only for a non-null filename equal to currentFilename. For example, a download
            // started while "a" was current still counts after switching back to "a", but not
            // while "b" is current.
            final boolean broadcastChanges = (filename != null && filename.equals(currentFilename));
            if ("com.mivorio.dev722938.app820717.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (broadcastChanges || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Tracks the key even when the download was not started through
                        // startDownload, so the matching DOWNLOADED, CANCELLED or ERROR result is
                        // recognised as tracked.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.mivorio.dev722938.app820717.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (broadcastChanges || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent travels with the download and is fired once the file
                        // is in place; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Skip
                                }
                            }
                        }
                        // Read before the key is removed below, since removal would make
                        // isPendingDownload return false.
                        boolean isPendingDownload = (broadcastChanges || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Tracked downloads lower the count, which is clamped at zero. At zero,
                        // pending changes are saved and stopForeground(true) removes the progress
                        // notification.
                        if (isPendingDownload) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a file that is not current, the updater service records the download in
                    // that file instead. It gets the original extras plus filename, key and path,
                    // and its result comes back through AudioCacheUpdaterReceiver. When the
                    // current cache also holds the key, both the block above and this one run.
                    if (!broadcastChanges) {
                        // The download belongs to a cache file that is not the current one; let the updater record it.
                        final String path = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent saver = new Intent("com.mivorio.dev722938.app820717.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                saver.putExtras(intent.getExtras());
                            }
                            saver.putExtra("com.mivorio.dev722938.app820717.extra.AUDIO_CACHE_FILENAME", filename);
                            saver.putExtra("com.mivorio.dev722938.app820717.extra.KEY", key);
                            saver.putExtra("com.mivorio.dev722938.app820717.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, saver);
                        }
                    }
                }
            }
            // Progress updates the shared notification with the last path segment, using '\\' only
            // when there is no '/'. For example, "/data/c/song.mp3" becomes "song.mp3". Both byte
            // counts are cast to int for setProgress.
            if ("com.mivorio.dev722938.app820717.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (broadcastChanges || cache.hasItem(key)) {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev722938.app820717.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev722938.app820717.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.TO_PATH");
                        String filePart = "";
                        if (path != null) {
                            filePart = path;
                            int index = filePart.lastIndexOf('/');
                            if (index < 0) {
                                index = filePart.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filePart = filePart.substring(index + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev722938.app820717.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (broadcastChanges || cache.hasItem(key)) {
                        // The state is set whenever the key is known, but only a tracked download
                        // releases pendingDownloads and foregroundCount.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        if (broadcastChanges || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev722938.app820717.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (broadcastChanges || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is sent in the FILE extra of the
                        // AudioCache ERROR broadcast; otherwise broadcastError sends one with an
                        // empty FILE.
                        final String error = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev722938.app820717.extra.FILE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (broadcastChanges || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileToLoad = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                if (fileToLoad != null && fileToLoad.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.MERGE_AND_DELETE", false);
                    // Merge path: this only has an effect when the loaded file is not the current
                    // one and its map is present in cacheMaps. The current entries are merged into
                    // that map, and the map becomes cache under currentFilename. For example, with
                    // "main" current and "old" loaded, the merged map is stored under "main" and
                    // "old" is dropped.
                    if (merge) {
                        boolean notFound = false;
                        if (fileToLoad != null && fileToLoad.length() > 0) {
                            if (!fileToLoad.equals(currentFilename)) {
                                AudioCacheMap otherCache = getCacheMap(fileToLoad);
                                if (otherCache != null) {
                                    notFound = false;
                                    if (otherCache != null) {
                                        otherCache.deleteListener = deleteListener;
                                        otherCache.statusListener = statusListener;
                                        if (otherCache != cache && cache != null) {
                                            otherCache.merge(cache);
                                        }
                                        cache = otherCache;
                                        putCacheMap(currentFilename, cache);
                                    }
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The old file is removed in the background
                                    // and the result is not checked.
                                    File file = getFileStreamPath(fileToLoad);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileRemovalTask async = new FileRemovalTask(new FileRemovalTask.RemovalListener() {
                                            @Override
                                            public final void onRemoved(boolean success) {
                                                // Skip
                                            }
                                        });
                                        async.execute(path);
                                    }
                                    // Marking the file keeps loadAndMerge from queuing it again.
                                    // The flag is persistent and nothing in this class clears it.
                                    markNotFound(AudioCacheService.this, fileToLoad);
                                    if (fileToLoad != null && fileToLoad.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileToLoad);
                                    }
                                    notFound = true;
                                }
                            }
                        }
                        // LOADED is announced, and the cache counted as changed so that the merge
                        // gets saved, only when an in-memory map was actually merged.
                        if (notFound) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileToLoad);
                        }
                    } else {
                        // A plain load only applies to the current file. switchCurrentFile merges
                        // the current entries into the loaded map. If no map is found, its
                        // startLoading call is ignored because loadingFilename still equals this
                        // file at that point. A LOADED result for another file leaves
                        // loadingFilename set.
                        if (fileToLoad.equals(currentFilename)) {
                            switchCurrentFile(fileToLoad, true);
                            if (fileToLoad.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileToLoad);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Cancellation is only reported for the load this service is waiting on.
            if ("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileToLoad = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                if (fileToLoad != null && fileToLoad.equals(loadingFilename)) {
                    broadcastCancelled(fileToLoad);
                    loadingFilename = "";
                }
            }
            if ("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileToLoad = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.MERGE_AND_DELETE", false);
                // A merge source that no longer exists is marked so it is not requested again; a
                // missing file for a plain in-flight load becomes an error broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileToLoad);
                } else {
                    if (fileToLoad != null && fileToLoad.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileToLoad = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!merge && fileToLoad != null && fileToLoad.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileToSave = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                if (fileToSave != null && fileToSave.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileToSave);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileToSave = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                if (fileToSave != null && fileToSave.equals(savingFilename)) {
                    broadcastCancelled(fileToSave);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileToSave = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.FILENAME");
                if (fileToSave != null && fileToSave.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cce) {
                                // Skip
                            }
                        }
                    }
                    boolean isPendingDownload = isPendingDownload(key);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void showForegroundNotification(final Notification notification) {
        // Each call raises the count and (re)enters the foreground with the shared id. Each call
        // must be matched by one tracked finish in the receivers, or the notification stays up.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // An empty or null key is ignored, and a null map removes the entry. The map is created on
    // first use.
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, an unknown key, or before any map has been stored.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    // Writes a "notfound_"-prefixed boolean into the "AudioCacheService" preferences. apply()
    // writes in the background, while isMarkedNotFound sees the new value at once.
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(key)), true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_".concat(String.valueOf(key)), false);
            }
        }
        return false;
    }

    private void broadcastChange(final String file, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so receivers compare it as a string.
        intent.putExtra("com.mivorio.dev722938.app820717.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    // Generic failure with an empty FILE extra. Failures that have a message use
    // broadcastErrorMessage, which also sets ERROR_MESSAGE.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Sent instead of DOWNLOADING or DOWNLOADED when startDownload finds the file already on the
    // device.
    private void broadcastAlreadyCached(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void startSavingCache(final String file, final AudioCacheMap savingCache) {
        // The map is placed in cacheMaps under the file name before the saver starts. A second
        // save for a different file replaces savingFilename, so only that later file's result is
        // then matched by AudioCacheSaverReceiver.
        if (file != null && file.length() > 0 && savingCache != null && !file.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, savingCache);
            saver.putExtra("com.mivorio.dev722938.app820717.extra.FILENAME", file);
            savingFilename = file;
            // It starts as a foreground service, and the saver then has to call startForeground
            // itself on Android O and later.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    private void saveFile(final String file) {
        startSavingCache(file, cache);
    }

    final void startLoading(final String file) {
        // Starting a load records it in loadingFilename and consumes a matching pendingFilename.
        // The outcome arrives later through AudioCacheLoaderReceiver.
        if (file != null && file.length() > 0 && !file.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev722938.app820717.extra.FILENAME", file);
            loadingFilename = file;
            startService(loader);
            if (file.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // If cacheMaps has no map for the file, an empty map becomes current at once and a load is
    // started to fill it. Otherwise the stored map is adopted, and with newLoad the entries of the
    // outgoing cache are merged into it.
    private void switchCurrentFile(final String fileName, boolean newLoad) {
        AudioCacheMap loadedCache = getCacheMap(fileName);
        // loadedCache might be the AudioCacheMap that was loaded previously.
        if (loadedCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            startLoading(fileName);
        } else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusListener;
            if (newLoad && cache != null && loadedCache != cache) {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        // Set the current file.
        currentFilename = fileName;
    }

    // Registers the current map under its name before saving, so the saver sees the exact object
    // in use.
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    // Unlike saveCurrent, this runs only when a change is newer than the last completed save.
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            long currentTime = System.currentTimeMillis();
            startSavingCache(currentFilename, cache);
        }
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    final boolean isPendingDownload(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            // ArraySet stays compact for the few downloads usually in flight, and it drops
            // duplicate keys.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once on the "audio_cache" channel. Ongoing, alert-once and no timestamp let
        // repeated progress updates change the notification silently.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }


    // These accessors delegate to the current cache. After onDestroy they return defaults instead
    // of touching a null map: no-ops, false, empty strings, or CacheItem.getEmptyItem().
    public final void setItemSize(final String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSizeAndState(final String key, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(key, size, state);
        }
    }

    public final void setItemState(final String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemFlag(final String key, boolean isTrue) {
        if (cache != null) {
            cache.setDownloaded(key, isTrue);
        }
    }

    public final CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.getEmptyItem();
    }

    public final boolean hasItem(final String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(final String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFileName(final String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    // fileName must be non-null. The same file does nothing. When no file is current yet, the new
    // file's map absorbs the entries gathered so far. Otherwise the current cache is saved first
    // and the switch happens without merging.
    public final void switchToFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCurrentFile(fileName, false);
        }
    }

    // Returns true when the key is already tracked, already on disk, or a download was started. It
    // returns false when there is no cache, the key is empty, or NetworkPrefs reports no storage.
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // A downloaded flag counts only if the file still exists. Otherwise the key falls
            // through and is downloaded again, as it also is when overwrite is set.
            if (!overwrite && cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                if (new File(path).exists()) {
                    // It's already on the device
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(key, path);
                    return true;
                }
            }
            if (NetworkPrefs.isStorageAvailable()) {
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // The directory is created and the item's path is fixed before the downloader
                // starts, so the later TO_PATH in the downloader's broadcasts matches the cache's
                // path.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.buildPath(key);
                cache.setPath(key, path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", key);
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.TO_PATH", cache.getPath(key));
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell later whether the result belongs to the cache
                // file that was current at this moment.
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.mivorio.dev722938.app820717.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev722938.app820717.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification starts, with foregroundCount incremented, before the
                // downloader; the key is tracked afterwards, so its result lowers the count again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloader);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(final String key) {
        // Only QUEUED or DOWNLOADING items send a cancel request; the outcome returns as a
        // CANCELLED broadcast from the downloader.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancel = new Intent("com.mivorio.dev722938.app820717.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", key);
                cancel.putExtra("com.mivorio.dev722938.app820717.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.mivorio.dev722938.app820717.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    public final boolean downloadFile(final String url) {
        // Plain download with no overwrite and no autoplay.
        return startDownload(url, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Returns true for any item flagged as downloaded, even when its path is empty and nothing
        // is done. A file that exists is removed in the background and the listener updates the
        // item. A missing file just has its flag cleared and its state set to READY.
        if (cache != null && key != null && key.length() > 0 && NetworkPrefs.isStorageAvailable()) {
            if (cache.isDownloaded(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileRemovalTask async = new FileRemovalTask(new FileRemovalTask.RemovalListener() {
                            @Override
                            public final void onRemoved(boolean success) {
                                if (success) {
                                    cache.setDownloaded(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        async.execute(path);
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // queuedFilename must be non-null. Files marked not found and the current file are skipped.
    // The load is not recorded in loadingFilename; its result is handled by the MERGE_AND_DELETE
    // branches of AudioCacheLoaderReceiver.
    public final void loadAndMerge(final String queuedFilename) {
        if (queuedFilename.length() > 0) {
            if (!isMarkedNotFound(this, queuedFilename)) {
                if (!queuedFilename.equals(currentFilename)) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra("com.mivorio.dev722938.app820717.extra.FILENAME", queuedFilename);
                    loader.putExtra("com.mivorio.dev722938.app820717.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    // Shared by deleteListener and deleteItem, so clients get one event type whichever path
    // removed the file.
    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev722938.app820717.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


}
