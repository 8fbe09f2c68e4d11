package com.mivorio.dev722938.app820717;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's map of track key (its URI) to CacheItem, holding at most capacity items: the
 * one used least recently makes way, and its downloaded file is deleted. The files lie in one
 * directory on external storage; an item keeps only its file's name.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Told of every change of an item, with the item's state.
     */
    PlaylistLoadTask.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of this key, or the empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.getEmptyItem();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The setters add an item for a key the map does not hold.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = obtain(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        String fileName = new File(path).getName();
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev722938.app820717/cache/audio").getPath();
    }

    /**
     * The path of the file of a key, or of a file name the screens read from an item; "" when the
     * key has no file.
     */
    public synchronized String getPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String fileName = (item != null) ? item.fileName : keyOrFileName;
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A path in the cache directory for the file of a key, named after its URL.
     */
    public String buildPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Takes in the items of another map; an item of this map keeps its place where it has a
     * downloaded file and the other's has none.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                    changed(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("fileName", item.fileName).put("cached", item.cached).put("size", item.size));
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.fileName = object.getString("fileName");
            item.cached = object.getBoolean("cached");
            item.size = object.getInt("size");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }
}
