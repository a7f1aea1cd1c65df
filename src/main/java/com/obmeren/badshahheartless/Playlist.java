package com.obmeren.badshahheartless;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list shared by a screen, its playlist manager and AudioService: the items in display
 * order, the current index, the shuffle and repeat modes and the asset folder of its bundled tracks.
 * Shuffling keeps the display order and draws a play order instead.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum BuildMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    /** Asset folder: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order while shuffled (indexes into items), null until shuffle() runs. */
    private List<Integer> order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Whether the track arrays hold tracks to expand into a playlist: both non-empty, same length. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        return files.length > 0 && files.length == types.length;
    }

    /** Comparisons keep no shared state, so there is nothing to settle before one. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    /** Same playlist: same id and the same tracks in the same order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || other.size() != size() || (id == null ? other.id != null : !id.equals(other.id)))
            return false;
        for (int i = 0; i < size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /** Whether the argument is this very instance. */
    public boolean sameAs(Object other) {
        return other == this;
    }

    /** Whether the other list follows this one's shuffled play order (it was shuffled already). */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && order != null && order.equals(other.order));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Cache key of the item at the index: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** Draws a new play order; the display order stays as it is. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            newOrder.add(i);
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. A manual move ignores ONE_TRACK repeat; past the
     * last track it wraps only with ALL_TRACKS, otherwise the index stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        return move(1);
    }

    /** Moves to the previous track in play order (wrapping only with ALL_TRACKS). */
    public void previous() {
        move(-1);
    }

    private boolean move(int step) {
        int count = items.size();
        if (count == 0)
            return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != count))
            shuffle();
        List<Integer> playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        int position = playOrder != null ? playOrder.indexOf(currentIndex) : currentIndex;
        if (position == -1) {
            position = step > 0 ? 0 : count - 1;
        } else {
            position += step;
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                position = (position + count) % count;
            }
        }
        currentIndex = playOrder != null ? playOrder.get(position) : position;
        return true;
    }

    /** Builds playlists from the track arrays: a screen's own list, or a manager's expansion. */
    public static class PlaylistBuilder {
        /** The asset folder of the list's bundled tracks; becomes Playlist.folder. */
        public String storageKey;
        public String playlistId;
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** The expanded playlist takes the id and title of its source playlist. */
        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one track per file; a type is "asset", "remote" or "stream". */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.Type.valueOf(types[i].toUpperCase(java.util.Locale.ROOT))));
            return this;
        }

        /** The built list, or null once cancelled. */
        public Playlist build() {
            started = true;
            Playlist playlist = null;
            if (!cancelled) {
                playlist = new Playlist(new ArrayList<>(items));
                playlist.id = playlistId;
                playlist.title = title;
                playlist.folder = storageKey;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.imageUrl = imageUrl;
            }
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /** Saves a playlist to, or loads one from, a Context-private JSON file. */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written CANCELLED from the main thread; a running load notices it between tracks. */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved (ms). */
        public long timestamp;

        private Playlist playlist;

        /** A reader. */
        public PlaylistFile() {
        }

        /** A writer of the given list. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a read error IOException;
         * content that is not a playlist leaves the reader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start())
                return;
            try {
                JSONObject json = new JSONObject(readText(context, fileName));
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == FileState.CANCELLED)
                        return;
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.folder = json.optString("folder", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                playlist = p;
                finish(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(FileState.FAILED);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        /** The list read by load. */
        public Playlist getPlaylist(Context context) throws IOException {
            if (playlist == null)
                throw new IOException("No playlist was read");
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start())
                return;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("tracks", tracks)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("imageUrl", playlist.imageUrl)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        private synchronized boolean start() {
            if (state == FileState.CANCELLED)
                return false;
            state = FileState.RUNNING;
            return true;
        }

        /** A cancel that arrived meanwhile is kept. */
        private synchronized void finish(FileState end) {
            if (state == FileState.RUNNING)
                state = end;
        }

        private static String readText(Context context, String fileName) throws IOException {
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        }
    }
}
