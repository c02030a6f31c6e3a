/*
 * Holds the ordered tracks of one list with the current position and the shuffle and repeat state,
 * and moves that position forward or back. moveToNext and moveToPrevious turn the current display
 * index into a play position through playPosition, step it, and map back through displayIndexAt.
 * In SHUFFLE the play order is a permutation, rebuilt whenever its size no longer matches the
 * items. PlaylistExpander builds instances from resource arrays, fetching M3U or PLS lists on a
 * worker thread, and PlaylistFile saves and restores them as JSON. Both helpers expose started and
 * running flags and a cancel path that other threads use.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in display order, with a current index and the modes that decide
 * where playback goes next. Indexes are display indexes and equal the list's adapter positions;
 * a shuffled play order is kept beside them.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
    public enum PlaybackTrigger { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Identity used by matches; two instances with the same id count as the same list.
     */
    public String playlistId;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to draw the current row's icon; volatile so a write from another
     * thread is seen.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The caller's list is kept, not copied; PlaylistExpander.build passes a fresh copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. Accessors treat any index outside 0..size-1 as no track.
     */
    private volatile int currentIndex = -1;
    /** Display indexes in play order; built when SHUFFLE needs it. */
    private List<Integer> playOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when the resource playlist has an entry that must be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Types and files are paired by position up to the shorter array, and an entry counts only
        // if its type is expandable and its file is not empty. TrackType.valueOf throws for an
        // unknown type name.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static void verify() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing, so -1 is allowed here.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Linear scan with AudioItem.matches; the first match wins, so with duplicates the lowest
     * index is returned.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null uri match the first item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist: the same id, whichever instance holds it.
     */
    public boolean matches(Playlist other) {
        // False when either id is missing, so a list without an id never matches, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * The very same instance.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        // Compares item by item in order, so the same tracks in another order count as different.
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track; the display order stays.
     */
    public synchronized void shuffle() {
        // The current track is left out, the rest are shuffled, and the current track is put
        // first. Example: 4 tracks with current 2, [0,1,3] may shuffle to [3,0,1], giving
        // [2,3,0,1]. With no valid current index, all tracks are shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        playOrder = order;
    }

    private synchronized int displayIndexAt(int position) {
        // In SEQUENTIAL, a play position and a display index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // A missing order, or one built before items changed size, is rebuilt, which also puts the
        // current track first.
        if (playOrder == null || playOrder.size() != items.size()) {
            shuffle();
        }
        return playOrder.get(position);
    }

    private synchronized int playPosition(int index) {
        if (!isValidIndex(index)) {
            // An invalid index gives -1, so a caller adding 1 starts at position 0.
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (playOrder == null || playOrder.size() != items.size()) {
            shuffle();
        }
        // Position of this display index within the play order.
        return playOrder.indexOf(index);
    }

    /**
     * Moves to the next track in play order and returns whether there is one. At the end of a
     * track (AUTOMATIC) ONE_TRACK stays on it; ALL_TRACKS wraps; OFF stops after the last.
     */
    public boolean moveToNext(PlaybackTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual next always advances, even in ONE_TRACK; only the end of a track repeats it.
        if (trigger != PlaybackTrigger.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, playPosition gives -1, so next goes to position 0, the first
        // track in play order.
        int position = playPosition(currentIndex) + 1;
        // Example with 3 tracks at position 2: next is 3, which wraps to 0 under ALL_TRACKS;
        // otherwise it returns false and currentIndex stays.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = displayIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, -1 - 1 = -2 also counts as before the start, so it wraps to the
        // last track only under ALL_TRACKS.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = displayIndexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the resource arrays; when expanding, each remote playlist entry is
     * fetched and replaced by the tracks it lists.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        /**
         * Entries in order; an expandable entry is replaced in place by the tracks it lists.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Read by other threads: started never returns to false, and running is true only inside
         * expand.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Connection of the fetch in progress, so cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set by a non-200 answer or by an I/O error not caused by cancel; it stops expand and
         * makes build return null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /**
         * Adds the entries of the four arrays as they are, without fetching anything.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Titles and descriptions may be shorter than files, and entry fills the gaps with "".
            // types is indexed without a check, so it must cover every file.
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the entries and fetches each remote playlist in place. Runs on a worker thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Stops before the next entry on cancel or after the first failed fetch; items
                // added so far stay.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem item = entry(files, titles, descriptions, types, i);
                    if (item.type.isExpandable()) {
                        fetch(item);
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                // Cleared in finally, so isRunning turns false even when an entry throws.
                running = false;
            }
            return this;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // An unknown type name makes TrackType.valueOf throw IllegalArgumentException.
            return new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    TrackType.valueOf(types[i]));
        }

        private void fetch(AudioItem entry) {
            try {
                URL url = new URL(entry.uri);
                // Published before connecting, so cancel can disconnect a blocked connect or read.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status but 200 fails the whole expansion, not just this entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return;
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // Lines are trimmed so the header and keys match despite surrounding spaces.
                    // After a cancel, the lines read so far are still parsed.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        lines.add(line.trim());
                    }
                }
                // A first line of [playlist] means PLS. Anything else is read as M3U, including an
                // empty answer, which then adds nothing.
                if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                    readPls(url, lines, entry);
                } else {
                    readM3u(url, lines, entry);
                }
            } catch (IOException e) {
                // The IOException from a cancel's disconnect is not counted as a failure.
                if (!cancelled) {
                    failed = true;
                }
            } finally {
                connection = null;
            }
        }

        /** #EXTINF:seconds,title before each uri; -1 seconds marks a live stream. */
        private void readM3u(URL base, List<String> lines, AudioItem entry) throws IOException {
            // title and length apply only to the next uri line and are reset after it.
            String title = null;
            int length = 0;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Radio One" gives length -1 and the title "Radio One";
                    // "#EXTINF:120" gives 120 and no title.
                    length = parseLength(comma < 0 ? line.substring(8) : line.substring(8, comma));
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addListed(base, line, title, length, entry);
                    title = null;
                    length = 0;
                }
            }
        }

        /** FileN, TitleN and LengthN keys; a length of -1 marks a live stream. */
        private void readPls(URL base, List<String> lines, AudioItem entry) throws IOException {
            // Keys are tried from 1 upward, and the first missing FileN ends the list, so with
            // File1 and File3 only File1 is read.
            for (int n = 1; ; n++) {
                String file = plsValue(lines, "File" + n);
                if (file == null) {
                    return;
                }
                String length = plsValue(lines, "Length" + n);
                addListed(base, file, plsValue(lines, "Title" + n), length == null ? 0 : parseLength(length), entry);
            }
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                // Case-insensitive match of "key=" at the line start; the "=" keeps File1 from
                // matching File10.
                if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                    return line.substring(key.length() + 1).trim();
                }
            }
            return null;
        }

        /**
         * Text that does not parse counts as 0, the length of an ordinary file.
         */
        private static int parseLength(String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private void addListed(URL base, String location, String title, int length, AudioItem entry) throws IOException {
            String uri = new URL(base, location).toString();
            if (title == null || title.length() == 0) {
                // Without a title, the last path segment is used: "dir/song.mp3" gives "song.mp3".
                title = location.substring(location.lastIndexOf('/') + 1);
            }
            // Each listed track keeps the description of the entry it came from, and a negative
            // length marks it as a live stream.
            items.add(new AudioItem(uri, title, entry.description, length < 0 ? TrackType.LIVE_STREAM : TrackType.REMOTE_FILE));
        }

        /**
         * The playlist with this expander's header fields, or null when a fetch failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The list is copied, so later expand calls cannot change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }

        /**
         * Stops a running expansion; called from another thread than expand.
         */
        public void cancel() {
            // Set before disconnecting, so the failing read is treated as a cancel, not a failure.
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves and loads a playlist as a JSON file in app-private storage. Its age is the file's
     * last-modified time.
     */
    public static class PlaylistFile {
        public enum StopMode { NONE, CANCEL }

        /**
         * Set from another thread to stop load, toPlaylist or save; volatile so their loops see
         * it.
         */
        public volatile StopMode stopMode = StopMode.NONE;
        public long lastModified;

        private Playlist playlist;
        /**
         * Raw text from load, parsed later by toPlaylist. Before a load it is null, and toPlaylist
         * then throws IOException.
         */
        private String json;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A cancelled read returns
         * with isCancelled() set.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                // Taken after opening succeeds, so a missing file throws before lastModified is
                // set.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // A cancel stops the copy, and the bytes read so far still become json.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                json = bytes.toString("UTF-8");
            } catch (IOException e) {
                failed = true;
                // Rethrown after marking failed, so callers get the exception and hasFailed
                // reports it too.
                throw e;
            } finally {
                running = false;
            }
        }

        /**
         * The playlist that load read; a file that is not a saved playlist throws IOException.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONObject root = new JSONObject(json);
                JSONArray array = root.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // A cancel ends the loop early, leaving a playlist of the items read so far.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
                            TrackType.valueOf(o.getString("type")));
                    // optString gives "" for a missing key. A null artist, album or year was left
                    // out on save, so it comes back as "".
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                // A null default keeps an absent id null, as it was before saving.
                result.playlistId = root.optString("playlistId", null);
                result.folder = root.optString("folder", null);
                result.source = PlaylistSource.valueOf(root.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(root.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(root.getString("repeatMode"));
                result.className = root.optString("className", null);
                // Restored without a range check; accessors treat an out-of-range value as no
                // current track. The shuffle order is not saved and is rebuilt when needed.
                result.currentIndex = root.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes to a temporary file and renames it, so a cancelled or failed save leaves the
         * previous file in place; both throw IOException.
         */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            // Temporary name in the app's files directory; openFileOutput below writes to
            // temp.getName(), which is this same file.
            File temp = context.getFileStreamPath(filename + ".tmp");
            try {
                JSONObject root = new JSONObject();
                root.put("version", 1);
                // put with a null value removes the key, so a null id is simply absent from the
                // file.
                root.put("playlistId", playlist.playlistId);
                root.put("folder", playlist.folder);
                root.put("source", playlist.source.name());
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("className", playlist.className);
                root.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                root.put("items", array);
                try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Checked only after the whole temp file is written; a cancel then skips the
                // rename, and the old file stays.
                if (isCancelled()) {
                    throw new IOException("Save cancelled");
                }
                // Only a completely written file reaches the final name.
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot write " + filename);
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                // Also runs after success, when the temp name is already gone, so it only clears
                // up after a failure or cancel.
                temp.delete();
                running = false;
            }
        }

        public boolean isCancelled() {
            return stopMode == StopMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
