/*
 * AudioCacheMap calls this outside its lock, when a record's status changes.
 */
package com.callevio.abdolhamidkichksdfgh;

public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
