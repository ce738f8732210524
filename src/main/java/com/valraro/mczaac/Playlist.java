/*
 * Holds a playlist as a set of details plus a list of immutable tracks. PlaylistCache moves one
 * between memory and a JSON file, and PlaylistExpander builds one from parallel arrays. Both keep
 * a volatile state that another thread can set to CANCELLED, which stops a running load or
 * expansion between tracks. The second constructor builds a playlist from what a cache holds.
 */
package com.valraro.mczaac;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its details and its tracks. PlaylistCache reads and writes one as a file of the
 * app's files folder; PlaylistExpander makes a new one from lists of tracks.
 */
public class Playlist {

    public static class Track {
        /**
         * The fields are final, so one Track can be shared between playlists. Any of them may be
         * null when the file left it out.
         */
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id, title, creator, annotation, info, image;
    public final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String title, String creator, String annotation, String info, String image) {
        this.id = id;
        this.title = title;
        this.creator = creator;
        this.annotation = annotation;
        this.info = info;
        this.image = image;
    }

    /**
     * The playlist that the cache has loaded. The context is not needed to build it.
     */
    Playlist(PlaylistCache cache, Context context) {
        // Needs a cache whose playlist has been set by a finished load or by its constructor. The
        // details are copied; the Track objects are shared, which their final fields allow.
        this(cache.playlist.id, cache.playlist.title, cache.playlist.creator,
                cache.playlist.annotation, cache.playlist.info, cache.playlist.image);
        tracks.addAll(cache.playlist.tracks);
    }

    /**
     * Reads and writes a playlist file: one JSON object with the time it was saved. A load stops
     * when its state is set to CANCELLED from another thread.
     */
    public static class PlaylistCache {

        public enum CacheState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * load and save both set this to RUNNING. CANCELLED stops a load only at its checks, and
         * save does not look at it.
         */
        public volatile CacheState state = CacheState.PENDING;
        /**
         * When the playlist was saved, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistCache() {
        }

        public PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that can't be parsed leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts leaves the state, playlist and timestamp
            // untouched.
            if (isCancelled()) {
                return;
            }
            state = CacheState.RUNNING;
            // A missing file throws from openFileInput before any parsing, leaving the state
            // RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // The whole file is read as one string. An empty file gives "", which fails to
                // parse and leaves the state FAILED.
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // id, tracks and timestamp are required and throw when absent; the other details
                // and track fields fall back to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null),
                        json.optString("creator", null), json.optString("annotation", null),
                        json.optString("info", null), json.optString("image", null));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // If the load is cancelled part way, the partly read playlist is thrown away: the
                // previous playlist and timestamp stay, and the state stays CANCELLED.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = CacheState.DONE;
                }
            } catch (JSONException e) {
                state = CacheState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = CacheState.RUNNING;
            // Stamped before writing, so timestamp matches the value in the file.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, which is set only by the constructor that takes one or by a
                // load that finished.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("creator", playlist.creator)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("image", playlist.image).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Only JSON errors set FAILED; other I/O failures leave the state RUNNING.
                state = CacheState.FAILED;
                throw new IOException(e);
            }
            state = CacheState.DONE;
        }
    }

    /**
     * Makes a new playlist with the given details and a track for each file.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String creator, annotation, info, image;
        private final String id, title;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The arrays are parallel: titles, descriptions and trackTypes need at least as many
         * entries as files. It returns itself, so getPlaylist can follow the call directly.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                // A cancel before the start leaves the playlist as it was, which is null if expand
                // never ran.
                return this;
            }
            state = ExpanderState.RUNNING;
            Playlist expanded = new Playlist(id, title, creator, annotation, info, image);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Stored even after a cancel, so getPlaylist can return a partial list. For example,
            // three files with a cancel after the first track give one track while the state stays
            // CANCELLED.
            playlist = expanded;
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist getPlaylist() {
            // null until expand has run past its first check.
            return playlist;
        }
    }
}
