/*
 * Checks two behaviours of AudioCacheMap. The first is merging another map into it. The second is
 * choosing a cache file name from a URL, one that clashes with neither a file already on disk nor
 * a name already recorded in the map.
 */
package com.raldevel.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsBothMapsWithTheOtherWinning() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName("a", "old.mp3");
        map.setFileName("b", "b.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("a", "new.mp3");
        other.setFileName("c", "c.mp3");

        map.merge(other);

        assertEquals("new.mp3", map.getFileName("a"));
        assertEquals("b.mp3", map.getFileName("b"));
        assertEquals("c.mp3", map.getFileName("c"));
    }

    @Test
    public void createFileNameAvoidsNamesInUse() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The cache directory is created so that song.mp3 can exist on disk. That makes song.mp3
        // taken as a file and song-1.mp3 taken as a map entry.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "song.mp3").createNewFile());
        map.setFileName("x", "song-1.mp3");

        // The query string is dropped and both song.mp3 and song-1.mp3 are taken, so the next free
        // suffix is 2. A path with no extension, such as /track, keeps its last segment as it is.
        assertEquals("song-2.mp3", map.createFileName("http://host/music/song.mp3?x=1"));
        assertEquals("track", map.createFileName("http://host/track"));
    }
}
