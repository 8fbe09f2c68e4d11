package com.mivorio.dev722938.app820717;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its items in list order, the current item, and the play order that
 * shuffling gives. id names the playlist ("Audio345608/playlist_0") and is also the asset folder
 * its asset tracks lie in.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: a MANUAL skip always moves and wraps around; a COMPLETED track
     * follows the repeat mode.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String name;
    public String ownerClassName;
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in the order shuffle() gave them; empty until the playlist is shuffled.
     */
    int[] shuffleOrder = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist is expanded by its manager, and saved, when it holds a remote track: a URL or a
     * live stream. One of local tracks only is built where it is shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
            if (type == AudioItem.TrackType.URL || type == AudioItem.TrackType.STREAM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing playlists that a manager built on its own thread: the class lock,
     * which build() and the loader hold while they fill a playlist, makes their writes visible.
     */
    public static synchronized void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The uri of the item at the index, which is also its key in the audio cache.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps in another copy: the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same play order.
     */
    public boolean matches(Object other) {
        return this == other
                || (other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other));
    }

    /**
     * The same tracks in the same play order, as after shuffling one of them into the other.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()
                || !Arrays.equals(shuffleOrder, other.shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. Returns false, and stays, when a COMPLETED track
     * is the last one and the repeat mode is OFF; ONE_TRACK repeats the completed track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping around to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) - 1;
        currentIndex = order[(position < 0) ? order.length - 1 : position];
        return true;
    }

    private int[] playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from its parallel track arrays: files, titles, descriptions and track
     * types, passed by position. On a screen it makes a playlist straight from the resource
     * arrays, or the seed that a manager expands; in a manager it expands the seed, and can be
     * cancelled from another thread while it runs.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            if (!advance(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * The playlist built so far, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            synchronized (Playlist.class) {
                playlist.id = id;
                playlist.name = name;
                playlist.ownerClassName = ownerClassName;
                playlist.folder = id;
                playlist.expandMode = expandMode;
                playlist.repeatMode = repeatMode;
                playlist.playlistMode = playlistMode;
                playlist.items.addAll(items);
            }
            if (!advance(PlaylistLoader.LoaderState.DONE)) {
                return null;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private synchronized boolean advance(PlaylistLoader.LoaderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to an app file and loads it back. The file holds a header line (the time
     * it was saved and the playlist's own fields), then a line with the items, so that load()
     * reads the header alone and a stale file's items are never read. Setting state to CANCELLED
     * from another thread stops a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private String filename;
        private JSONObject header;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Reads the header of the saved file; timestamp then tells its age.
         */
        public void load(Context context, String filename) throws IOException {
            if (start()) {
                try (BufferedReader reader = open(context, filename)) {
                    header = new JSONObject(readLine(reader));
                    timestamp = header.getLong("timestamp");
                    this.filename = filename;
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException(e);
                }
                finish();
            }
        }

        /**
         * Reads the items of the file whose header load() has read; null when cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (header == null || !start()) {
                return null;
            }
            Playlist result = new Playlist();
            try (BufferedReader reader = open(context, filename)) {
                readLine(reader);
                JSONArray items = new JSONArray(readLine(reader));
                synchronized (Playlist.class) {
                    result.id = header.optString("id", null);
                    result.name = header.optString("name", null);
                    result.ownerClassName = header.optString("ownerClassName", null);
                    result.folder = header.optString("folder", null);
                    result.expandMode = ExpandMode.valueOf(header.getString("expandMode"));
                    result.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                    result.playlistMode = PlaylistMode.valueOf(header.getString("playlistMode"));
                    for (int i = 0; i < items.length() && !isCancelled(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        AudioItem audioItem = new AudioItem(item.getString("uri"),
                                item.optString("title", null), item.optString("description", null),
                                AudioItem.TrackType.valueOf(item.getString("type")));
                        audioItem.artist = item.optString("artist", null);
                        audioItem.album = item.optString("album", null);
                        audioItem.year = item.optString("year", null);
                        result.items.add(audioItem);
                    }
                    JSONArray order = header.getJSONArray("shuffleOrder");
                    result.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder[i] = order.getInt(i);
                    }
                    result.setCurrentIndex(header.getInt("currentIndex"));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            if (!finish()) {
                return null;
            }
            return result;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONObject header = new JSONObject();
                JSONArray items = new JSONArray();
                synchronized (Playlist.class) {
                    header.put("timestamp", System.currentTimeMillis());
                    header.put("id", playlist.id);
                    header.put("name", playlist.name);
                    header.put("ownerClassName", playlist.ownerClassName);
                    header.put("folder", playlist.folder);
                    header.put("expandMode", playlist.expandMode.name());
                    header.put("repeatMode", playlist.repeatMode.name());
                    header.put("playlistMode", playlist.playlistMode.name());
                    header.put("currentIndex", playlist.currentIndex);
                    JSONArray order = new JSONArray();
                    for (int index : playlist.shuffleOrder) {
                        order.put(index);
                    }
                    header.put("shuffleOrder", order);
                    for (AudioItem audioItem : playlist.items) {
                        JSONObject item = new JSONObject();
                        item.put("uri", audioItem.uri);
                        item.put("title", audioItem.title);
                        item.put("description", audioItem.description);
                        item.put("type", audioItem.type.name());
                        item.put("artist", audioItem.artist);
                        item.put("album", audioItem.album);
                        item.put("year", audioItem.year);
                        items.put(item);
                    }
                }
                writer.write(header.toString());
                writer.write('\n');
                writer.write(items.toString());
                writer.write('\n');
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Marks the loader running; false when it was cancelled first.
         */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Marks the loader done; false when it was cancelled meanwhile.
         */
        private boolean finish() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.DONE;
            return true;
        }

        private BufferedReader open(Context context, String filename) throws IOException {
            try {
                return new BufferedReader(new InputStreamReader(context.openFileInput(filename),
                        StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private String readLine(BufferedReader reader) throws IOException {
            String line = reader.readLine();
            if (line == null) {
                state = LoaderState.FAILED;
                throw new IOException("The playlist file ends early");
            }
            return line;
        }
    }
}
