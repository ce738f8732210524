/*
 * Handles one download request at a time on the IntentService worker thread. Each run reports
 * DOWNLOADING, then normally ends with one of DOWNLOADED, ERROR or CANCELLED, with PROGRESS
 * broadcasts in between. Every broadcast echoes the request's file extras, so AudioCacheService
 * can match it to an item and its cache file. The volatile stopped flag is the only state shared
 * with the main thread: it is set when the service is destroyed and read between chunks.
 */
package com.valraro.mczaac;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and tells AudioCacheService how it goes through local
 * broadcasts. The file is written to the item's temp path first and moved to TO_PATH when whole.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.valraro.mczaac.FileDownloader.broadcast.";
    /**
     * The least time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // The running download sees this and ends with CANCELLED.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String toPath = intent.getStringExtra("com.valraro.mczaac.extra.TO_PATH");
        File target = new File(toPath);
        File temp = new File(toPath + CacheItem.TEMP_SUFFIX);
        // Sent before the existence check, so even a request answered from an existing file goes
        // through DOWNLOADING first.
        broadcast("DOWNLOADING", intent);
        // Without OVERWRITE, an existing target counts as done and nothing is fetched.
        if (!intent.getBooleanExtra("com.valraro.mczaac.extra.OVERWRITE", false) && target.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.valraro.mczaac.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error. For example, a 404 gives "HTTP 404"
            // followed by the server's reason phrase.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valraro.mczaac.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before comparing, so "Audio/MPEG; charset=x" matches
            // an entry "audio/mpeg", and entries must be lowercase to match. Without the extra or
            // the header, any type is accepted.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long bytes = 0L, lastProgressTime = 0L;
            File folder = target.getParentFile();
            if (folder != null) {
                // The result of mkdirs is ignored. A folder that can't be made shows up as an
                // IOException when the temp file is opened.
                folder.mkdirs();
            }
            // Writing to the temp file means a partial download never sits at TO_PATH, where the
            // existence check above would take it for a finished one.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after a read, so the chunk just read is dropped when stopping.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS;
                    // after that at most one is sent every 250 ms. For example, chunks at 0, 100
                    // and 300 ms after the first one send two broadcasts in all.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = withFileExtras(new Intent(BROADCAST_PREFIX + "PROGRESS"), intent);
                        progress.putExtra("com.valraro.mczaac.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.valraro.mczaac.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // Both streams are closed by now, so the temp file is complete before it is moved or
            // deleted.
            if (stopped) {
                temp.delete();
                broadcast("CANCELLED", intent);
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(intent);
            } else {
                temp.delete();
                broadcastError(intent, "Unable to move the download to " + toPath);
            }
        } catch (IOException e) {
            // Any connection, read or write failure, including a malformed URL, removes the
            // partial file.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path once the connection is open, including the early returns.
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = withFileExtras(new Intent(BROADCAST_PREFIX + "DOWNLOADED"), request);
        intent.putExtra("com.valraro.mczaac.extra.AUTOPLAY", request.getBooleanExtra("com.valraro.mczaac.extra.AUTOPLAY", false));
        // Added only when the request carried one.
        PendingIntent autoplayIntent = request.getParcelableExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        send(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = withFileExtras(new Intent(BROADCAST_PREFIX + "ERROR"), request);
        intent.putExtra("com.valraro.mczaac.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void broadcast(String event, Intent request) {
        send(withFileExtras(new Intent(BROADCAST_PREFIX + event), request));
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as the request gave them.
     */
    private static Intent withFileExtras(Intent intent, Intent request) {
        intent.putExtra("com.valraro.mczaac.extra.FROM_URI", request.getStringExtra("com.valraro.mczaac.extra.FROM_URI"));
        intent.putExtra("com.valraro.mczaac.extra.TO_PATH", request.getStringExtra("com.valraro.mczaac.extra.TO_PATH"));
        intent.putExtra("com.valraro.mczaac.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.valraro.mczaac.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
