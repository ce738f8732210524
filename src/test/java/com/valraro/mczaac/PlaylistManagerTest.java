/*
 * Tests the playlist manager service by building it under Robolectric with action intents, idling
 * every looper so that its worker and broadcasts finish, and then checking the local broadcasts,
 * the static current playlist and the status that readStatus returns. setUp installs a one-track
 * playlist with id p1 as the current playlist, so that save and expand work on known data. Action
 * and broadcast strings are the manager's prefix plus action. or broadcast. and a name.
 */
package com.valraro.mczaac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Taken from the manager itself, so the strings built here follow it.
     */
    private static final String PREFIX = Audioplayer_1598319235_8b90a72b7e_PlaylistManager.getPrefix();

    private Application app;
    /**
     * Local broadcasts that match the five actions below, in arrival order; last reads the newest.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Without the default category, broadcasts that carry it would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Playlist playlist = new Playlist("p1", "Morning", "me", "notes", "info", "cover.png");
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "audio"));
        // Set statically before every test, which also replaces any playlist an earlier test left
        // behind.
        Audioplayer_1598319235_8b90a72b7e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        // Saves the current playlist to p.json in the app's files directory, which must be
        // reported as PLAYLIST_SAVED.
        run(action("SAVE").putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_FILENAME, "p.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertTrue(app.getFileStreamPath("p.json").exists());

        // The current playlist is cleared so that every field checked below must have come from
        // the file.
        Audioplayer_1598319235_8b90a72b7e_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.createLoadIntent(app, "p.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("p1", last().getStringExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audioplayer_1598319235_8b90a72b7e_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", loaded.title);
        assertEquals("cover.png", loaded.image);
        assertEquals("first", loaded.tracks.get(0).description);
        // The loaded playlist is also handed to AudioService.loadedPlaylist, and the persisted
        // status reads FRESH.
        assertEquals(loaded, AudioService.loadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.readStatus(app));
    }

    @Test
    public void aLoadThatFailsSaysWhy() throws Exception {
        run(action("SAVE").putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_FILENAME, "old.json"));
        // Sleeping 20 ms and then loading with a maximum age of 10 ms makes the saved file older
        // than allowed (20 > 10), so the load reports STALE instead of loading.
        Thread.sleep(20);
        run(load("old.json").putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertNotLoaded(PlaylistStatus.STALE);

        // A name with no file behind it gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        run(load("none.json"));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // An empty name is reported as a failure rather than as a missing file: it sends ERROR and
        // leaves ERROR_LOADING.
        run(load(""));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFileThatCantBeParsedLeavesTheStatusLoading() throws Exception {
        // Writes text that is not valid JSON. The failed parse must leave the status at LOADING,
        // so the loading-or-expanding check still answers true while the expanding and saving
        // checks answer false.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        run(load("bad.json"));

        assertNotLoaded(PlaylistStatus.LOADING);
        assertTrue(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void expandsThePlaylistAndSavesIt() {
        // Passes the resource array ids for files, titles, descriptions and track types, with a
        // save to x.json afterwards. The first broadcast must be PLAYLIST_EXPANDED and the last
        // PLAYLIST_SAVED, so the expansion finishes before the save.
        run(expand().putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_FILENAME, "x.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // The expanded playlist keeps id p1, now holds two tracks and is also put in
        // AudioService.expandedPlaylist; the final status is SAVED, not EXPANDED.
        Playlist expanded = Audioplayer_1598319235_8b90a72b7e_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals(expanded, AudioService.expandedPlaylist);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void aCancelStopsTheLoadAndTheExpansion() {
        run(action("SAVE").putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_FILENAME, "c.json"));
        // One service instance takes all three commands, with startIds 1 to 3, so the earlier
        // CANCEL is still in force for both the load and the expansion. c.json was saved first, so
        // without the cancel the load would succeed.
        ServiceController<Audioplayer_1598319235_8b90a72b7e_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.class, action("CANCEL"))
                        .create().startCommand(0, 1);

        controller.withIntent(load("c.json")).startCommand(0, 2);
        idleAll();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.readStatus(app));

        controller.withIntent(expand()).startCommand(0, 3);
        idleAll();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        // The ERROR for the cancelled expansion still names the playlist by its id.
        assertEquals("p1", last().getStringExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.readStatus(app));
    }

    private void assertNotLoaded(PlaylistStatus status) {
        // Checks that the broadcast's STATUS extra is the enum's name and that readStatus, which
        // takes only a Context, returns the same status.
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals(status.name(), last().getStringExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_STATUS));
        assertEquals(status, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.readStatus(app));
    }

    private Intent action(String name) {
        // An explicit intent made of the action, no data URI and the manager class as the
        // component.
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1598319235_8b90a72b7e_PlaylistManager.class);
    }

    private Intent load(String filename) {
        return Audioplayer_1598319235_8b90a72b7e_PlaylistManager.createLoadIntent(app, filename);
    }

    private Intent expand() {
        return action("EXPAND")
                .putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Does the host's part: starts the manager with the intent and lets its worker and the
     * broadcasts run.
     */
    private void run(Intent intent) {
        // Builds a new instance on each call, unlike the cancel test, which keeps one controller
        // so that its CANCEL applies to later commands.
        Robolectric.buildService(Audioplayer_1598319235_8b90a72b7e_PlaylistManager.class, intent)
                .create().startCommand(0, 1);
        idleAll();
    }

    private void idleAll() {
        // Idles every looper so that the worker handles the intent, then the main looper once more
        // so that the broadcasts it posted are delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // Throws if nothing was received, which fails the test.
        return received.get(received.size() - 1);
    }
}
