/*
 * Runs an Android service that keeps the current audio cache map, starts downloads, loads and
 * saves for it through other services, and relays their results to the rest of the app as local
 * broadcasts. Requests arrive as onStartCommand actions or as calls to the AudioCacheManager
 * methods on the bound service. Each request starts a worker service with a file name or URI. The
 * matching receiver class later reads the worker's reply broadcast and updates the map, the
 * pending-state fields and the download notification. Cache maps are kept by file name in a static
 * registry, so any code in the process can look one up through getCache. The service stays in the
 * foreground while activeDownloadCount is above zero, and it saves the current map when the last
 * download ends and, if it changed, on destroy.
 */
package com.valraro.mczaac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * At most one save and one load are tracked at a time, named by pendingSaveName and
 * pendingLoadName, and the receivers drop replies whose file name does not match.
 * LocalBroadcastManager delivers to the receivers on the main thread, the same thread as the
 * lifecycle callbacks, so the instance fields are read and written without locks.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Static, so it outlives each service instance and is shared by every caller of getCache and
     * registerCache. It is created lazily as a ConcurrentHashMap by registerCache and is never
     * reset to null in this class.
     */
    private static Map<String, AudioCacheMap>           audioCacheMaps;
    private static final String ACACHE_PREFS_NAME       = "AudioCacheService";
    /**
     * Key prefix for the not-found flags written by markNotFound; for a file named "a.cache" the
     * flag key is "notfound_a.cache", stored in the private preferences file named by
     * ACACHE_PREFS_NAME.
     */
    private static final String ACACHE_PREF_PREFIX      = "notfound_";
    /**
     * Declared before currentCache, so it is already set when the currentCache initializer below
     * passes it to the new map; field initializers run in textual order, and declaring it later
     * would hand the map null. It reports a finished map-driven deletion as DELETED, or as an
     * ERROR carrying the formatted message and the URI.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Both hold System.currentTimeMillis values and start at 0. A change time later than the save
     * time means the current map has unsaved changes; hasUnsavedChanges and the ONLY_IF_CHANGED
     * save action both test this, so a fresh service has nothing to save until a status change or
     * a load.
     */
    private long                                        lastSaveTime, lastChangeTime;
    /**
     * File name of the save or load now in progress, or empty when none. A second request for the
     * same name is skipped, and reply broadcasts naming any other file are ignored.
     */
    private String                                      pendingSaveName, pendingLoadName;
    String                                              currentFileName = "";
    /**
     * A file name to load once the pending save reports back as saved, cancelled or failed; empty
     * means nothing is waiting.
     */
    private String                                      queuedFileName = "";
    /**
     * Replaced in onCreate when it is null or EMPTY, and set to null in onDestroy; the accessor
     * methods below fall back to empty results while it is null.
     */
    AudioCacheMap                                       currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    private AudioCacheSaverReceiver                     saverReceiver;
    private AudioCacheLoaderReceiver                    loaderReceiver;
    private FileDownloaderReceiver                      downloaderReceiver;
    private AudioCacheUpdaterReceiver                   updaterReceiver;
    private NotificationManager                         notificationManager;
    private NotificationCompat.Builder                  notificationBuilder;
    /**
     * URIs whose downloads this service is tracking. It is set back to null rather than left empty
     * once the last URI is removed, so every reader needs a null check, as isPendingDownload has.
     */
    private Set<String>                                 pendingDownloads;
    /**
     * Counts foreground notification starts not yet matched by a finished, cancelled or failed
     * download. It is clamped at 0 whenever it drops, and reaching 0 saves changes and leaves the
     * foreground.
     */
    private int                                         activeDownloadCount;
    LocalBroadcastManager                               localBroadcastManager;
    /**
     * Optional extra observer that gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener                              listener;
    /**
     * Attached to the current map as its statusListener. Every status change stamps
     * lastChangeTime, which is what later makes saveIfChanged write the map; it then broadcasts
     * STATUS_CHANGE and forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles the downloader's five broadcasts. An event counts for this service when it names
     * currentFileName as its cache file or when its URI is in the current map; other events are
     * dropped, except that a DOWNLOADED for another cache file is handed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            boolean decrement; long progress, total; String fromUri, toPath;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.valraro.mczaac.extra.AUDIO_CACHE_FILENAME");
            // startDownload stamps each request with currentFileName, so a match means the
            // download was started for the map now in use; a missing extra never matches.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            // Marks the item as downloading and tracks it as pending, so the later DOWNLOADED,
            // CANCELLED or ERROR for it counts activeDownloadCount down. No return is needed here,
            // because every later branch tests a different action.
            if ("com.valraro.mczaac.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.valraro.mczaac.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.valraro.mczaac.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.valraro.mczaac.extra.TO_PATH");
                        // Flag and status are both updated before the autoplay intent and the
                        // DOWNLOADED broadcast go out.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Sending a cancelled PendingIntent throws CanceledException, which is
                        // swallowed so that the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.valraro.mczaac.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayListener = intent.getParcelableExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT");
                            if (autoplayListener != null) {
                                try {
                                    autoplayListener.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }
                        // Read before the URI is removed below, since after removal
                        // isPendingDownload would return false and the counter would never be
                        // decreased for this download.
                        decrement = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloadCount--;
                            // Example: with two downloads running, the first completion takes the
                            // count from 2 to 1 and nothing else happens. The next one takes it to
                            // 0, which saves the map if it changed and drops the foreground state;
                            // stopForeground(true) also removes the notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED whose file name differs from currentFileName, even
                    // when the block above has already updated the current map because that map
                    // also holds the URI.
                    if (!isCurrentFile) {
                        // Record the download in the cache file it was requested for.
                        toPath = intent.getStringExtra("com.valraro.mczaac.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // Started as a foreground service. All extras of the downloader's
                            // broadcast are copied first, and then the file name, KEY and PATH are
                            // set, so these three override any copied values.
                            // AudioCacheUpdaterReceiver handles the updater's SAVED, CANCELLED and
                            // ERROR broadcasts.
                            Intent remoteIntent = new Intent("com.valraro.mczaac.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                remoteIntent.putExtras(intent.getExtras());
                            }
                            remoteIntent.putExtra("com.valraro.mczaac.extra.AUDIO_CACHE_FILENAME", fileName);
                            remoteIntent.putExtra("com.valraro.mczaac.extra.KEY", fromUri);
                            remoteIntent.putExtra("com.valraro.mczaac.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, remoteIntent);
                        }
                    }
                }
                return;
            }
            // Only the shared notification is updated here; no status, pending set or counter
            // changes. Missing byte counts default to 0.
            if ("com.valraro.mczaac.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    progress = intent.getLongExtra("com.valraro.mczaac.extra.PROGRESS_BYTES", 0L);
                    total = intent.getLongExtra("com.valraro.mczaac.extra.TOTAL_BYTES", 0L);
                    toPath = intent.getStringExtra("com.valraro.mczaac.extra.TO_PATH");
                    String fileDescription = "";
                    if (toPath != null) {
                        // Only the last path segment is shown, so "/sdcard/audio/a.mp3" becomes
                        // "a.mp3". A backslash is tried only when there is no forward slash, and a
                        // path with neither is shown whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fileDescription = toPath.substring(lastSlash + 1);
                        } else {
                            fileDescription = toPath;
                        }
                    }
                    // Both byte counts are narrowed to int for setProgress. Notifying with the
                    // same id that startForeground used replaces the foreground notification in
                    // place instead of adding a second one.
                    Notification notification = getNotificationBuilder().setContentText(fileDescription)
                            .setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Same bookkeeping as a finished download, but the item gets CANCELLED status, and no
            // broadcast is sent beyond the status change.
            if ("com.valraro.mczaac.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    decrement = (isCurrentFile || isPendingDownload(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A non-empty message is sent out with the URI in FILE; otherwise a generic ERROR with
            // an empty FILE is sent. The counter is handled as it is for a cancel.
            if ("com.valraro.mczaac.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.valraro.mczaac.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMsg);
                    } else {
                        broadcastError();
                    }
                    decrement = (isCurrentFile || isPendingDownload(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the saver. Only a reply naming pendingSaveName counts. Each of the
     * three outcomes clears the pending name and then starts any queued load, so a load waiting
     * behind a save runs once the save is over, whatever its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valraro.mczaac.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or an error
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader in two modes, chosen by the MERGE_AND_DELETE extra: merging
     * another file's map into the current one, or a plain load of currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valraro.mczaac.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.valraro.mczaac.extra.MERGE_AND_DELETE", false)) {
                        boolean found = false;
                        // A cache loaded from another file is merged with the current one,
                        // becomes the current cache, and its file is deleted.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry by its file name;
                            // when none is registered, nothing changes and no LOADED is broadcast.
                            AudioCacheMap remoteCache = getCache(fileName);
                            if (remoteCache != null) {
                                found = true;
                                remoteCache.deleteListener = deleteListener;
                                remoteCache.statusListener = statusListener;
                                if (remoteCache != currentCache && currentCache != null) {
                                    // The entries of the old current map are merged into the
                                    // loaded map, which then becomes current.
                                    remoteCache.mergeFrom(currentCache);
                                }
                                currentCache = remoteCache;
                                // Registered again under currentFileName, so the merged map is
                                // what the next save of the current file writes. The removal of
                                // the other name below leaves it reachable only under the current
                                // name.
                                registerCache(currentFileName, currentCache);
                                File file = getFileStreamPath(fileName);
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    }).execute(absolutePath);
                                }
                                // Records in preferences that the merged file is gone, though its
                                // delete task has only been started at this point.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (found) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // activateCache makes the registered map for this file current and merges
                        // the previous map into it. If no map is registered, it makes an empty one
                        // and calls startLoad. When this load was the pending one, pendingLoadName
                        // still equals this name, so that call sends nothing; pendingLoadName is
                        // cleared only afterwards.
                        activateCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // A load counts as a change, so the loaded and merged contents are written
                        // by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                // A cancel is reported only for the pending load, so a reply for a load that has
                // since been replaced goes unreported.
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found; otherwise it is
                // reported as an error, but only when it was the pending load.
                if (intent.getBooleanExtra("com.valraro.mczaac.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
                // Errors from a merge load are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.valraro.mczaac.extra.MERGE_AND_DELETE", false) &&
                        fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent from FileDownloaderReceiver. A URI this
     * service tracks as pending is removed and counted down on every outcome. SAVED also
     * broadcasts DOWNLOADED, for both tracked and untracked URIs, while CANCELLED and ERROR
     * broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valraro.mczaac.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valraro.mczaac.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.valraro.mczaac.extra.PATH");
                    if (intent.getBooleanExtra("com.valraro.mczaac.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayListener = intent.getParcelableExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT");
                        if (autoplayListener != null) {
                            try {
                                autoplayListener.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }
                    // Same count-down as in FileDownloaderReceiver, with the pending check done
                    // before the URI is removed.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valraro.mczaac.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.valraro.mczaac.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valraro.mczaac.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Builds the notification channel, makes sure a current map exists with the status listener
     * attached, and registers the four receivers with the local broadcast manager. Each
     * registration is guarded by a null check, so a receiver is not registered twice.
     */
    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // one given to the builder in getNotificationBuilder. The channel has low importance, no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map, so this only replaces it when it is null
        // or the shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Without this, the map's status changes would neither stamp lastChangeTime nor be
        // broadcast.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valraro.mczaac.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valraro.mczaac.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valraro.mczaac.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valraro.mczaac.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valraro.mczaac.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valraro.mczaac.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valraro.mczaac.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valraro.mczaac.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.valraro.mczaac.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so replies that arrive later find no receiver here, and
     * then saves the map if it changed. The save must come before currentCache is cleared, because
     * saveIfChanged reads currentFileName and currentCache.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the map may stay in the static registry after this
        // service is gone, and its callbacks would otherwise still reach this instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service, and an unknown action is ignored. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are waiting.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.valraro.mczaac.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.valraro.mczaac.AudioCache.action.SAVE_CACHE")) {
            String fileNameExtra = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
            // A missing or empty file name falls back to currentFileName; if both are empty,
            // startSave does nothing.
            if ((fileNameExtra == null || fileNameExtra.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileNameExtra = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save runs only when a change came after the last
            // successful save, the same test as hasUnsavedChanges.
            if (intent.getBooleanExtra("com.valraro.mczaac.extra.ONLY_IF_CHANGED", false)) {
                if (lastChangeTime > lastSaveTime) {
                    saveCache(fileNameExtra);
                }
            } else {
                saveCache(fileNameExtra);
            }
        } else if (action.equals("com.valraro.mczaac.AudioCache.action.LOAD_CACHE")) {
            String fileNameExtra = intent.getStringExtra("com.valraro.mczaac.extra.FILENAME");
            if ((fileNameExtra == null || fileNameExtra.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileNameExtra = currentFileName;
            }
            // Uses the same fallback to currentFileName; startLoad skips a name that is already
            // loading.
            startLoad(fileNameExtra);
        } else if (action.equals("com.valraro.mczaac.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.valraro.mczaac.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
            // A missing AUTOPLAY_INTENT extra gives null, which startDownload treats as no
            // listener.
            startDownload(fromUri,
                    intent.getBooleanExtra("com.valraro.mczaac.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valraro.mczaac.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.valraro.mczaac.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valraro.mczaac.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Puts the map under the name, or removes the entry when the map is null. A null or empty name
     * is ignored, and the registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(fileName, cacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Size passed to every new AudioCacheMap built in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Sets the flag to true under the prefixed key; apply() writes in the background without
     * reporting failure. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(ACACHE_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(ACACHE_PREF_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when no change followed the last save. startSave also ignores an empty
     * currentFileName, so a service that never had a file name does not save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * The set is created lazily as an ArraySet; adding a URI that is already pending has no
     * effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every call must be matched by one count-down in the receivers, or the service stays in the
     * foreground. All downloads share one notification id, so a second call only replaces the
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. Callers set the content text on each use, since the builder keeps the
     * last text set. It is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // AudioCacheManager implementation:

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayListener) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if ((currentCache != null) && fromUri != null && fromUri.length() > 0) {
            String path;
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                path = currentCache.getPath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory before the downloader writes into it; mkdirs just
                // returns false when the directory already exists.
                new File(currentCache.getDirectory()).mkdirs();
                // The new path is stored in the map first, and the intent below reads it back with
                // getPath.
                String tempPath = currentCache.generatePath(fromUri);
                currentCache.setPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valraro.mczaac.extra.FROM_URI", fromUri);
                intent.putExtra("com.valraro.mczaac.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.valraro.mczaac.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valraro.mczaac.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so the reply can be matched
                // against currentFileName, or routed to the updater if the current file has
                // changed in the meantime.
                intent.putExtra("com.valraro.mczaac.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.valraro.mczaac.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayListener != null) {
                    intent.putExtra("com.valraro.mczaac.extra.AUTOPLAY_INTENT", autoplayListener);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("com.valraro.mczaac.extra.OVERWRITE", false);
                ArrayList<String> ua = new ArrayList<>();
                ua.add("text/html");
                // Responses of type text/html are listed as unacceptable to the downloader.
                intent.putStringArrayListExtra("com.valraro.mczaac.extra.UNACCEPTABLE_MIME_TYPES", ua);
                // The count goes up once per started download, matching the single count-down that
                // its final reply triggers.
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        // Downloads without overwrite or autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected() && currentCache.isDownloaded(fromUri)) {
                final String path = currentCache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The callback updates the map that the deletion started from, which stays
                        // set when the current map changes or the service is destroyed.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else { // The file is already deleted.
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isItemDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Null-safe for both the set, which is null when nothing is pending, and the URI.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemTempPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemStatusAndProgress(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemSaved(String fromUri, boolean saved) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, saved);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName; startSave
     * also registers the map under that name.
     */
    final void saveCache(String fileName) {
        startSave(fileName, currentCache);
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Skips a name that is already being saved. The map is registered under the name before the
     * saver starts, so it can be found by that name through getCache.
     * ContextCompat.startForegroundService starts it as a foreground service on Android 8.0 and
     * later and with startService before that.
     */
    private void startSave(String fileNameExtra, AudioCacheMap cacheMap) {
        if (fileNameExtra != null && fileNameExtra.length() > 0 && cacheMap != null) {
            if (!fileNameExtra.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileNameExtra, cacheMap);
                intent.putExtra("com.valraro.mczaac.extra.FILENAME", fileNameExtra);
                pendingSaveName = fileNameExtra;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the registered map for fileName current, or else a new empty map while a load for that
     * file is requested. With checkPriorCache, the entries of the previous map are merged into the
     * registered one. currentFileName is set last in both cases.
     */
    final void activateCache(String fileName, boolean checkPriorCache) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            startLoad(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (checkPriorCache && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for a name
     * with no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Starts the loader unless the same name is already loading. Only one name is tracked, so
     * loading a different file replaces pendingLoadName, and later CANCELLED or ERROR replies for
     * the earlier name are ignored. A queued request for this name is cleared, since it is now
     * running.
     */
    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valraro.mczaac.extra.FILENAME", fileName);
            pendingLoadName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The broadcast methods below send only through LocalBroadcastManager, so they reach receivers
     * in this app's process and not other apps.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FROM_URI", fromUri);
        intent.putExtra("com.valraro.mczaac.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FROM_URI", fromUri);
        intent.putExtra("com.valraro.mczaac.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FROM_URI", fromUri);
        intent.putExtra("com.valraro.mczaac.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FROM_URI", fromUri);
        intent.putExtra("com.valraro.mczaac.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, and the URI goes under FILE rather than FROM_URI.
     */
    void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.STATUS", status.name());
        intent.putExtra("com.valraro.mczaac.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, so receivers cannot tell which item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError and differs only by the message and by the URI
     * in FILE.
     */
    void broadcastErrorMessage(String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.valraro.mczaac.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with only the file name to tell them
     * apart.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.valraro.mczaac.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valraro.mczaac.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
}
