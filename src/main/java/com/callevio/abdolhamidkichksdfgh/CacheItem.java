/*
 * A mutable record filled by AudioCacheMap; a new one starts not downloaded, NONE, at progress 0,
 * with an empty path.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * The cache record of one remote track. downloaded means its file is in the cache; status is
 * what is happening to it; progress is the saved playback position in milliseconds.
 */
public class CacheItem {
    /**
     * Statuses are stored by name in JSON and in parcels, so renaming a constant makes older saved
     * files fail to load.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public int progress;
    public String path = "";

    /** The record of an unknown entry; it is shared, so only read it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
