/*
 * Runs as a foreground IntentService: onCreate promotes it with the shared cache notification, and
 * onHandleIntent handles one request at a time on the worker thread. The request's filename is
 * looked up in AudioCacheService's registry, serialized through the static write helper, and the
 * outcome is sent as a local broadcast. AudioCacheUpdater reuses both write and notification.
 */
package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, and replies
 * SAVED, CANCELLED (no map is registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_BASE = "com.mivorio.dev722938.app820717.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays SAVED unless the map is missing or write throws.
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The action is BROADCAST_BASE plus the result, e.g. BROADCAST_BASE + "SAVED"; the
        // filename extra tells a listener which save this reply answers.
        Intent reply = new Intent(BROADCAST_BASE + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's previous contents; try-with-resources closes the writer
        // and the file stream whether or not writing succeeds.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                StandardCharsets.UTF_8)) {
            writer.write(map.toJson().toString());
        }
    }

    /**
     * The notification of the cache services that run in the foreground.
     */
    static Notification notification(Context context) {
        // Both cache services pass this to startForeground under the same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
