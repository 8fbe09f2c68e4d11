package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or the file's)
 * and saves it. Replies SAVED, CANCELLED (the downloaded file is gone) or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_BASE = "com.mivorio.dev722938.app820717.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.PATH");
        String result = "SAVED";
        if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                map.setDownloaded(key, true);
                map.setPath(key, path);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST_BASE + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
