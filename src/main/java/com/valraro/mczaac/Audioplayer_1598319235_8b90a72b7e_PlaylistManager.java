/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so the static readStatus and is... accessors can check progress from any
 * component that has a context. The current playlist lives in a static field. A successful load or
 * expand replaces it, and expand and save read it, so those two intents need a playlist loaded or
 * set first. A cancel arrives through onStartCommand on the main thread. It sets the cancelled
 * flag and marks the running cache or expander cancelled, and onHandleIntent checks those flags
 * after each long step.
 */
package com.valraro.mczaac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598319235_8b90a72b7e_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is replaced only by a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Private preferences file that holds only the last status, under PREF_STATUS, stored as the
     * enum constant's name.
     */
    private static final String PREFS_NAME =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.action.CANCEL";

    // Local broadcast actions
    private static final String BROADCAST_SAVED =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.broadcast.ERROR";


    // State handling
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the job in progress so onStartCommand and onDestroy, on the main thread, can mark it
     * cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistCache cache;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so any load or expand this instance still
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    // Playlist
    static final String EXTRA_FILENAME =
            "com.valraro.mczaac.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays for an expand intent; an extra that is absent is read as 0.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.valraro.mczaac.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.valraro.mczaac.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valraro.mczaac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valraro.mczaac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID =
            "com.valraro.mczaac.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.valraro.mczaac.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valraro.mczaac.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valraro.mczaac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Android builds the service through this public no-argument constructor; the string names the
     * worker thread.
     */
    public Audioplayer_1598319235_8b90a72b7e_PlaylistManager() {
        super("Audioplayer_1598319235_8b90a72b7e_PlaylistManager");
    }

    /**
     * Static factory method for creating a service intent to load a playlist.
     * @param context
     * @param filename The filename of the playlist to be loaded
     * @return intent to be used to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intents are for communication between components or from your app to the outside world.
        // An intent can be used to start an activity, to start a service, and to deliver a message
        // An intent can specify an action to be performed by the activity or service, and contain
        // the data upon which the activity or service should act.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a playlist loaded through this intent is never rejected as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the file with the given name
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        // A new cache for each load is stored in the field so a cancel from onStartCommand reaches
        // this job and not an earlier one.
        this.cache = new Playlist.PlaylistCache();

        // all fail cases return null
        if (this.cache != null) {
            try {

                // check if playlist is stale
                long entryTime = System.currentTimeMillis();
                // entryTime is taken before loading, so the age is measured from when loading
                // started, not when it finished.
                this.cache.load(this, filename);
                // A cancel sets the cache state to CANCELLED. Returning null lets onHandleIntent
                // report CANCELLED_LOADING.
                if (!this.cache.isCancelled()) {
                    // returns if failed
                    if (this.cache.state == Playlist.PlaylistCache.CacheState.FAILED) {
                        // Status stays LOADING here, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // with LOADING as its status.
                        return null;
                    }
                    if (maxAgeMilliSec > 0L) {
                        long age = entryTime - this.cache.timestamp;
                        // A negative age means the cache timestamp lies after entryTime, which
                        // also counts as stale. Example: max age 86,400,000 and timestamp
                        // 90,000,000 ms before entry give an age above the limit, so the result is
                        // STALE.
                        if (age < 0L || age > maxAgeMilliSec) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                } else {
                    return null;
                }

                // create a playlist
                Playlist playlist = new Playlist(this.cache, this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the loaded broadcast and
                // replaces currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Static accessor for the last status set when loading or expanding the playlist
     * @return the last status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException
        // if the stored string matches no constant.
        PlaylistStatus statusObj = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            statusObj = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return statusObj;
    }

    /**
     * @return the prefix for this class
     */
    public static String getPrefix() {
        // Matches the prefix of PREFS_NAME and of the ACTION_ and BROADCAST_ strings. The EXTRA_
        // keys use the shorter "com.valraro.mczaac.PlaylistManager.extra." prefix.
        return "com.valraro.mczaac.Audioplayer_1598319235_8b90a72b7e.PlaylistManager.";
    }

    /**
     * Static accessor for the current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist without changing the stored status or sending any
        // broadcast.
        Audioplayer_1598319235_8b90a72b7e_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING. The
        // error broadcast leaves out the filename when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The snapshot goes into the cache field, but onDestroy skips cancelling it while
            // status is SAVING.
            this.cache = new Playlist.PlaylistCache(playlist);
            try {
                this.cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers set the status before broadcasting, because broadcastError and the not-loaded
     * broadcast read it back from the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePrefsStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void savePrefsStatus(String prefKey, PlaylistStatus valueState) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, valueState.name());
                // commit writes synchronously on the worker thread, so readStatus on any thread
                // sees the new value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure causes apart only by this status name, so setStatus must be
        // called before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static accessor for the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static accessor to test whether we are expanding the playlist
     * @return true if an expanding is going on
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it works from any context even when no
        // service instance exists.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static accessor to test whether we are loading or expanding the playlist
     * @return true if a loading or expanding is going on
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Static accessor
     * @return true if a saving or expanding is going on
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. Otherwise a pending or running load is marked
        // cancelled and a pending or running expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.cache != null) && ((this.cache.state == Playlist.PlaylistCache.CacheState.PENDING) || (this.cache.state == Playlist.PlaylistCache.CacheState.RUNNING))) {
                this.cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     *
     * Executes the loading or saving or expanding of the playlist (is started from an
     * Intent and runs in a separate worker thread, off the main thread).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in arrival order, on the single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent.
                final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // Cancellation is checked before the result. A playlist that finished loading
                    // just before a cancel is dropped and reported as CANCELLED_LOADING, even
                    // though AudioService was already told.
                    if (this.cancelled || ((this.cache != null) && this.cache.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // if not cancelled or error, broadcast the playlist loaded
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a load that succeeds and is not
                            // cancelled.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the cache ended in FAILED.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it fails with ERROR_EXPANDING and no ids.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. The save then fails in savePlaylist with
                    // ERROR_SAVING after the playlist has already been expanded.
                    boolean autoSave = ((!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist newPlaylist = null;
                    // expand, then handle error or cancel or success
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.title);
                                if (this.expander != null) {
                                    // All four extras must name existing string-array resources.
                                    // An id of 0 from an absent extra makes getStringArray throw
                                    // Resources.NotFoundException, which is not caught here.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the source playlist's creator, annotation, info and
                                    // image onto the expander before expanding.
                                    this.expander.creator = playlist.creator;
                                    this.expander.annotation = playlist.annotation;
                                    this.expander.info = playlist.info;
                                    this.expander.image = playlist.image;
                                    newPlaylist = this.expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .getPlaylist();
                                }
                            }
                        }
                    }
                    // A cancel during expand wins over any result, and the error carries the id of
                    // the source playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the expanded broadcast, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Overriding the onstartcommand to perform an action for the cancel intent
     * when an intent starts the service, then onHandleIntent() code is invoked on a separate
     * thread, IntentService code will still terminate the operation at the appropriate moment
     * and call the onDestroy() method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the running job. super still queues the cancel intent,
        // and onHandleIntent does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.cache != null) {
                this.cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever is still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
