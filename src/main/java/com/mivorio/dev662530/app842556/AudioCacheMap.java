package com.mivorio.dev662530.app842556;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's record: for each track URL, its CacheItem. The files live in one folder on
 * shared storage. Saved and loaded as JSON by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {
    /** Hears that merge() removed a duplicate file. */
    public interface FileRemovedListener {
        void onFileRemoved(String fromUri, String toPath, boolean success);
    }

    /** The map file the screens make current in AudioCacheService. */
    static final String SHARED_FILE = "audio_cache.dat";

    /** A map that holds nothing, for a service that has none yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    public volatile FileRemovedListener fileRemovedListener;
    public volatile StatusListener statusListener;

    public AudioCacheMap(FileRemovedListener fileRemovedListener) {
        this.fileRemovedListener = fileRemovedListener;
    }

    /** The screens' current map, null before a screen has bound the cache service. */
    static AudioCacheMap shared() {
        return AudioCacheService.getCacheMap(SHARED_FILE);
    }

    /** The folder the cached files are in. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev662530.app842556/files/audio_cache").getAbsolutePath();
    }

    /** A new file path in the cache folder for the URL: "a.mp3" from a URL ending in a.mp3, tagged so URLs never share one. */
    public String generatePath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isAvailable(String url) {
        CacheItem item = items.get(url);
        return item != null && item.available;
    }

    /** The file of a tracked URL; any other key is taken as a file name in the cache folder. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        synchronized (this) {
            track(url).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setAvailable(String url, boolean available) {
        track(url).available = available;
    }

    public synchronized void setPath(String url, String path) {
        track(url).fileName = new File(path).getName();
    }

    public synchronized void setProgress(String url, int progress) {
        track(url).progress = progress;
    }

    /**
     * Takes in the other map's tracks. Where both track a URL, an available file wins; when both
     * are available under different names, the other map's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String url = entry.getKey();
            CacheItem their = entry.getValue();
            String duplicate = null;
            synchronized (this) {
                CacheItem mine = items.get(url);
                if (mine == null || (!mine.available && their.available)) {
                    items.put(url, their);
                } else if (mine.available && their.available && !mine.fileName.equals(their.fileName)) {
                    duplicate = new File(getDirectory(), their.fileName).getAbsolutePath();
                }
            }
            if (duplicate != null) {
                boolean removed = new File(duplicate).delete();
                FileRemovedListener listener = fileRemovedListener;
                if (listener != null) {
                    listener.onFileRemoved(url, duplicate, removed);
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                    .put("available", item.available).put("state", item.state.name()).put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.track(entry.getString("url"));
            item.fileName = entry.getString("fileName");
            item.available = entry.getBoolean("available");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
