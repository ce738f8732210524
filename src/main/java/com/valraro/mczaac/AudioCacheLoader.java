/*
 * Loads a saved cache file on the service's worker thread and reports the outcome by local
 * broadcast. onHandleIntent reads the file through the static read, which AudioCacheUpdater also
 * calls. Only a successful read registers the map with AudioCacheService, but one broadcast is
 * sent whatever the result. The request's FILENAME and MERGE_AND_DELETE extras go back unchanged,
 * so the receiver can tell which load finished and what to do with the map.
 */
package com.valraro.mczaac;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it under
 * that name: LOADED, FILE_NOT_FOUND or ERROR, each carrying the MERGE_AND_DELETE extra it got.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.valraro.mczaac.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valraro.mczaac.extra.FILENAME", fileName);
        broadcast.putExtra("com.valraro.mczaac.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valraro.mczaac.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the named file of the app's files folder into a new map.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map has no delete listener, but trimming while reading still deletes the files of
        // the downloaded items it drops.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            cacheMap.read(in);
        }
        return cacheMap;
    }
}
