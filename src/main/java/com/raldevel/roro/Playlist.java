/*
 * Holds a playlist and the playback settings kept with it, and turns it to and from a one-line
 * JSON object in an app-private file. FileTask does the file work, with a volatile state that
 * another thread may read or set to CANCELLED; a finished load becomes a Playlist through the
 * constructor that takes the task. ExpandTask collects tracks from parallel arrays and build
 * copies them into a new Playlist, so the private constructor is reached only through these two
 * paths.
 */
package com.raldevel.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, where playback stands in it, and its tracks. It is kept in one of
 * the app's private files as a JSON object, together with the time it was saved.
 */
public class Playlist {

    /**
     * Fields are final, so tracks are shared between playlists and tasks without copying.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public int currentIndex;
    public boolean shuffle;
    public boolean repeat;
    public long position;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that a finished load read.
     */
    public Playlist(FileTask task, Context context) {
        // Needs a task whose playlist is set: a load that ended FINISHED, or one built with
        // FileTask(Playlist). The track list is copied; the Track objects are shared.
        this.id = task.playlist.id;
        this.name = task.playlist.name;
        this.currentIndex = task.playlist.currentIndex;
        this.shuffle = task.playlist.shuffle;
        this.repeat = task.playlist.repeat;
        this.position = task.playlist.position;
        this.tracks.addAll(task.playlist.tracks);
    }

    /**
     * Loads or saves a playlist file. A load that can't parse the file ends FAILED; one whose
     * state is set CANCELLED stops reading.
     */
    public static class FileTask {

        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * volatile so a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file or read error propagates from here with state left RUNNING; only a
            // parse error sets FAILED.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8))) {
                // Cancellation is polled between lines; readLine drops line breaks, which costs
                // nothing since save writes everything on one line.
                for (String line; !isCancelled() && null != (line = reader.readLine()); ) {
                    text.append(line);
                }
            }
            // A cancelled load returns with state CANCELLED and playlist and timestamp untouched.
            if (isCancelled()) {
                return;
            }
            try {
                // A missing key or a value of the wrong type throws JSONException and ends FAILED.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.name = json.getString("name");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.shuffle = json.getBoolean("shuffle");
                loaded.repeat = json.getBoolean("repeat");
                loaded.position = json.getLong("position");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                // playlist is assigned only after every field parsed, so a FAILED load leaves the
                // task's earlier playlist as it was.
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // timestamp is taken before writing, so the file and the task carry the same value;
            // save needs a playlist given to FileTask(Playlist).
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("currentIndex", playlist.currentIndex)
                        .put("shuffle", playlist.shuffle).put("repeat", playlist.repeat)
                        .put("position", playlist.position).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // A JSON error is rethrown as IOException, so callers catch one type; state then
                // stays RUNNING, as it does when the write fails.
                throw new IOException(e);
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist with the given id, name and fields from track arrays, until cancelled.
     */
    public static class ExpandTask {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        public int currentIndex;
        public boolean shuffle;
        public boolean repeat;
        public long position;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public ExpandTask(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track for each index of the arrays.
         */
        public ExpandTask addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // The other arrays must be at least as long as files; a cancel stops adding at the
            // next index, keeping the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Returns this so calls chain into build.
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            // Copies the list, so later addTracks calls don't change a playlist already built.
            playlist.tracks.addAll(tracks);
            // A cancelled task still returns what it holds but stays CANCELLED, so isCancelled
            // tells a partial playlist from a full one.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }
    }
}
