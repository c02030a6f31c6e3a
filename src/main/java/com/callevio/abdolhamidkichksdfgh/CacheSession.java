/*
 * The query and update contract for cache records. In AudioCacheMap, a query on an unknown uri
 * returns a default, while a setter creates the record.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * The cache records of remote tracks, keyed by their uri.
 */
public interface CacheSession {
    boolean contains(String fileName);

    boolean hasFile(String fileName);

    CacheItem.CacheState getStatus(String fileName);

    CacheItem getItem(String fileName);

    String getPath(String fileName);

    /**
     * getFileName and createPath take the track uri and derive a file name and a full path from
     * it.
     */
    String getFileName(String fileName);

    String createPath(String fileName);

    String getDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setProgressAndStatus(String fileName, int progress, CacheItem.CacheState status);

    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean value);
}
