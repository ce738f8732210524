/*
 * Tests the audio cache service under Robolectric against a local HTTP server that serves a fixed
 * 20000-byte song, a 404 and an HTML page. Each test drives the service by start intents, bound
 * calls or direct method calls, then plays the host's part. It pulls the helper IntentServices the
 * service started (loader, downloader, saver, updater) off the shadow application's queue, runs
 * them, and idles the loopers so their local broadcasts land. Results are checked through the
 * recorded broadcast actions, the cache maps and the files on disk. The order of runNext calls
 * matters, since a helper must have been started before it can be run.
 */
package com.valraro.mczaac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes that are joined with a name to form the service's action strings, its broadcast
     * actions and its intent extra keys; the tests rely on these spellings matching the service.
     */
    private static final String ACTION = "com.valraro.mczaac.AudioCache.action.";
    private static final String BROADCAST = "com.valraro.mczaac.AudioCache.broadcast.";
    private static final String EXTRA = "com.valraro.mczaac.extra.";
    /**
     * Filled in setUp with the byte ramp 0, 1, …, 255, 0, … (index 300 holds 44). It is both the
     * server's audio body and the expected content of a downloaded file, and its length, 20000, is
     * the Content-Length the download progress is checked against.
     */
    private static final byte[] SONG = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Every local broadcast caught by the receiver from setUp, in arrival order; tests clear it
     * before a step so that an earlier action cannot satisfy a later check.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so no test depends on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending in page.mp3 gets a small HTML body typed text/html, and every other
            // path gets SONG as audio/mpeg. A path ending in missing.mp3 still sends SONG with the
            // audio type, but with status 404, so the download can only fail on the status.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Only these broadcast actions are recorded; any other broadcast from the service never
        // reaches received.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent that carries the default category matches only a filter that lists it, so
        // without this line such broadcasts would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once with no grace period; the next test's setUp binds a new server on a new
        // port.
        server.stop(0);
    }

    @Test
    public void downloadsAnItemIntoTheCache() throws Exception {
        String uri = base + "song.mp3";
        final List<Notification> progressShown = new ArrayList<>();
        // An immutable broadcast PendingIntent that the service is expected to fire after the
        // download because AUTOPLAY is set; hasBroadcast later looks for its action among the
        // application-wide broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // After the service's own receiver, so that it sees the notification that the service shows.
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshots the download notification at every PROGRESS broadcast, so the test can read
        // the progress maximum the service put on it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressShown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.valraro.mczaac.FileDownloader.broadcast.PROGRESS"));
        // Activating the cache starts its loader, which runNext runs before the DOWNLOAD command.
        // downloads.cache is the file that is read back after the saver has run.
        service.activateCache("downloads.cache", false);
        runNext(AudioCacheLoader.class);
        // With startId 1 the service is expected to be in the foreground with the download
        // notification before the downloader has fetched anything.
        controller.withIntent(download).startCommand(0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // Runs the FileDownloader the command started; it fetches SONG from the local server, and
        // at least one PROGRESS broadcast plus DOWNLOADING and DOWNLOADED are expected.
        runNext(FileDownloader.class);

        assertTrue(actions().contains(BROADCAST + "DOWNLOADING"));
        assertTrue(actions().contains(BROADCAST + "DOWNLOADED"));
        assertTrue(service.isItemDownloaded(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        // The first progress notification already carries a maximum of 20000, the Content-Length
        // the server sent.
        assertEquals(SONG.length, progressShown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(hasBroadcast("test.AUTOPLAY"));
        // The item is expected in downloads.cache on disk only after the saver runs;
        // AudioCacheLoader.read parses that file into a map apart from the service's own.
        runNext(AudioCacheSaver.class);
        assertTrue(AudioCacheLoader.read(app, "downloads.cache").isDownloaded(uri));

        // A second DOWNLOAD for the same URI, without autoplay, must answer ALREADY_IN_CACHE and
        // still leave the foreground stopped.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        assertTrue(actions().contains(BROADCAST + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailingOrHtmlDownloadIsAnError() throws Exception {
        // Calls downloadItem directly instead of sending an intent; a true result is followed by
        // runNext finding a started FileDownloader.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            // Cleared on each pass so that the ERROR from missing.mp3 cannot satisfy the check for
            // page.mp3.
            received.clear();
            String uri = base + name;
            assertTrue(service.downloadItem(uri));
            runNext(FileDownloader.class);
            assertTrue(actions().contains(BROADCAST + "ERROR"));
            // Both the 404 and the HTML body must leave the item in ERROR, with neither the final
            // file nor its temporary file on disk.
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isItemDownloaded(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(new File(service.getItemTempPath(uri)).exists());
        }
    }

    @Test
    public void deletesADownloadedItem() throws Exception {
        String uri = base + "old.mp3";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        final File file = downloadedFile(controller.get(), uri);

        // DELETE must remove both the file and the downloaded mark; idleUntil keeps idling the
        // main looper with real sleeps until DELETED arrives, which allows for work that ends off
        // the main thread.
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);

        idleUntil(() -> actions().contains(BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(controller.get().isItemDownloaded(uri));

        // The service is destroyed before the deletion is done: the map it started from records it.
        String older = base + "older.mp3";
        // The map is taken before destroy because the checks below must read the map the DELETE
        // started from, not whatever the service holds afterwards.
        AudioCacheMap cache = controller.get().currentCache;
        final File olderFile = downloadedFile(controller.get(), older);
        // Cleared so that the DELETED from the first item cannot end the wait below.
        received.clear();
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", older)).startCommand(0, 2);
        controller.destroy();
        idleUntil(() -> actions().contains(BROADCAST + "DELETED"));
        assertFalse(olderFile.exists());
        assertFalse(cache.isDownloaded(older));
    }

    @Test
    public void boundCallsChangeItemsAndTheOldestIsDroppedPastTheSize() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        AudioCacheManager manager = ((ServiceBinder<AudioCacheManager>) service.onBind(new Intent())).getService();
        String uri = base + "a.mp3";
        File oldest = downloadedFile(service, uri);
        manager.setItemStatusAndProgress(uri, 40, CacheItem.Status.DOWNLOADING);
        assertTrue(manager.hasItem(uri));
        assertEquals(40, manager.getItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, manager.getItem(uri).status);
        assertEquals(oldest.getPath(), manager.getItemPath(uri));
        // The temporary path is always the item path with .part appended.
        assertEquals(oldest.getPath() + ".part", manager.getItemTempPath(uri));
        // Idling delivers the STATUS_CHANGE broadcast that setItemStatusAndProgress posted. It is
        // the last one received, and it carries the URI as FILE and the enum name as STATUS.
        idle();
        Intent change = received.get(received.size() - 1);
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));

        // Adds getDefaultCacheSize new READY items after the downloaded one. With a size of N the
        // cache then holds N + 1 items, one too many. The test expects exactly the oldest, the
        // first URI, to be dropped and its file deleted, while base + 0, the oldest of the new
        // items, stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            manager.setItemStatus(base + i, CacheItem.Status.READY);
        }
        idle();
        assertTrue(actions().contains(BROADCAST + "DELETED"));
        assertFalse(oldest.exists());
        assertFalse(manager.hasItem(uri));
        assertTrue(manager.hasItem(base + 0));
    }

    @Test
    public void savesTheCacheAndActivatesItInANewService() throws Exception {
        String uri = base + "saved.mp3";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        File file = downloadedFile(controller.get(), uri);
        // ONLY_IF_CHANGED is set, and downloadedFile has just changed the map, so the save is
        // expected to go ahead and write a.cache.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("a.cache").exists());
        assertTrue(actions().contains(BROADCAST + "SAVED"));

        AudioCacheService.registerCache("a.cache", null);
        // The new service must find the saved entry, with the same item path, once its own loader
        // has read a.cache; received is cleared first so that LOADED comes from this load.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.activateCache("a.cache", false);
        received.clear();
        runNext(AudioCacheLoader.class);
        assertTrue(actions().contains(BROADCAST + "LOADED"));
        assertTrue(fresh.isItemDownloaded(uri));
        assertEquals(file.getPath(), fresh.getItemPath(uri));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        Intent load = new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache");
        // The LOAD_CACHE intent is given to buildService, so startCommand delivers it; the loader
        // it starts must report ERROR for a file that does not exist and never LOADED.
        Robolectric.buildService(AudioCacheService.class, load).create().startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        assertTrue(actions().contains(BROADCAST + "ERROR"));
        assertFalse(actions().contains(BROADCAST + "LOADED"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        String uri = base + "other.mp3";
        final File other = app.getFileStreamPath("other.cache");
        try (OutputStream out = new FileOutputStream(other)) {
            // One cache entry in the JSON form the loader reads, written straight into the app's
            // files directory; its path need not exist, since only the map is checked.
            out.write(("[{\"uri\":\"" + uri + "\",\"path\":\"/music/other.mp3\",\"status\":\"DOWNLOADED\","
                    + "\"downloaded\":true}]").getBytes("UTF-8"));
        }
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setItemStatus(base + "mine.mp3", CacheItem.Status.READY);

        // The loader is started directly, not through the service, with MERGE_AND_DELETE. The
        // running service's map must gain the entry and keep mine.mp3, and the file must vanish,
        // which idleUntil waits for.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        run(AudioCacheLoader.class, merge);

        assertTrue(actions().contains(BROADCAST + "LOADED"));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals("/music/other.mp3", service.getItemPath(uri));
        assertTrue(service.hasItem(base + "mine.mp3"));
        idleUntil(() -> !other.exists());
    }

    @Test
    public void aDownloadIsRecordedInTheFileItWasStartedFor() throws Exception {
        String uri = base + "late.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.activateCache("first.cache", false);
        runNext(AudioCacheLoader.class);
        assertTrue(service.downloadItem(uri));
        // nextStarted takes the FileDownloader intent without running it, so the active cache can
        // be switched to second.cache before the download happens.
        Intent download = nextStarted(FileDownloader.class);
        service.activateCache("second.cache", false);
        received.clear();

        // Running the download and then the AudioCacheUpdater it starts must record the item in
        // first.cache, the file that was active when the download began, and not in the current
        // second.cache map.
        run(FileDownloader.class, download);
        runNext(AudioCacheUpdater.class);

        assertTrue(actions().contains(BROADCAST + "DOWNLOADED"));
        assertFalse(service.hasItem(uri));
        // Read back from disk, first.cache maps the URI to a file holding SONG.
        AudioCacheMap first = AudioCacheLoader.read(app, "first.cache");
        assertTrue(first.isDownloaded(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * An item of the service's current cache that is downloaded to a file that exists.
     */
    private File downloadedFile(AudioCacheService service, String uri) throws Exception {
        // createTempFile makes a new, empty file with a unique name on every call, so items never
        // share a file; the current map is pointed at it before the item is marked saved and
        // DOWNLOADED.
        File file = File.createTempFile("item", ".mp3");
        service.currentCache.setPath(uri, file.getPath());
        service.setItemSaved(uri, true);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    /**
     * Does the host's part: takes the next started service of the class and runs its intent.
     */
    private void runNext(Class<? extends IntentService> serviceClass) {
        run(serviceClass, nextStarted(serviceClass));
    }

    /**
     * Drains the shadow's queue of started services and returns the first intent for the class.
     * Intents for other classes read on the way are dropped, not put back, so a later runNext
     * cannot find them. Fails the test when the queue runs empty first.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        fail("not started: " + serviceClass.getSimpleName());
        return null;
    }

    /**
     * Builds a new instance for the intent, which IntentService queues for its worker. Idling
     * every looper lets the worker handle it, and a last main-looper idle delivers the broadcasts
     * the work posted; the instance is never destroyed.
     */
    private void run(Class<? extends IntentService> serviceClass, Intent intent) {
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        idle();
    }

    /**
     * Runs only what is queued on the main looper, where local broadcasts are delivered.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleUntil(Callable<Boolean> done) throws Exception {
        // Polls for up to 10000 ms, idling the main looper and sleeping 10 ms between checks,
        // which gives about 1000 tries before it fails with timed out.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private List<String> actions() {
        // A new list of the recorded actions in arrival order, duplicates kept.
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private boolean hasBroadcast(String action) {
        // Searches the broadcasts sent through the application; received cannot see these because
        // it only gets local broadcasts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static IntentFilter filter(String action) {
        // A single-action filter with the default category, for the same matching reason as in
        // setUp.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
