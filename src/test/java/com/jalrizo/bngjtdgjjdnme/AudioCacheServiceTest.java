/*
 * Tests AudioCacheService on its own, without the app host. Each test sends action intents to the
 * service, runs by hand every helper service it starts, and waits for the broadcast that a
 * receiver records on the main looper. Downloads come from a StubServer on a free port. setUp
 * saves the stubs.port and stubs.url properties and tearDown restores them, so tests that run
 * later see the values they had before.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AudioCacheService driven through its intents and observed through its broadcasts. The
 * services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) are run as Android
 * would run them, and the downloads come from the stubs/ server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each action, broadcast and extra name is one of these prefixes followed by a suffix such as
     * DOWNLOAD, DOWNLOADED or FROM_URI.
     */
    private static final String ACTION = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.";
    private static final String BROADCAST = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.";
    private static final String EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.";

    private StubServer server;
    private String oldPort, oldUrl;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per helper class name, so a second intent for that class reaches the same
     * instance; tearDown destroys them all.
     */
    private final Map<String, ServiceController<?>> started = new HashMap<String, ServiceController<?>>();
    /**
     * A shared counter that gives every startCommand, to the cache service or to a helper, a new
     * start id.
     */
    private int startId;
    /** The service's broadcasts, recorded on the main thread as they are delivered. */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        oldPort = System.getProperty("stubs.port");
        oldUrl = System.getProperty("stubs.url");
        // Port 0 lets the stub server take any free port; stubs.url is saved as well, so tearDown
        // can put back whatever the server run leaves behind.
        System.setProperty("stubs.port", "0");
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every broadcast that await or sent looks for must be in this filter, or it never reaches
        // received.
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "CANCELLED", "ERROR", "LOADED",
                "SAVED", "DELETED"})
            filter.addAction(BROADCAST + what);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        createService();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> helper : started.values()) helper.destroy();
        server.stop();
        restore("stubs.port", oldPort);
        restore("stubs.url", oldUrl);
    }

    private static void restore(String key, String value) {
        if (value != null) System.setProperty(key, value);
        else System.clearProperty(key);
    }

    private void createService() {
        // Creates the service without starting or binding it;
        // theMapSavedThenLoadedKeepsEachItemsState calls this again to get a new instance with an
        // empty state.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value) {
        // Cleared first, so await and sent see only the broadcasts that follow this intent.
        received.clear();
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services started since the last call, one instance per class. */
    private void runStartedServices() {
        Intent intent;
        // The shadow application queues the intent of each startService call; this loop drains
        // that queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> helper = started.get(name);
            if (helper == null) {
                try {
                    // Only the first intent for a class builds and creates a controller; every
                    // intent, the first one included, is then delivered through startCommand.
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.put(name, helper);
            }
            helper.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Waits for the service's broadcast `what` (for STATUS_CHANGE: with extra STATUS `status`)
     * and returns it.
     */
    private Intent await(String what, String status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs any newly started helpers, idles the main looper so queued broadcasts
        // reach received, and scans everything received since the last send; the sleep leaves time
        // for work off the main thread; the limit is 10 s of real time.
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if ((BROADCAST + what).equals(intent.getAction()) &&
                        (status == null || status.equals(intent.getStringExtra(EXTRA + "STATUS"))))
                    return intent;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the null below is never returned.
        fail("no " + what + " " + (status != null ? status : "") + " broadcast");
        return null;
    }

    private boolean sent(String what) {
        // Looks only at what has already arrived; it neither runs helpers nor idles the looper.
        for (Intent intent : received) {
            if ((BROADCAST + what).equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void aDownloadEndsDownloadedWithTheFileOnDisk() throws Exception {
        String uri = server.getUrl() + "/audio/track1.mp3";
        send("DOWNLOAD", "FROM_URI", uri);

        // The DOWNLOADED broadcast carries the source URI and the target path; the file must match
        // the stub's length and leave no .part file behind.
        Intent downloaded = await("DOWNLOADED", null);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File("stubs/audio/track1.mp3").length(), file.length());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void aMissingFileEndsErrorWithItsMessage() throws Exception {
        String uri = server.getUrl() + "/audio/missing.mp3";
        send("DOWNLOAD", "FROM_URI", uri);

        // The stub server answers 404 for a file that is not in stubs/; the FILE extra of the
        // ERROR broadcast then names both the URI and that status.
        Intent error = await("ERROR", null);
        String message = error.getStringExtra(EXTRA + "FILE");
        assertTrue(message, message.contains(uri) && message.contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelEndsCancelled() throws Exception {
        // The stub server sends /slow/ files in 4 KB steps every 100 ms, so the download runs
        // for about a second.
        String uri = server.getUrl() + "/slow/audio/track1.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADING", null);

        // Cancelled by a direct call on the service, after the first DOWNLOADING broadcast shows
        // that the transfer has begun.
        service.cancelDownload(uri);

        // The cancellation arrives as a STATUS_CHANGE whose STATUS extra is CANCELLED, and neither
        // the file nor its .part file may remain.
        await("STATUS_CHANGE", "CANCELLED");
        assertFalse(sent("DOWNLOADED"));
        String path = service.getPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = server.getUrl() + "/audio/track2.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(await("DOWNLOADED", null).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", uri);

        Intent deleted = await("DELETED", null);
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After the delete the service still knows the URI, now in state READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void aDeletionThatEndsAfterTheServiceIsDestroyedDoesNotCrashIt() throws Exception {
        String uri = server.getUrl() + "/audio/track2.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(await("DOWNLOADED", null).getStringExtra(EXTRA + "TO_PATH"));

        // The deletion's callback waits on the main looper, which runs only after onDestroy.
        service.deleteCachedFile(uri);
        controller.destroy();

        // await idles the main looper, which is when the deletion's callback finally runs, on the
        // destroyed service.
        await("DELETED", null);
        assertFalse(file.exists());
    }

    @Test
    public void theMapSavedThenLoadedKeepsEachItemsState() throws Exception {
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        // Waiting for LOADED keeps the asynchronous load from finishing after the items below are
        // set.
        await("LOADED", null);
        // The three items cover a bare state, a state with progress, and a finished item with a
        // path.
        service.setStatus("http://host/queued.mp3", CacheItem.CacheState.QUEUED);
        service.setProgressAndStatus("http://host/paused.mp3", 1234, CacheItem.CacheState.PAUSED);
        service.setPath("http://host/done.mp3", "/cache/done.mp3");
        service.setFinished("http://host/done.mp3", true);
        service.setStatus("http://host/done.mp3", CacheItem.CacheState.DOWNLOADED);

        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        await("SAVED", null);
        controller.destroy();
        // Runs any helper the service started while it was being destroyed, so nothing is still
        // pending when the new instance is built.
        runStartedServices();

        // The new instance knows only what LOAD_CACHE reads back from test_cache.dat.
        createService();
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        await("LOADED", null);

        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus("http://host/queued.mp3"));
        CacheItem paused = service.getItem("http://host/paused.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, paused.state);
        assertEquals(1234, paused.progress);
        CacheItem done = service.getItem("http://host/done.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, done.state);
        assertTrue(done.finished);
        assertEquals("/cache/done.mp3", done.path);
        // A URI that was never set must still be absent after the load.
        assertFalse(service.contains("http://host/other.mp3"));
    }
}
