package com.raldevel.roro;

/**
 * The app's playback service as far as this project goes: playback itself is not part of it, so
 * this only keeps the playlist that the playlist manager hands it for playback.
 */
public class AudioService {

    /**
     * Volatile because PlaylistManager writes it on its worker thread. Only the latest load or
     * expand is kept.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
