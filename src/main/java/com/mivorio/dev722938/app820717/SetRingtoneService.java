/*
 * Handles one intent at a time on the IntentService worker thread. First it picks the public
 * directory from the sound type. Next it puts the track's bytes into a file there, either by an
 * HTTP download or by a stream copy from an asset or a local path. Then it replaces any MediaStore
 * row for that path and makes the newly inserted row the default for the type. An IOException or
 * SecurityException at any step turns the reply into ERROR, and the reply then goes out by local
 * broadcast.
 */
package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies it (AUDIO_ITEM, an asset of AUDIO_FOLDER, a local file or a URL) to the public
 * folder of that sound type, adds it to the MediaStore and makes it the default. Replies
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys and the reply actions, so receivers listen for BASE +
     * "RINGTONE_SET" and BASE + "ERROR".
     */
    static final String BASE = "com.mivorio.dev722938.app820717.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // An intent without a type is handled as a ringtone.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Alarm and notification get their own folders. Every other value, including an
            // unknown one, goes to the ringtones folder.
            File directory = Environment.getExternalStoragePublicDirectory(
                    (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is not checked. If the folder cannot be made, opening the
            // output file fails later with an IOException, which ends in ERROR.
            directory.mkdirs();
            File file;
            if (item.type == AudioItem.TrackType.URL) {
                // The file name is derived from the URL alone, since no content disposition or
                // MIME type is passed.
                file = new File(directory, URLUtil.guessFileName(item.uri, null, null));
                // Asks for audio and refuses a text/html reply, so a web page served instead of
                // the track ends in ERROR. No progress callback is used.
                UrlDownloader.get(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
            } else {
                // Only the last name component of the path is kept, so the copy lands directly in
                // the chosen folder. For example, "sounds/tone.ogg" becomes "tone.ogg".
                file = new File(directory, new File(item.uri).getName());
                // Assets are opened under folder + "/" + uri. Try-with-resources closes both
                // streams even when the copy fails.
                try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                        : new FileInputStream(item.uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Only the flag that matches the type is true. An unknown type leaves all three flags
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A track set before is in the MediaStore already: its row is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // A null uri means the provider did not add the row. That is turned into an
            // IOException, so it is reported as ERROR like a failed copy.
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("Not added to the MediaStore: " + path);
            }
            // A SecurityException from this call or from the storage calls above is caught below,
            // just like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BASE + result);
        // The default category lets the reply reach receivers whose filter lists that category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
