/*
 * Holds a playlist's fields and tracks in final fields, built either from a loaded PlaylistCache
 * or from a PlaylistExpander. PlaylistCache turns a playlist into a JSON object and back. Each
 * track is stored as a four-element array in the order file, title, description, type. Its load
 * and save keep a state that other threads can read. PlaylistExpander collects tracks from
 * parallel arrays until cancelled, and build passes them to a new Playlist. Both helpers keep
 * their state in volatile fields without locks.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist with its tracks. PlaylistCache keeps one in a file of the app's files, as JSON;
 * PlaylistExpander builds one from a playlist's fields and tracks from resources.
 */
public class Playlist {
    final String id, title, description, artwork, author, category;
    final List<Track> tracks;

    static class Track {
        final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /** The playlist that a loaded cache holds; the context is not needed for a file. */
    Playlist(PlaylistCache cache, Context context) {
        // Reads data directly, which stays null in a cache made by the no-argument constructor
        // until a load succeeds; make a Playlist from such a cache only after load.
        JSONObject data = cache.data;
        id = data.optString("id");
        title = data.optString("title");
        description = data.optString("description");
        artwork = data.optString("artwork");
        author = data.optString("author");
        category = data.optString("category");
        tracks = new ArrayList<>();
        JSONArray array = data.optJSONArray("tracks");
        // A missing or non-array tracks value gives an empty list, because the null test sits in
        // the loop condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONArray track = array.optJSONArray(i);
            // Each element must itself be an array; positions missing from it read as "".
            tracks.add(new Track(track.optString(0), track.optString(1), track.optString(2), track.optString(3)));
        }
    }

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        description = expander.description;
        artwork = expander.artwork;
        author = expander.author;
        category = expander.category;
        // The list is copied, so tracks added to the expander after build do not reach this
        // playlist.
        tracks = new ArrayList<>(expander.tracks);
    }

    /**
     * A playlist's file: load reads it, save writes it. The timestamp is the time of the save.
     */
    static class PlaylistCache {
        /**
         * PENDING until the first load or save. No method here sets CANCELLED; it is only read by
         * isCancelled and kept by complete.
         */
        enum CacheState { PENDING, RUNNING, COMPLETE, CANCELLED, FAILED }

        volatile CacheState state = CacheState.PENDING;
        /**
         * Milliseconds from the file's lastModified, set only by a successful load or save; 0
         * before that.
         */
        long timestamp;
        private JSONObject data;

        /**
         * Leaves data null; call load before save or before making a Playlist from this cache.
         */
        PlaylistCache() {
        }

        PlaylistCache(Playlist playlist) {
            JSONArray tracks = new JSONArray();
            // Each track becomes a JSON array, not an object: 0 is file, 1 title, 2 description, 3
            // type, the positions the Playlist constructor reads back with optString.
            for (Track track : playlist.tracks)
                tracks.put(new JSONArray(Arrays.asList(track.file, track.title, track.description, track.trackType)));
            // A HashMap, so the key order of the written JSON is not fixed; readers look fields up
            // by key.
            Map<String, Object> fields = new HashMap<>();
            fields.put("id", playlist.id);
            fields.put("title", playlist.title);
            fields.put("description", playlist.description);
            fields.put("artwork", playlist.artwork);
            fields.put("author", playlist.author);
            fields.put("category", playlist.category);
            fields.put("tracks", tracks);
            data = new JSONObject(fields);
        }

        /** FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            state = CacheState.RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                // Sized from the file length and filled by readFully. A missing file gives length
                // 0, and openFileInput then throws FileNotFoundException, which passes through
                // unchanged.
                byte[] bytes = new byte[(int) file.length()];
                try (InputStream in = context.openFileInput(filename)) {
                    new DataInputStream(in).readFully(bytes);
                }
                data = new JSONObject(new String(bytes, "UTF-8"));
                timestamp = file.lastModified();
            } catch (JSONException e) {
                state = CacheState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = CacheState.FAILED;
                throw e;
            }
            // Reached only when both the read and the parse succeeded; after a failure the state
            // stays FAILED.
            complete();
        }

        void save(Context context, String filename) throws IOException {
            state = CacheState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                state = CacheState.FAILED;
                throw e;
            }
            // Read from the file after the stream is closed, so it matches what a later load
            // reports as the timestamp.
            timestamp = context.getFileStreamPath(filename).lastModified();
            complete();
        }

        /** A cancel that came while running stays. */
        private void complete() {
            if (state == CacheState.RUNNING)
                state = CacheState.COMPLETE;
        }

        boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given fields and the tracks added to it.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, COMPLETE, CANCELLED }

        /**
         * Volatile so that a cancel from one thread is seen by the addTracks loop running on
         * another.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        final String id, title;
        String description, artwork, author, category;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per index, until cancelled. The arrays have the same length. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and a second
            // call keeps RUNNING.
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // Tested before each track, so a cancel stops at the next index and the tracks added
            // so far stay. The count comes from files, so a shorter other array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        Playlist build() {
            // A cancelled expander still builds from whatever tracks it has and stays CANCELLED;
            // one never given tracks stays PENDING.
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.COMPLETE;
            return new Playlist(this);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
