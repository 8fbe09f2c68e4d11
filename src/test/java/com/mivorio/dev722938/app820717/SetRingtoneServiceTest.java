/*
 * Checks that SetRingtoneService, given an asset track, its asset folder and a ringtone type,
 * copies the asset into a Ringtones folder, inserts the copy into the MediaStore and makes the new
 * row the default ringtone, then replies by local broadcast. A small provider stands in for the
 * MediaStore, keeps the values of the last insert and gives every row id 7. The test registers a
 * receiver for both reply actions and runs onHandleIntent itself. It then idles the main looper so
 * that queued broadcasts arrive before the checks.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * This prefix is shared by the service's action and extra names; the receiver strips it so
     * that replies read "RINGTONE_SET" or "ERROR".
     */
    private static final String BASE = "com.mivorio.dev722938.app820717.SetRingtoneService.";

    /**
     * The MediaStore, as far as the service and RingtoneManager use it.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that the test can read what the service inserted; each insert overwrites it,
         * so it holds only the latest values.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under the "media" authority, so the service's and
        // RingtoneManager's MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BASE + "RINGTONE_SET");
        filter.addAction(BASE + "ERROR");
        // An intent matches a filter only if the filter has each of the intent's categories, so
        // replies that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(BASE.length()));
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(BASE + "AUDIO_ITEM", new AudioItem("tone.ogg", "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(BASE + "AUDIO_FOLDER", "Audio345608/playlist_0");
        intent.putExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calls onHandleIntent directly on the test thread, so all of the service's work is done
        // before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper; idling it fills replies.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one reply, and it is not ERROR.
        assertEquals(List.of("RINGTONE_SET"), replies);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals("content://media/external/audio/media/7", String.valueOf(ringtone));
        ContentValues values = MediaStoreProvider.inserted;
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The DATA column holds the path of the copy, which must sit in a Ringtones folder and
        // match the asset byte for byte.
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", copy.getParentFile().getName());
        try (InputStream asset = context.getAssets().open("Audio345608/playlist_0/tone.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }
}
