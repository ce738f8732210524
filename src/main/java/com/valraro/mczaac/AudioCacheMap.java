/*
 * Holds cache items in a LinkedHashMap kept in access order. Reading an item through get marks it
 * recently used, and adding one past the limit evicts the eldest through trim. Every path that
 * creates an item goes through item(), which is why the setters add an unknown URI.
 * AudioCacheSaver writes the map as a JSON array and AudioCacheLoader reads it back, and mergeFrom
 * combines two maps. Listeners are read once into a local before use, since other threads may
 * change them.
 */
package com.valraro.mczaac;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The cache items by URI, at most maxSize of them: past it the least recently used item is
 * dropped and its downloaded file deleted. The service's main thread and the helper services'
 * worker threads share maps, so every method holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onResult(String fromUri, String toPath, boolean success);
    }

    /**
     * With maxSize 0, every item that item() adds is trimmed away at once, so this map stays empty
     * and its setters keep nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;

    /**
     * Checked after each insertion: trim removes items until the size is no more than this.
     */
    private final int maxSize;
    /**
     * In access order: the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so checking a URI leaves its place in the recency
     * order unchanged, unlike getItem, isDownloaded and getPath.
     */
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * A copy of the item, or an empty item for an unknown URI.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Returning a copy keeps callers from changing the item outside the lock. An unknown URI
        // gives a fresh READY item with an empty path and is not added.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        // An unknown URI is added first, which may evict the least recently used item.
        item(fromUri).status = status;
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call can't cause a null dereference.
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        // Progress is set before the status, so a status listener that reads the item already sees
        // the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized String getTempPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // For example, a path of /cache/audio_cache/x.mp3 gives /cache/audio_cache/x.mp3.part, the
        // name FileDownloader writes to. An unknown URI or an empty path gives "".
        return item != null ? item.getTempPath() : "";
    }

    /**
     * A new file in getDirectory() for the URI, named after its last path segment.
     */
    public String generatePath(String fromUri) {
        // The random UUID prefix keeps apart two URIs with the same last segment. Characters other
        // than letters, digits, dot, underscore and hyphen become underscores, so the segment
        // "song (1).mp3" gives "song__1_.mp3". A URI with no path segment uses "audio".
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = (name == null) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), UUID.randomUUID() + "_" + name).getPath();
    }

    /**
     * A folder under java.io.tmpdir, which Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Adds the other map's items. Where both hold a URI, a downloaded item wins, else the other's.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, then applied under this one, so the
        // two locks are never held at once and two maps merging into each other can't deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // The other's item replaces ours unless ours is downloaded and the other's is not.
                // So a downloaded local item is kept over a pending copy, while of two downloaded
                // items the other's wins.
                if (own == null || !own.downloaded || entry.getValue().downloaded) {
                    // Each put counts as an access, so merged items become the most recently used,
                    // in the other map's order, and this map's older items are the first that trim
                    // drops.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * The file form of a map: a JSON array of its items, least recently used first.
     */
    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Items come out least recently used first, and read adds them in that order, so a
            // saved and reloaded map keeps its recency order. Progress is not written, so reloaded
            // items start at 0.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    synchronized void read(InputStream in) throws IOException {
        // The \A delimiter makes next() return the whole stream as one token.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            // An empty stream gives "", which is not a JSON array, so an empty file fails with an
            // IOException rather than giving an empty map.
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Each entry goes through item(). A file longer than maxSize therefore keeps only
                // its last maxSize entries, the most recently used, and the files of downloaded
                // entries dropped on the way are deleted.
                CacheItem item = item(object.getString("uri"));
                item.path = object.getString("path");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below along with the JSON errors.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers hold the lock. Creating an item may evict the eldest one, but never the new one
     * unless maxSize is 0, since the new one is now the most recently used.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used items beyond maxSize and deletes their downloaded files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with maxSize 2 and items a, b, c in that order, only a is removed.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            if (item.downloaded && !item.path.isEmpty()) {
                File file = new File(item.path);
                // A file that is already gone counts as deleted, and the listener is told either
                // way. An item that was never downloaded or has no path is dropped without a call.
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onResult(eldest.getKey(), item.path, success);
                }
            }
        }
    }
}
