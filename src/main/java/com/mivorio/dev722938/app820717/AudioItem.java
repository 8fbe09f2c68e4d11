package com.mivorio.dev722938.app820717;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's folder), a local file
 * path or a URL, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the track-type arrays name them in lower case.
     */
    public enum TrackType {
        ASSET,
        FILE,
        URL,
        STREAM;

        /**
         * A live stream has no end and no file to download.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one item that stands for no item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * The same track: the same kind at the same location.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return (first == null) ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
