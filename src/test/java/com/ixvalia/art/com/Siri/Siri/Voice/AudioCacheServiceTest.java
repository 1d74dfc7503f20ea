/*
 * Tests AudioCacheService against a local HTTP server. It covers downloads into the cache
 * directory, repeat downloads, failed downloads, refusal without storage, deletion, and saving
 * then reloading the cache's item index. The server listens on a free loopback port. It answers
 * paths ending in .html with an HTML page, paths containing "missing" with 404, and everything
 * else with the AUDIO bytes as audio/wav. Intents go straight to onStartCommand of one service
 * built per test, and Host.runServices runs the work it hands off. Results are read from its
 * broadcasts and from getStatus, isCached and getPath.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ixvalia.art.com.Siri.Siri.Voice.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.ixvalia.art.com.Siri.Siri.Voice.";
    /**
     * Served for every non-HTML request; the download test compares the cached file's text with
     * these bytes.
     */
    static final byte[] AUDIO = "RIFF placeholder audio bytes".getBytes();

    HttpServer server;
    String base;
    AudioCacheService service;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; noDownloadWithoutStorage overrides this to check the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below to build base; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            // The status code is chosen separately from the content type, so missing.wav gets a
            // 404 carrying audio bytes.
            int code = exchange.getRequestURI().getPath().contains("missing") ? 404 : 200;
            // The body length is declared up front, so the client reads exactly that many bytes.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create() runs onCreate, so the service is set up before onStartCommand is called on it
        // directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds one action with one string extra under the package prefix, for example
     * AudioCache.action.DOWNLOAD with extra.FROM_URI.
     */
    void start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        // Calls onStartCommand on this instance rather than going through startService, so the
        // state under test belongs to the field service.
        service.onStartCommand(intent, 0, 1);
    }

    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Strips the package prefix so names compare as AudioCache.broadcast.<name>.
            actions.add(i.getAction().replace(P, ""));
        }
        return actions;
    }

    Intent lastBroadcast(String action) {
        return Host.lastBroadcast(P + action);
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheDirectory() throws Exception {
        String uri = base + "track.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        // The download is handed to a started service, so it finishes only after runServices.
        Host.runServices();

        assertTrue(broadcasts().contains("AudioCache.broadcast.DOWNLOADING"));
        Intent done = lastBroadcast("AudioCache.broadcast.DOWNLOADED");
        assertNotNull(done);
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The cached file lands directly in the service's directory and holds exactly the served
        // bytes.
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertEquals(new String(AUDIO), new String(java.nio.file.Files.readAllBytes(file.toPath())));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void downloadOfACachedFileReportsAlreadyInCache() throws Exception {
        String uri = base + "track.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        Host.runServices();
        // A second request for a cached URI is answered at once. It sends ALREADY_IN_CACHE, sets
        // the state to READY and starts no service.
        start("DOWNLOAD", "FROM_URI", uri);

        assertNotNull(lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadsBroadcastAnErrorForTheirUri() throws Exception {
        // Both a 404 and a text/html reply count as failures. Each error names its URI and carries
        // a message, and nothing is cached.
        for (String uri : new String[] { base + "missing.wav", base + "page.html" }) {
            start("DOWNLOAD", "FROM_URI", uri);
            Host.runServices();
            Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void noDownloadWithoutStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, startDownload returns false and no service is started.
        assertFalse(service.startDownload(base + "track.wav", false, false));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFileAndMarksTheItemReady() throws Exception {
        String uri = base + "track.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        Host.runServices();
        File file = new File(service.getPath(uri));

        start("DELETE", "FROM_URI", uri);
        // Deletion finishes off the main thread, so the test polls up to 100 times at 20 ms, about
        // two seconds, idling the looper so the broadcast can be delivered.
        for (int tries = 0; lastBroadcast("AudioCache.broadcast.DELETED") == null && tries < 100; tries++) {
            Thread.sleep(20);
            Host.idle();
        }

        assertFalse(file.exists());
        assertNotNull(lastBroadcast("AudioCache.broadcast.DELETED"));
        assertFalse(service.isCached(uri));
        // After deletion the item stays known to the service but returns to READY.
        assertEquals(CacheState.READY, service.getStatus(uri));
        // deleteFile returns false for a URI that was never cached.
        assertFalse("an uncached uri is not deleted", service.deleteFile(base + "other.wav"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedIsStillReported() throws Exception {
        String uri = base + "track.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        Host.runServices();
        start("DELETE", "FROM_URI", uri);
        // onDestroy runs before the delete finishes, yet the DELETED broadcast must still arrive.
        service.onDestroy();
        Host.await(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
        assertNotNull(lastBroadcast("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void savedCacheLoadsBackWithItsItemsPathsAndStates() throws Exception {
        String uri = base + "track.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        Host.runServices();
        // A progress value is set so the reload can show that fields beyond state and path
        // survive.
        service.setProgress(uri, 1234);
        String path = service.getPath(uri);

        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        Host.runServices();
        assertNotNull(lastBroadcast("AudioCache.broadcast.SAVED"));

        // A fresh service starts empty, so anything it holds afterwards can only come from the
        // saved file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.contains(uri));
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        load.putExtra(P + "extra.FILENAME", "test_cache.dat");
        fresh.onStartCommand(load, 0, 1);
        Host.runServices();

        // LOADED carries the name of the file it read.
        assertEquals("test_cache.dat", lastBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(fresh.isCached(uri));
        assertEquals(path, fresh.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus(uri));
        assertEquals(1234, fresh.getItem(uri).progress);
    }

    @Test
    public void aDamagedCacheFileIsAnError() throws Exception {
        // Three bytes that are not a saved cache make loading fail with ERROR and no LOADED
        // broadcast.
        try (FileOutputStream out = app.openFileOutput("bad_cache.dat", 0)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        start("LOAD_CACHE", "FILENAME", "bad_cache.dat");
        Host.runServices();
        assertNotNull(lastBroadcast("AudioCache.broadcast.ERROR"));
        assertEquals(null, lastBroadcast("AudioCache.broadcast.LOADED"));
    }
}
