/*
 * Thread-safe table of cache items, keyed by uri, for one cache file. Setters create a missing
 * item on demand and report each change to listener after releasing the lock. The map also picks
 * unused file names in the external "audio" directory and converts to and from the JSON array that
 * the loader, saver and updater services read and write. All item access goes through synchronized
 * methods or blocks, and callers get copies rather than the live items.
 */
package com.mivorio.dev710696.app786578;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the track's uri. Every change is told to listener.
 * The methods are synchronized: the screens, the cache service and its worker services share a
 * map.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    /** A map that belongs to no cache file. */
    static final AudioCacheMap unmappedInstance = new AudioCacheMap(null);

    /**
     * Called once per changed key with the key's new state. The call is made without this map's
     * lock held.
     */
    public CacheStatusCallback listener;
    public FileDeleteListener mapListener;

    /**
     * Insertion order is kept, so toJson writes items in the order their keys first appeared.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing it never alters the shared item or skips the change
        // notification.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // Reporting happens outside the synchronized block, so a listener that calls back into
        // this or another map does not do so while holding this lock.
        changed(key);
    }

    public synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        changed(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the item's file, "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An item with an empty fileName has no file yet, so "" is returned, as for an unknown
        // key.
        return item != null && item.fileName.length() > 0 ? getCachePath(item.fileName) : "";
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            obtain(key).fileName = new File(path).getName();
        }
        changed(key);
    }

    /**
     * A path in the cache directory that no file and no other item uses, ending like the uri.
     */
    public synchronized String createFilePath(String key) {
        // A key with no '/' gives lastIndexOf -1, so the whole key is used.
        String last = key.substring(key.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        // The base is the uri's hash as eight hex digits; negative hashes print as their
        // two's-complement bits, e.g. -1 gives "ffffffff".
        String base = String.format("%08x", key.hashCode());
        // The candidates are base.ext, base_1.ext, base_2.ext and so on. The loop ends only at the
        // first name that no item claims and no existing file has.
        for (int n = 0; ; n++) {
            String fileName = base + (n > 0 ? "_" + n : "") + extension;
            if (!isFileNameUsed(fileName) && !new File(getCachePath(fileName)).exists()) {
                return getCachePath(fileName);
            }
        }
    }

    public String getCacheDirectory() {
        return new File(MivorioApplication.getContext().getExternalFilesDir(null), "audio").getPath();
    }

    public String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Takes in the other map's items; they replace items with the same key.
     */
    public void loadFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this one's, so the two
        // locks are never held together and two maps loading from each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        // Each merged key is reported after the lock is released, including keys that replaced
        // existing items.
        for (String key : copies.keySet()) {
            changed(key);
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // These field names and state.name() must match what readJson reads back with
            // getString and valueOf.
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return array.toString();
    }

    /**
     * Entries are merged through obtain into existing items, and no change is reported to
     * listener. A missing field or an unknown state name becomes an IOException, and entries read
     * before the bad one stay applied.
     */
    synchronized void readJson(String json) throws IOException {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = obtain(object.getString("key"));
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.downloaded = object.getBoolean("downloaded");
                item.fileName = object.getString("fileName");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers must already hold this map's lock. A new item starts with CacheItem's defaults.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Linear scan over all items; callers hold the lock, as createFilePath does.
     */
    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private void changed(String key) {
        // The listener is read once into a local, so it cannot turn null between the check and the
        // call. getStatus takes the lock again briefly.
        CacheStatusCallback callback = listener;
        if (callback != null) {
            callback.onStatusChanged(key, getStatus(key));
        }
    }
}
