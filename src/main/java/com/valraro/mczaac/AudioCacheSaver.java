/*
 * Saves a registered cache map to its file on a worker thread, running as a foreground service,
 * then reports the outcome by local broadcast. The static write is shared with AudioCacheUpdater,
 * and so is startForeground.
 */
package com.valraro.mczaac;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, in the
 * foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, so the service goes to the foreground soon after it starts, even
        // when there is no map to save.
        startForeground(this);
        String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // No map registered under this name means there is nothing to write, so ERROR is reported
        // and the file is left alone.
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.valraro.mczaac.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valraro.mczaac.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the named file in the app's files folder.
     */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and the map's lock is held
        // through the whole write, so other threads can't change the map part way through.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    /**
     * A service started with startForegroundService calls this soon after it starts. The channel
     * "audio_cache" is made by AudioCacheService, which starts the cache file services.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
        // startForeground needs a non-zero id, and a resource id is never zero.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
