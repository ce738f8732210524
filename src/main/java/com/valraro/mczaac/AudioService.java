/*
 * Two static hooks each keep only the last playlist they were handed. The fields are volatile, so
 * a thread that reads them sees the latest one.
 */
package com.valraro.mczaac;

/**
 * Stand-in for the app's playback service, which is not part of this code: only the two hooks
 * that the playlist manager calls. Each keeps the playlist it is handed; nothing is played.
 */
public class AudioService {

    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
