/*
 * A mutable record with public fields. AudioCacheMap changes it only under its lock and gives
 * callers copies.
 */
package com.valraro.mczaac;

/**
 * One cached URI: where its file is, how far its download has come and whether it is on disk.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A download in progress is written to the item's path with this ending, then moved.
     */
    static final String TEMP_SUFFIX = ".part";

    public String path = "";
    public int progress;
    public Status status = Status.READY;
    public boolean downloaded;

    CacheItem() {
    }

    /**
     * Copies every field, so the copy can be changed without touching the original.
     */
    CacheItem(CacheItem other) {
        path = other.path;
        progress = other.progress;
        status = other.status;
        downloaded = other.downloaded;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getTempPath() {
        // An empty path gives "" rather than ".part", so an item without a file has no temp path.
        return path.isEmpty() ? "" : path + TEMP_SUFFIX;
    }
}
