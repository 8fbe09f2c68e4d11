/*
 * Reads a cache map file from app-private storage on the IntentService worker thread and registers
 * the parsed map with AudioCacheService under the file's name. Each request ends with exactly one
 * local broadcast, whose action is BROADCAST_BASE plus the result word, and which carries every
 * extra of the request back.
 */
package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map file FILENAME, registers the map with AudioCacheService.putCacheMap and
 * replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_BASE = "com.mivorio.dev722938.app820717.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        // A missing file is checked first, so that its absence is reported apart from a read or
        // parse failure.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, read(this, filename));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST_BASE + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to its file and its
        // options.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is collected before decoding, so a UTF-8 character split across two
            // 8192-byte reads is still decoded correctly.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        }
    }
}
