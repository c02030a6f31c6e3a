/*
 * Keeps one CacheItem per remote track uri and implements the CacheSession queries and setters
 * over it. Getters never add records and return defaults for unknown uris. The same five fields
 * per record are serialised two ways: as JSON through write and read for the saved file, and as a
 * parcel for passing the map inside intents. Every access to items holds the map's lock.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records in memory. Setters create a missing record; a status change is reported to
 * the listener. It travels to the saver and back from the loader as a parcel, and is stored as
 * JSON.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
    /**
     * A shared instance, so any setter called on it would change it for every user.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so JSON and parcel output list records in the order they were first
     * set or read.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself: every caller either holds the map's lock or, as in read and the
     * creator, owns a map no other thread has seen yet.
     */
    private CacheItem entry(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public synchronized boolean hasFile(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // Unknown uris get the shared empty record, so callers must not change what comes back.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getPath(String fileName) {
        CacheItem item = items.get(fileName);
        // A record whose path was set to null also yields an empty string.
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The uri's last path segment after a hash of the whole uri, so two tracks of the same name
     * on different servers get different files.
     */
    @Override
    public String getFileName(String fileName) {
        // Characters other than letters, digits, dot, underscore and dash become underscores. For
        // a uri ending in /ep 1.mp3 the name is ep_1.mp3, prefixed by the hex form of the whole
        // uri's hashCode and an underscore.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fileName.hashCode()) + "_" + name;
    }

    @Override
    public String createPath(String fileName) {
        return getDirectory() + "/" + getFileName(fileName);
    }

    @Override
    public String getDirectory() {
        // Built from the external storage root and a fixed relative folder; nothing here creates
        // that folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.callevio.abdolhamidkichksdfgh/files/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileName, int progress) {
        entry(fileName).progress = progress;
    }

    @Override
    public void setStatus(String fileName, CacheItem.CacheState status) {
        // The listener is read inside the lock but called outside it, so a listener that calls
        // back into the map runs without the lock held. It fires only on a real change, so setting
        // NONE on a new record reports nothing.
        CacheListener changed;
        synchronized (this) {
            CacheItem item = entry(fileName);
            changed = item.status != status ? listener : null;
            item.status = status;
        }
        if (changed != null) {
            changed.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setProgressAndStatus(String fileName, int progress, CacheItem.CacheState status) {
        // These are two separately locked calls, so another thread may see the new progress before
        // the new status.
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public synchronized void setPath(String fileName, String path) {
        entry(fileName).path = path;
    }

    @Override
    public synchronized void setDownloaded(String fileName, boolean value) {
        entry(fileName).downloaded = value;
    }

    /**
     * Each record becomes an object with uri, status name, downloaded, progress and path inside an
     * items array, written as UTF-8 bytes.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                        .put("downloaded", item.downloaded).put("progress", item.progress).put("path", item.path));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The whole stream is buffered before parsing, so a cache file must fit in memory.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            AudioCacheMap map = new AudioCacheMap();
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.entry(o.getString("uri"));
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below along with the JSON errors.
                item.status = CacheItem.CacheState.valueOf(o.getString("status"));
                item.downloaded = o.getBoolean("downloaded");
                item.progress = o.getInt("progress");
                item.path = o.getString("path");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first, then each key and its fields in the same order that
        // createFromParcel reads them; changing one side requires changing the other.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.path);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly the count written first; a repeated key would merge into one record
            // through entry.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
