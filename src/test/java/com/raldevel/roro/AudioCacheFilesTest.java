/*
 * Robolectric tests of the audio cache's file handling, driving AudioCacheService through its
 * binder and its start intents and checking the resulting broadcasts, started services and cache
 * files. Cache files are written and read with AudioCacheMap itself, so the tests compare against
 * the same JSON format. Started services run only when a test calls runStarted or
 * TestServices.run, which lets a test check which services were queued and in what order.
 */
package com.raldevel.roro;

import static com.raldevel.roro.TestServices.app;
import static com.raldevel.roro.TestServices.await;
import static com.raldevel.roro.TestServices.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String EXTRA = "com.raldevel.roro.extra.";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestServices.Recorder recorder;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a LocalBinder whose type argument is erased at runtime, hence the
        // unchecked cast.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // The recorder is given the service's broadcast prefix and the four results the tests look
        // up with last.
        recorder = new TestServices.Recorder("com.raldevel.roro.AudioCache.broadcast.", "SAVED", "LOADED",
                "DOWNLOADED", "ERROR");
    }

    @After
    public void tearDown() {
        recorder.unregister();
        controller.destroy();
    }

    /** Writes a cache file that holds uri, downloaded as file. */
    private static void writeCacheFile(String filename, String uri, String file) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        map.setFileName(uri, file);
        map.setCached(uri, true);
        map.save(app(), filename);
    }

    private static AudioCacheMap readCacheFile(String filename) throws Exception {
        return AudioCacheMap.load(app(), filename, AudioCacheService.getCacheCapacity());
    }

    private void start(Intent intent) {
        // Delivers the intent to the already created service as its first start, with no flags.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void saveCacheWritesTheFileOnlyWhenChanged() throws Exception {
        service.setStatus("u", CacheItem.Status.QUEUED);
        start(new Intent("com.raldevel.roro.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
        runStarted();

        assertEquals("save.cache", recorder.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, readCacheFile("save.cache").getItem("u").status);

        // Nothing changed since the first save, so this start is expected to queue no saver at
        // all.
        start(new Intent("com.raldevel.roro.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() {
        service.selectCache("queue.cache", false);
        runStarted();
        service.setStatus("u", CacheItem.Status.QUEUED);
        // Without FILENAME both actions target the selected queue.cache; only the saver may be
        // queued, and the load must wait for its SAVED.
        start(new Intent("com.raldevel.roro.AudioCache.action.SAVE_CACHE"));
        start(new Intent("com.raldevel.roro.AudioCache.action.LOAD_CACHE"));
        Intent saver = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());

        TestServices.run(saver);
        // Once SAVED is seen the held-back load is expected to be queued, and it must bring back
        // the QUEUED item the save wrote.
        await(() -> null != recorder.last("SAVED"));
        runStarted();
        assertEquals("queue.cache", recorder.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("u").status);
    }

    @Test
    public void selectCacheLoadsTheSavedItems() throws Exception {
        writeCacheFile("load.cache", "http://host/a.mp3", "a.mp3");
        service.selectCache("load.cache", false);
        runStarted();

        assertEquals("load.cache", recorder.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/a.mp3"));
        assertTrue(service.getFilePath("http://host/a.mp3").endsWith("/a.mp3"));

        writeCacheFile("load.cache", "http://host/c.mp3", "c.mp3");
        // The file now holds only c, yet a stays cached, so a load is expected to add to the
        // current items rather than replace them.
        start(new Intent("com.raldevel.roro.AudioCache.action.LOAD_CACHE"));
        runStarted();
        assertTrue(service.isCached("http://host/c.mp3"));
        assertTrue(service.isCached("http://host/a.mp3"));

        service.selectCache("missing.cache", false);
        runStarted();
        // A missing file is expected to end in ERROR under the service's own prefix.
        assertNotNull(recorder.last("ERROR"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFile() throws Exception {
        service.setStatus("http://host/mine.mp3", CacheItem.Status.READY);
        writeCacheFile("other.cache", "http://host/b.mp3", "b.mp3");
        // Runs the loader directly, so the service gets only the loader's broadcast, with
        // MERGE_AND_DELETE set.
        TestServices.run(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("other.cache", recorder.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/b.mp3"));
        // mine.mp3 must survive the merge; the file's deletion happens later, hence the await.
        assertTrue(service.isReady("http://host/mine.mp3"));
        await(() -> !app().getFileStreamPath("other.cache").exists());
        // A preference named notfound_ plus the file name is expected to be set after the merge.
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.cache", false));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        HttpServer server = TestServices.startServer();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The play intent is a broadcast, so its firing shows up among the app's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.selectCache("first.cache", false);
        assertTrue(service.download(uri, false, true, play));
        // Switching files before runStarted lets the download finish while second.cache is
        // current, so the result must be written to first.cache instead.
        service.selectCache("second.cache", false);
        runStarted();
        server.stop(0);

        assertTrue(readCacheFile("first.cache").isCached(uri));
        assertFalse(service.isCached(uri));
        assertEquals(uri, recorder.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // playOnFinish was true, so the last broadcast sent must be the play intent's.
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void destroyingTheServiceSavesUnsavedChanges() throws Exception {
        service.selectCache("destroy.cache", false);
        runStarted();
        service.setStatus("u", CacheItem.Status.CANCELLED);
        // Destroying without a SAVE_CACHE must still queue a save of destroy.cache, which the next
        // runStarted runs.
        controller.destroy();
        runStarted();

        assertEquals(CacheItem.Status.CANCELLED, readCacheFile("destroy.cache").getItem("u").status);
    }
}
