/*
 * Collects five tag strings from a MediaMetadataRetriever whose data source the caller has already
 * set. read fills each field from its metadata key, falls back from the year key to the date key,
 * and returns null instead of an object whose fields are all null.
 */
package com.mivorio.dev722938.app820717;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
    public String genre;
    public String title;

    /**
     * The tags of the retriever's data source; null when it has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Some files carry only a date tag. In that case year holds the date string exactly as the
        // retriever gives it.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (info.artist == null && info.album == null && info.year == null && info.genre == null
                && info.title == null) {
            return null;
        }
        return info;
    }
}
