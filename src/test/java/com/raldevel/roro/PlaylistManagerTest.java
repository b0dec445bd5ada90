/*
 * Tests PlaylistManager's load, expand, save and cancel intents and its status queries. Most
 * intents are run to completion with TestServices.run, which starts the service and waits until it
 * stops itself. Results are read from three places: the local broadcasts caught by the recorder,
 * the current playlist, which must be the same object as AudioService.playlist, and the stored
 * PlaylistStatus. setUp clears the current playlist so that each test starts without one.
 */
package com.raldevel.roro;

import static com.raldevel.roro.PlaylistManager.EXTRA_FILENAME;
import static com.raldevel.roro.PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.raldevel.roro.PlaylistManager.EXTRA_STATUS;
import static com.raldevel.roro.TestServices.app;
import static com.raldevel.roro.TestServices.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are the manager's prefix, then action., then a verb such as EXPAND or SAVE.
     */
    private static final String ACTION = PlaylistManager.getActionPrefix() + "action.";

    private TestServices.Recorder recorder;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test. Clearing it stops a playlist loaded
        // in one test from letting expand or save succeed in another.
        PlaylistManager.setCurrentPlaylist(null);
        // The same name without its broadcast suffix is the preferences file that the status test
        // writes.
        recorder = new TestServices.Recorder(
                "com.raldevel.roro.Audioplayer_1605914943_522d568efc.PlaylistManager.broadcast.",
                "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        recorder.unregister();
    }

    /** Saves a playlist of one track as the app's private file. */
    private static void writePlaylist(String filename) throws Exception {
        // The task gives the playlist id list-1 and name Evening, with index 1, shuffle on,
        // position 1500 and the single track old.mp3. These values are checked again after a load.
        Playlist.ExpandTask task = new Playlist.ExpandTask("list-1", "Evening");
        task.currentIndex = 1;
        task.shuffle = true;
        task.position = 1500;
        Playlist playlist = task.addTracks(new String[]{"old.mp3"}, new String[]{"Old"}, new String[]{""},
                new String[]{"audio/mpeg"}).build();
        new Playlist.FileTask(playlist).save(app(), filename);
    }

    private static Intent intent(String action) {
        // The explicit component lets TestServices.run find the service class from the intent.
        return new Intent(ACTION + action, null, app(), PlaylistManager.class);
    }

    private static Intent expandIntent() {
        // Track data comes from four parallel resource arrays, which are passed by their resource
        // ids.
        return intent("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.track_types);
    }

    private static PlaylistStatus status() {
        return PlaylistManager.readStatus(new ContextWrapper(app()));
    }

    @Test
    public void loadIntentMakesTheSavedPlaylistCurrent() throws Exception {
        writePlaylist("load.json");
        // Every field set in writePlaylist must survive the save and the load.
        TestServices.run(PlaylistManager.createLoadIntent(app(), "load.json"));

        Intent loaded = recorder.last("PLAYLIST_LOADED");
        assertEquals("load.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("list-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Evening", playlist.name);
        assertEquals(1, playlist.currentIndex);
        assertTrue(playlist.shuffle);
        assertEquals(1500, playlist.position);
        assertEquals("old.mp3", playlist.tracks.get(0).file);
        // After a successful load, the stored status is FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A missing file is reported through PLAYLIST_NOT_LOADED with NOT_FOUND, not as an error.
        TestServices.run(PlaylistManager.createLoadIntent(app(), "none.json"));
        assertEquals("NOT_FOUND", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));

        writePlaylist("stale.json");
        // The 20 ms sleep makes the file older than the 10 ms maximum age, so the load reports
        // STALE instead of loading.
        Thread.sleep(20);
        TestServices.run(PlaylistManager.createLoadIntent(app(), "stale.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));

        // An empty file name is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        TestServices.run(PlaylistManager.createLoadIntent(app(), ""));
        assertEquals("ERROR_LOADING", recorder.last("ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandGivesTheAppTracksAndSavesThem() throws Exception {
        writePlaylist("before.json");
        TestServices.run(PlaylistManager.createLoadIntent(app(), "before.json"));
        // Expanding keeps the loaded playlist's id, name and current index but replaces its tracks
        // with those from the resources. SAVE_AFTER_EXPANDING writes the result under
        // EXTRA_FILENAME, and reloading that file checks what was written.
        TestServices.run(expandIntent().putExtra(EXTRA_FILENAME, "after.json").putExtra(
                PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("list-1", recorder.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        String[] titles = app().getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("Evening", expanded.name);
        assertEquals(1, expanded.currentIndex);
        assertEquals("after.json", recorder.last("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));

        TestServices.run(PlaylistManager.createLoadIntent(app(), "after.json"));
        Playlist reloaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(titles[1], reloaded.tracks.get(1).title);
        assertEquals(expanded.tracks.get(0).file, reloaded.tracks.get(0).file);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        // setUp leaves no current playlist. So expand fails with ERROR_EXPANDING, save fails with
        // ERROR_SAVING, and no file is written.
        TestServices.run(expandIntent());
        assertEquals("ERROR_EXPANDING", recorder.last("ERROR").getStringExtra(EXTRA_STATUS));

        TestServices.run(intent("SAVE").putExtra(EXTRA_FILENAME, "nothing.json"));
        assertEquals("ERROR_SAVING", recorder.last("ERROR").getStringExtra(EXTRA_STATUS));
        assertFalse(app().getFileStreamPath("nothing.json").exists());
    }

    @Test
    public void saveIntentWritesTheCurrentPlaylist() throws Exception {
        writePlaylist("current.json");
        TestServices.run(PlaylistManager.createLoadIntent(app(), "current.json"));
        TestServices.run(intent("SAVE").putExtra(EXTRA_FILENAME, "saved.json"));

        assertEquals("saved.json", recorder.last("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        // After saving, the stored status is SAVED. The file is read back through FileTask.load
        // and the Playlist constructor to check its id.
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.FileTask task = new Playlist.FileTask();
        task.load(app(), "saved.json");
        assertEquals("list-1", new Playlist(task, app()).id);
    }

    @Test
    public void cancelMakesALoadInTheSameServiceEndCancelled() throws Exception {
        writePlaylist("cancel.json");
        // Both intents go to one service instance: CANCEL first, then a load with start id 2. The
        // load ends in an ERROR with CANCELLED_LOADING and no PLAYLIST_LOADED, so the cancel
        // applies to a later load in the same instance. The test waits for the ERROR broadcast
        // because TestServices.run is not used here.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        controller.withIntent(intent("CANCEL")).startCommand(0, 1);
        controller.withIntent(PlaylistManager.createLoadIntent(app(), "cancel.json"))
                .startCommand(0, 2);
        await(() -> null != recorder.last("ERROR"));
        controller.destroy();

        assertEquals("CANCELLED_LOADING", recorder.last("ERROR").getStringExtra(EXTRA_STATUS));
        assertEquals(null, recorder.last("PLAYLIST_LOADED"));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        ContextWrapper context = new ContextWrapper(app());
        // Each row gives a stored status, then the expected results of isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding. EXPANDING counts for all three queries,
        // LOADING only for loading, SAVING only for saving, and FRESH for none.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}, {"FRESH", "false", "false", "false"}};
        for (String[] c : cases) {
            // The status name is written straight into the preferences that the manager reads.
            // commit writes synchronously, so the queries below see the new value.
            app().getSharedPreferences("com.raldevel.roro.Audioplayer_1605914943_522d568efc.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            // The row's status name is the assertion message, so a failure names its case.
            assertEquals(c[0], PlaylistStatus.valueOf(c[0]),
                    PlaylistManager.readStatus(context));
            assertEquals(c[0], Boolean.parseBoolean(c[1]),
                    PlaylistManager.isExpanding(context));
            assertEquals(c[0], Boolean.parseBoolean(c[2]),
                    PlaylistManager.isLoadingOrExpanding(context));
            assertEquals(c[0], Boolean.parseBoolean(c[3]),
                    PlaylistManager.isSavingOrExpanding(context));
        }
    }
}
