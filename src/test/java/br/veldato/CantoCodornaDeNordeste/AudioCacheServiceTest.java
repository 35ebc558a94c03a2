/*
 * Robolectric tests that drive AudioCacheService through its start intents and bound calls, with a
 * local HTTP server supplying the files. Robolectric only records started services, so
 * runNextService plays the host. It builds each started IntentService, handles its intent,
 * destroys it and idles the main looper so local broadcasts reach the receiver. Each test then
 * checks the collected broadcasts, the cache entries, the files in app storage and the service's
 * foreground state. setUp starts the service with START and binds it; tearDown destroys it and
 * stops the server.
 */
package br.veldato.CantoCodornaDeNordeste;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix on which every action and extra name in these tests is built.
     */
    private static final String P = "br.veldato.CantoCodornaDeNordeste.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order; it is a fresh list for each test, since JUnit
     * makes a new instance per test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId = 1;

    @Before
    public void setUp() throws IOException {
        // Makes AsyncTasks run their background work at once on the calling thread. Their
        // onPostExecute is still posted to the main looper and arrives at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Serves "sound of /name" as audio; .html as a page; missing* answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            byte[] body = ("sound of " + name).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent with the headers, so the client gets a known Content-Length,
            // which the first test reads back as the notification's progress maximum.
            exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 in create let the system pick a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Only the service's own AudioCache broadcasts are collected, not those of the worker
        // services.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created and started with START before it is bound; each later start uses
        // the next startId.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, startId);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // withIntent reuses the same service instance, and the idle delivers what the command
        // broadcast at once.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs the next started service, then delivers what it broadcast. */
    private boolean runNextService() {
        // Taking the next started service also removes it from the shadow's queue, so a loop over
        // this runs each one once.
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<IntentService> type = (Class<IntentService>) Class.forName(next.getComponent().getClassName());
                // create, handleIntent and destroy run the worker's onCreate, one intent and
                // onDestroy in that order.
                Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idled even when nothing was started, so broadcasts posted earlier are delivered before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return next != null;
    }

    private void runHost() {
        // Loops until no service is queued, since a worker's broadcast can lead the service to
        // start another worker.
        while (runNextService()) {
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                found.add(intent);
        return found;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    /** Selects a cache file that does not exist yet; the load answers ERROR. */
    private void selectNewCache(String filename) {
        service.selectCache(filename, false);
        runHost();
    }

    @Test
    public void downloadStoresEachFileOnceAndFiresAutoplay() throws IOException {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // start takes a single extra, so this request with AUTOPLAY and its intent is sent by
        // hand.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "one.mp3")
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, ++startId);
        start("DOWNLOAD", "FROM_URI", base + "two.mp3");
        // Runs only the first queued worker, so the progress notification can be read while the
        // second download still waits.
        runNextService();
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The maximum is the server's Content-Length: "sound of /one.mp3" is 9 plus 8, that is 17
        // bytes.
        assertEquals("sound of /one.mp3".length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        runHost();

        assertEquals(2, received("DOWNLOADED").size());
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            assertTrue(service.isStored(base + name));
            assertTrue(service.getCacheItem(base + name).pinned);
            assertEquals("sound of /" + name, read(service.getCachePath(base + name)));
        }
        // The autoplay intent went out as an app broadcast once the first file was stored.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With no work left, the service has left the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A second request for a stored URL is answered from the cache: ALREADY_IN_CACHE with the
        // stored path, the entry back at READY, and no worker started.
        start("DOWNLOAD", "FROM_URI", base + "one.mp3");
        assertEquals(service.getCachePath(base + "one.mp3"), received("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "one.mp3").status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadOfAPageOrAMissingFileFailsAndNeedsANetwork() {
        // The server answers page.html as text/html and missing.mp3 with 404; both end in ERROR
        // and leave no file.
        service.downloadDefault(base + "page.html");
        service.downloadDefault(base + "missing.mp3");
        runHost();
        assertEquals(2, received("ERROR").size());
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + name).status);
            assertFalse(new File(service.getCachePath(base + name)).exists());
        }

        // With no active network, the call returns false at once and makes no entry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadDefault(base + "one.mp3"));
        assertFalse(service.hasEntry(base + "one.mp3"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheStoredFileOrReportsWhyNot() throws IOException {
        service.downloadDefault(base + "one.mp3");
        runHost();
        String path = service.getCachePath(base + "one.mp3");
        start("DELETE", "FROM_URI", base + "one.mp3");
        runHost();
        assertEquals(path, received("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        CacheItem item = service.getCacheItem(base + "one.mp3");
        assertEquals(CacheItem.Status.READY, item.status);
        assertFalse(item.pinned);

        // A folder with a file in it cannot be deleted.
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        // The path is set on the map directly, so the entry points at a non-empty folder that
        // File.delete cannot remove.
        service.cache.setPath(base + "one.mp3", folder.getPath());
        // true only says the delete was started; its outcome arrives as a broadcast after the main
        // looper idles.
        assertTrue(service.deleteCache(base + "one.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                received("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A delete that ends after the service is destroyed still resets the entry of its map.
        AudioCacheMap map = service.cache;
        assertTrue(new File(path).createNewFile());
        map.setPath(base + "one.mp3", path);
        map.setPinned(base + "one.mp3", true);
        assertTrue(service.deleteCache(base + "one.mp3"));
        // Destroyed before the idle that delivers the delete task's result.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received("DELETED").size());
        // Checked on the map held before destroy, which the late result still reset.
        assertFalse(map.getItem(base + "one.mp3").pinned);
    }

    @Test
    public void saveWritesTheCacheFileOnlyWhenAsked() {
        // The status change gives the cache something to save; the written file is then deleted by
        // hand.
        service.setStatus(base + "one.mp3", CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "saved");
        runHost();
        assertEquals("saved", received("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved").delete());

        // With ONLY_IF_CHANGED and no change since the last save, nothing is written, so the
        // deleted file stays absent.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
        runHost();
        assertFalse(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void selectedCacheIsSavedAfterDownloadsAndLoadedBack() {
        // No file named loaded exists, so its load answers ERROR and the new cache starts empty.
        selectNewCache("loaded");
        assertEquals(1, received("ERROR").size());
        service.downloadDefault(base + "one.mp3");
        service.downloadDefault(base + "two.mp3");
        runHost();
        // The downloads alone led to the file being written, with no SAVE_CACHE request.
        assertTrue(app.getFileStreamPath("loaded").exists());

        // Dropping the registered map makes the next select read the file instead of reusing the
        // map in memory.
        AudioCacheService.registerCache("loaded", null);
        service.selectCache("loaded", false);
        // Until the loader runs, the selected cache is empty.
        assertFalse(service.hasEntry(base + "one.mp3"));
        runHost();
        assertEquals("loaded", received("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            assertTrue(service.isStored(base + name));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(base + name).status);
        }
    }

    @Test
    public void loaderMergesAnotherFileIntoTheCurrentOneAndDeletesIt() throws IOException {
        // A separate map saved to its own file plays the part of a second cache.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus(base + "other.mp3", CacheItem.Status.CANCELLED);
        other.save(app, "other");
        selectNewCache("current");
        service.setStatus(base + "current.mp3", CacheItem.Status.ERROR);

        // With MERGE_AND_DELETE, the loaded entries join the current cache. The current cache
        // stays registered under its name, while the other file is unregistered and removed.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        runHost();
        assertEquals("other", received("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(base + "other.mp3").status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "current.mp3").status);
        assertSame(service.cache, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("other"));
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void loaderReportsAFileThatIsNoCache() throws IOException {
        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // A lone brace is not a JSON array, so AudioCacheMap.load throws and the loader
            // answers ERROR.
            out.write("{".getBytes(UTF_8));
        }
        service.selectCache("broken", false);
        runHost();
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());
    }

    @Test
    public void downloadForACacheNoLongerSelectedIsRecordedInItsFile() throws IOException {
        // One made before any cache was selected has no file to be recorded in, but it ends.
        service.downloadDefault(base + "two.mp3");
        selectNewCache("first");
        // Once that download and the load have run, the service has left the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        service.downloadDefault(base + "one.mp3");
        // Selecting second before the download runs leaves its result belonging to first, which is
        // no longer selected.
        service.selectCache("second", false);
        runHost();

        assertEquals(base + "one.mp3", received("DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        // The selected cache, second, has no entry for the URL.
        assertFalse(service.hasEntry(base + "one.mp3"));
        AudioCacheService.registerCache("first", null);
        // Read straight from the file, where the entry was recorded even though first was not in
        // memory.
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isStored(base + "one.mp3"));
        assertEquals("sound of /one.mp3", read(first.getPath(base + "one.mp3")));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A failed download for a cache no longer selected ends too.
        service.downloadDefault(base + "missing.mp3");
        // The failed download's result also arrives for a cache that is not selected, and the
        // service still leaves the foreground.
        service.selectCache("third", false);
        runHost();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void boundCallsAnswerFromTheMapAndTellStatusChanges() {
        // One call sets both; the status change is broadcast as STATUS_CHANGE, with the status
        // name and the URL as FILE.
        service.setProgressWithStatus(base + "one.mp3", 40, CacheItem.Status.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(base + "one.mp3", change.getStringExtra(P + "extra.FILE"));
        assertEquals(40, service.getCacheItem(base + "one.mp3").progress);
        assertTrue(service.hasEntry(base + "one.mp3"));
        assertFalse(service.isStored(base + "one.mp3"));
        // An entry that is not stored gives an empty storage path.
        assertEquals("", service.getStoragePath(base + "one.mp3"));
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), service.getCurrentPath());
        // A URL with no entry is answered with a default item, at READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "unknown.mp3").status);
    }

    @Test
    public void mapDeletesTheLeastRecentlyUsedUnpinnedFileWhenFull() {
        service.downloadDefault(base + "one.mp3");
        service.downloadDefault(base + "two.mp3");
        runHost();
        String path = service.getCachePath(base + "one.mp3");
        // After unpinning, one.mp3 and the folder entry are unpinned entries ahead of the new
        // ones, and two.mp3 stays pinned. The loop adds capacity minus one entries beside these
        // three, two more than fit, so trim first removes one.mp3 and then the folder, whose
        // delete fails.
        service.setPinned(base + "one.mp3", false);
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setPinned(base + "folder", false);
        // service.cache is used because the bound interface has no path setter.
        service.cache.setPath(base + "folder", folder.getPath());
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++)
            service.setStatus(base + i, CacheItem.Status.READY);
        // Delivers the DELETED and ERROR broadcasts that the two removals caused.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, received("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(base + "one.mp3"));
        assertTrue(service.isStored(base + "two.mp3"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                received("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
