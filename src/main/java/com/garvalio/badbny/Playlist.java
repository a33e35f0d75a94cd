/*
 * Holds a playlist's fields and its ordered AudioItem tracks, with two helpers that produce one.
 * PlaylistLoader stores a playlist as two UTF-8 JSON lines in an app-private file, a timestamp
 * header and then the playlist, and needs open before read. PlaylistExpander copies tracks it was
 * given into a new Playlist. Each helper keeps a volatile LoaderState that another thread may set
 * to CANCELLED, and checks it only at fixed points, so a step already under way runs to its end.
 */
package com.garvalio.badbny;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, in order. PlaylistLoader reads and writes it as an app's private
 * file; PlaylistExpander builds it from the app's track arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    /**
     * The reference is final but the list is not; PlaylistLoader.read and PlaylistExpander.build
     * fill it with add, in file or array order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Leaves description, imageUrl, author and category null; the loader writes and reads them as
     * optional keys.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads (PlaylistLoader()) or writes (PlaylistLoader(playlist)) a playlist file: a header line
     * with the time it was saved, then the playlist, each a line of JSON. Setting state to
     * CANCELLED from another thread stops the next open, read or write.
     */
    public static class PlaylistLoader {
        /**
         * PlaylistExpander reuses these states but never sets FAILED.
         */
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public and volatile so another thread can write CANCELLED; open and write move it to
         * RUNNING, then FINISHED or FAILED, and a cancel can overwrite any of them.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the opened file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by the writing constructor or replaced by read; write serialises whatever it holds,
         * so it needs one of the two first.
         */
        private Playlist playlist;
        /**
         * The raw second line of the opened file, parsed only by read; null until open runs, and
         * also when the file has a single line.
         */
        private String body;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws before state is touched, so a cancelled loader stays CANCELLED rather than
         * turning FAILED.
         */
        private void checkCancelled() throws InterruptedIOException {
            if (state == LoaderState.CANCELLED) {
                throw new InterruptedIOException("cancelled");
            }
        }

        /**
         * Returns instead of throwing so callers write throw failed(e); an IOException passes
         * through unchanged and a JSONException becomes its cause.
         */
        private IOException failed(Exception e) {
            state = LoaderState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /**
         * Opens the app's private file and reads its header; FileNotFoundException when there is
         * no such file.
         */
        public void open(Context context, String fileName) throws IOException {
            checkCancelled();
            state = LoaderState.RUNNING;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                // String.valueOf turns a missing first line into the text null, which JSONObject
                // rejects, so an empty file ends as FAILED instead of a NullPointerException.
                timestamp = new JSONObject(String.valueOf(reader.readLine())).getLong("timestamp");
                // Only one more line is read; anything after the playlist line is ignored.
                body = reader.readLine();
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist read(Context context) throws IOException {
            checkCancelled();
            try {
                // A file without a second line gives the text null here as well and fails the same
                // way; body is set only by open, so read must follow it.
                JSONObject object = new JSONObject(String.valueOf(body));
                // id and tracks are required, since getString and getJSONArray throw, while every
                // other key falls back to null through optString.
                playlist = new Playlist(object.getString("id"), object.optString("title", null));
                playlist.description = object.optString("description", null);
                playlist.imageUrl = object.optString("imageUrl", null);
                playlist.author = object.optString("author", null);
                playlist.category = object.optString("category", null);
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
            } catch (JSONException e) {
                throw failed(e);
            }
            // Reached only after a full parse; read never sets RUNNING, so while it parses the
            // state is whatever open left.
            state = LoaderState.FINISHED;
            return playlist;
        }

        /**
         * Saves the playlist to the app's private file, with the time of saving.
         */
        public void write(Context context, String fileName) throws IOException {
            checkCancelled();
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // Android's JSONObject.put removes a key whose value is null, so unset fields
                    // are left out and come back as null through optString in read.
                    tracks.put(new JSONObject().put("title", track.title).put("url", track.url)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("tracks", tracks);
                // The save time that open later reads into timestamp; write itself leaves the
                // timestamp field unchanged.
                String header = new JSONObject().put("timestamp", System.currentTimeMillis()).toString();
                // JSONObject.toString escapes line breaks inside strings, so each record stays on
                // one line for readLine; both lines go out in a single write.
                out.write((header + "\n" + object + "\n").getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            // A JSON or I/O failure leaves through the catch as FAILED, so FINISHED is set only
            // here.
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types;
     * cancel() stops a build in progress.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        /**
         * Filled by addTracks; build adds these same objects to each Playlist it makes, so built
         * playlists share their AudioItems.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the per-track check in build.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per index of the four arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files sets the count: each other array needs at least files.length entries or
            // indexing throws, and longer arrays have their extra entries ignored. A second call
            // appends to the first.
            for (int i = 0; i < files.length; i++) {
                // files[i] takes the url position, the one PlaylistLoader.read fills from a
                // track's url key.
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The expanded playlist; null when cancelled.
         */
        public Playlist build() {
            // Cancelled before starting gives null and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            for (AudioItem track : tracks) {
                // Checked before each track, so a cancel mid-copy drops the partial playlist: with
                // three tracks and a cancel after the second add, build returns null.
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(track);
            }
            // build may run again after FINISHED and makes a fresh Playlist from the same tracks
            // each time.
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        /**
         * Also overwrites FINISHED, so a later build returns null.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
