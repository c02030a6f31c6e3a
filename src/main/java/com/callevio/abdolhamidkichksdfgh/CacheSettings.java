/*
 * Both switches are constants, so every branch that reads them always goes one way: caching on,
 * auto download off.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * Fixed switches of the audio cache.
 */
final class CacheSettings {
    /** Downloads are kept in the cache; without it nothing is queued. */
    static boolean isEnabled() {
        return true;
    }

    /** Entries left QUEUED are not downloaded again by themselves. */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
