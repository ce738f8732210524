/*
 * Declares what a bound caller can do with the current cache: start or delete downloads, and read
 * or change single items by their URI. StatusListener lets a caller hear about changes without
 * polling.
 */
package com.valraro.mczaac;

import android.app.PendingIntent;

/**
 * The audio cache as a bound caller sees it: AudioCacheService implements it, and ServiceBinder
 * hands the service to the caller.
 */
public interface AudioCacheManager {

    /**
     * Told of every status change of an item of the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayListener);

    boolean downloadItem(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemTempPath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemStatusAndProgress(String fromUri, int progress, CacheItem.Status status);

    void setItemSaved(String fromUri, boolean saved);

    String getCacheDirectory();
}
