package com.mivorio.dev722938.app820717;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the playlists of the screens.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Playlists that the managers have loaded, by id, for a play request that names one.
     */
    static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * Makes a playlist that a manager has loaded available to the service.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * The playlist with this id has been expanded anew, so a copy loaded before is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
