package com.raldevel.roro;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by source URI, least recently used first. Past its capacity the least
 * recently used item is dropped and its file deleted. The map is read and written as a JSON array
 * in one of the app's private files, which AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * share.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, every put evicts the entry it just added. Setters on EMPTY therefore change
     * a detached item, and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order (true) moves an entry to the end on get and put, so iteration runs least
        // recently used first. This is the order save writes and load restores.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3, the fourth distinct put makes the size 4, and the
                // eldest entry is evicted. A capacity of 0 or less keeps nothing.
                if (size() <= capacity) {
                    return false;
                }
                // The file is deleted during the put, on the calling thread. For a synchronized
                // caller, that is while the map's lock is held.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        // An item with no file name, or whose file is already gone, deletes nothing, and the
        // callback is not told.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (null != deleteCallback) {
                    deleteCallback.onDeleteResult(key, file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Any setter adds a missing key here. That put counts as a use and can evict another item,
     * deleting its file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener runs while the map's lock is held.
        if (null != statusListener) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int bytes) {
        item(key).progress = bytes;
    }

    public synchronized void setProgressAndStatus(String key, int percentage, CacheItem.Status status) {
        // This writes the same field that setProgress fills with bytes.
        item(key).progress = percentage;
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized boolean isCached(String key) {
        // get counts as a use and moves the item to the most recent end. containsKey in contains
        // does not.
        CacheItem item = items.get(key);
        return null != item && item.cached;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The stored item is returned itself, so changes to its fields reach the map. The empty
        // item is new on each call, so writes to it are lost.
        return null != item ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.fileName : "";
    }

    /**
     * The directory plus the item's file name, or "" when the item has no file name.
     */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A file name made from the URI's last path segment that no item and no file in the directory
     * uses yet: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
     */
    public synchronized String createFileName(String fromUri) {
        // Example: a URI ending in "/x/song.mp3" gives "song.mp3". If that name is used,
        // "song-1.mp3" follows.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        if (null == segment || segment.length() == 0) {
            segment = "audio";
        }
        int dot = segment.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mix" gives ".mix-1", not "-1.mix". For
        // "a.tar.gz", only ".gz" is the extension, giving "a.tar-1.gz".
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";
        String name = segment;
        // A file on disk that no item names still blocks its name. The returned name is not
        // reserved until setFileName stores it.
        for (int i = 1; isUsed(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isUsed(String name) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the other map's items into this one. For a URI in both, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so the merged items become the most recent. Past capacity, the
        // eldest are evicted and their files deleted. The CacheItem objects are shared with the
        // other map, not copied.
        items.putAll(other.items);
    }

    /**
     * Writes the items, least recently used first, to the app's private file of that name.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // progress is not written, so every loaded item starts with progress 0.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName)
                        .put("cached", item.cached).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that save wrote. A missing file throws FileNotFoundException; a file that can't
     * be read or parsed throws another IOException.
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        // A file with more entries than capacity evicts the eldest while loading, deleting their
        // files with no callback to report it.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
                StandardCharsets.UTF_8))) {
            // Lines are joined without separators. JSON written by save is one line, and newlines
            // inside strings are escaped.
            for (String line; null != (line = reader.readLine()); ) {
                text.append(line);
            }
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("file");
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
