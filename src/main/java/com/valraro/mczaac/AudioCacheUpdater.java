/*
 * Saves a finished download into a cache file on a worker thread, in the foreground. It uses the
 * map registered under the file name, or else reads the map from the file, or else starts an empty
 * one. It then records the item and writes the whole map back through AudioCacheSaver.write. The
 * outcome goes out as a local broadcast carrying KEY, and on success also the path and the
 * autoplay details needed to play it.
 */
package com.valraro.mczaac;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME), when
 * that file is no longer the service's current one: SET_DOWNLOADED marks KEY downloaded at PATH
 * and writes the file, then answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before the action check, so the service is in the foreground whatever the intent
        // asks.
        AudioCacheSaver.startForeground(this);
        if (!"com.valraro.mczaac.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.valraro.mczaac.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valraro.mczaac.extra.KEY");
        String path = intent.getStringExtra("com.valraro.mczaac.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valraro.mczaac.extra.KEY", key);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            // A map read from the file here is not registered with AudioCacheService, so the
            // change lives only in the file. A missing file starts an empty map instead of
            // failing.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and downloaded are set before the status, so a status listener of a registered
            // map already sees the finished item. Each call adds the key if it is absent.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
            broadcast.setAction("com.valraro.mczaac.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.valraro.mczaac.extra.PATH", path);
            broadcast.putExtra("com.valraro.mczaac.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.valraro.mczaac.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT");
            // Passed on even when null, so the receiver reads null for a request that had none.
            broadcast.putExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.valraro.mczaac.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
