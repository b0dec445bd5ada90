/*
 * Drives AudioCacheService through its bound API and its start intents, against a local HTTP
 * server that serves an MP3 body and an HTML page. setUp creates a fresh service for each test.
 * After a call that queues work, the test either uses runStarted, which runs the services that the
 * call started, or idles the main looper, where the recorder's local broadcasts arrive. The checks
 * cover the cached file and its bytes, item status, broadcast extras, and whether the service has
 * left the foreground.
 */
package com.raldevel.roro;

import static com.raldevel.roro.TestServices.SONG;
import static com.raldevel.roro.TestServices.app;
import static com.raldevel.roro.TestServices.await;
import static com.raldevel.roro.TestServices.runStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key that the service reads or broadcasts. Action names use a different
     * prefix.
     */
    private static final String EXTRA = "com.raldevel.roro.extra.";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;
    private TestServices.Recorder recorder;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = TestServices.startServer();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder from onBind is cast to LocalBinder so the test can call the service's API
        // directly, without a ServiceConnection.
        api = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Registered before any test body runs, so every broadcast of these six actions is
        // captured. recorder.last returns the most recent broadcast of one action.
        recorder = new TestServices.Recorder("com.raldevel.roro.AudioCache.broadcast.", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        recorder.unregister();
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        // The server binds to port 0, so the system picks the port, and the URL reads it back from
        // the server's address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String download(String path) {
        String uri = url(path);
        // downloadDefault only reports that the request was accepted. The download itself runs in
        // a started service, which runStarted carries to completion.
        assertTrue(api.downloadDefault(uri));
        runStarted();
        return uri;
    }

    @Test
    public void downloadIntentCachesTheFileAndPlaysIt() throws Exception {
        String uri = url("/song.mp3");
        // A broadcast PendingIntent that the service fires because AUTOPLAY is set. Its action is
        // checked below as the last broadcast sent.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent("com.raldevel.roro.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // startCommand only queues the work. runStarted runs the services the command started,
        // including the download.
        runStarted();

        String path = api.getFilePath(uri);
        // The cache file name comes from the URL's last path segment, song.mp3, in the same way as
        // AudioCacheMap.createFileName.
        assertEquals(new File(api.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals("song.mp3", api.getFileNameFor(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
        assertEquals(path, recorder.last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(uri, recorder.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, recorder.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());

        // A second download of the same URI finds it cached. The service broadcasts
        // ALREADY_IN_CACHE with the same path and starts no further service.
        assertTrue(api.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, recorder.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndEmptyUriAreNotDownloaded() {
        // The server sends text/html for .html paths, and the service refuses that type. An ERROR
        // broadcast names the URI and the type, the item is marked ERROR, and no file is written.
        String uri = download("/page.html");

        Intent error = recorder.last("ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
        assertFalse(api.isCached(uri));
        assertFalse(new File(api.getCacheDirectory(), "page.html").exists());

        // An empty URI is refused at once, because downloadDefault returns false.
        assertFalse(api.downloadDefault(""));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile() {
        String uri = download("/song.mp3");
        File file = new File(api.getFilePath(uri));
        assertTrue(file.exists());

        controller.withIntent(new Intent("com.raldevel.roro.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        // The test keeps idling until the DELETED broadcast arrives, instead of idling only once.
        await(() -> null != recorder.last("DELETED"));

        assertFalse(file.exists());
        assertFalse(api.isCached(uri));
        // After deletion the item stays in the cache with status READY instead of being removed.
        assertEquals(CacheItem.Status.READY, api.getItem(uri).status);
        assertEquals(file.getPath(), recorder.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void statusChangesReachTheBroadcastAndTheListener() {
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        api.setStatus("a", CacheItem.Status.QUEUED);
        api.setProgressWithStatus("a", 40, CacheItem.Status.DOWNLOADING);
        // setProgress2 and setCacheFlag do not call the listener: only the two status calls appear
        // in heard. The STATUS_CHANGE broadcast carries the last status, DOWNLOADING.
        api.setProgress2("a", 50);
        api.setCacheFlag("a", true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), heard);
        Intent change = recorder.last("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("a", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(50, api.getItem("a").progress);
        // After setCacheFlag(true), a counts as both ready and cached even though it has no file,
        // and its path is the empty string. The unknown key b is neither ready nor cached.
        assertTrue(api.isReady("a"));
        assertTrue(api.isCached("a"));
        assertEquals("", api.getFilePath("a"));
        assertFalse(api.isReady("b"));
        assertFalse(api.isCached("b"));
    }

    @Test
    public void theLeastRecentlyUsedItemPastCapacityLosesItsFile() {
        String uri = download("/song.mp3");
        File file = new File(api.getFilePath(uri));
        // Adding getCacheCapacity new READY items pushes out the downloaded URI, which is the
        // least recently used. Its file is deleted and a DELETED broadcast names it, while the
        // first filler item stays ready.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            api.setStatus("item" + i, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(api.isReady(uri));
        assertFalse(file.exists());
        assertEquals(uri, recorder.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(api.isReady("item0"));
    }
}
