/*
 * Keeps an in-memory cache of downloaded audio files and runs as an Android service that others
 * reach either through intent actions in onStartCommand or through the binder. Every CacheSession
 * call is forwarded to the map held in cache, while the slow work goes to three other services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a named file and
 * AudioCacheLoader reads one back. Their results come back as broadcasts caught by the inner
 * receivers registered in onCreate, which update the map and rebroadcast AudioCache events.
 * Switching cache files takes a fixed order: the current file is saved first, and the pending file
 * is loaded only after the saver replies. Status changes on the map go out both as STATUS_CHANGE
 * broadcasts and to the optional listener.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.callevio.abdolhamidkichksdfgh.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
    private final Handler handler = new Handler();
    //region *** Settings ***
    private String cacheFileName = "";
    /**
     * Name of the cache file whose load has been started but not yet answered; loadCache skips a
     * repeat request for this name, and the loader receiver accepts only replies whose FILENAME
     * equals it.
     */
    private String loadingFileName;
    /**
     * Set true together with loadingFileName when a load starts, and false when the loader replies
     * or the service is created or destroyed.
     */
    private boolean loading;
    /**
     * Cache file waiting to be loaded once the current one has been saved; the empty string means
     * nothing is waiting.
     */
    private String pendingFileName = "";
    /**
     * Counterpart of loadingFileName for saves; it is null until onCreate sets it to the empty
     * string.
     */
    private String savingFileName;
    private boolean saving;
    /**
     * Map that every CacheSession method forwards to; a finished load replaces it and onDestroy
     * sets it to null, which is why each forwarder checks it first.
     */
    private CacheSession cache = new AudioCacheMap();
    /**
     * Optional consumer listener, told of each status change right after the STATUS_CHANGE
     * broadcast goes out.
     */
    private CacheListener listener;
    //endregion
    //region *** BroadcastReceivers ***
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receivers are kept in fields so that onCreate registers each one at most once and onDestroy
     * can unregister it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    //endregion
    //region === Public Member Methods ===

    //region *** Consumer Methods ***
    @Override
    public final boolean contains(String fileName) {
        return cache != null && cache.contains(fileName);
    }

    @Override
    public final boolean hasFile(String fileName) {
        return cache != null && cache.hasFile(fileName);
    }

    /**
     * Once onDestroy has cleared cache, the readers return neutral values (NONE, an empty item or
     * an empty string) instead of throwing.
     */
    @Override
    public final CacheState getStatus(String fileName) {
        if (cache != null)
            return cache.getStatus(fileName);
        return CacheState.NONE;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        if (cache != null)
            return cache.getItem(fileName);
        return CacheItem.empty();
    }

    @Override
    public final String getPath(String fileName) {
        if (cache != null)
            return cache.getPath(fileName);
        return "";
    }

    @Override
    public final String getFileName(String fileName) {
        if (cache != null)
            return cache.getFileName(fileName);
        return "";
    }

    @Override
    public final String createPath(String fileName) {
        if (cache != null)
            return cache.createPath(fileName);
        return "";
    }

    @Override
    public final String getDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }
    //endregion

    @Override
    public final void setProgress(String fileName, int progress) {
        // Setters do nothing at all when the map is gone.
        if (cache != null)
            cache.setProgress(fileName, progress);
    }

    @Override
    public final void setStatus(String fileName, CacheState status) {
        if (cache != null)
            cache.setStatus(fileName, status);
    }

    @Override
    public final void setProgressAndStatus(String fileName, int progress, CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(fileName, progress, status);
    }

    @Override
    public final void setPath(String fileName, String path) {
        if (cache != null)
            cache.setPath(fileName, path);
    }

    @Override
    public final void setDownloaded(String fileName, boolean value) {
        if (cache != null)
            cache.setDownloaded(fileName, value);
    }

    /**
     * Returns true when the file is already cached or a download has been started, and false for a
     * null or empty uri, a missing map, or caching turned off in CacheSettings. Example: with
     * overwrite false, an entry marked as having a file whose path still exists is set to READY
     * and announced with ALREADY_IN_CACHE, and no download starts.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.hasFile(fromUri)) {
                String toPath = cache.getPath(fromUri);

                // The map can still mark a file as present after it has left storage; if the path
                // no longer exists, control falls through and the file is downloaded again.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheState.READY);

                    Intent intent = new Intent();


                    // TO_PATH and AUTOPLAY let a receiver start playback at once, just as it would
                    // after a finished download.
                    intent.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", fromUri);
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH", toPath);
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", autoplay);

                    sendBroadcast(intent);

                    return true;
                }
            }
            // When caching is off and the file wasn't found on disk, nothing is queued and the
            // method returns false.
            if (CacheSettings.isEnabled()) {
                //region if(CacheSettings.isEnabled())
                cache.setStatus(fromUri, CacheState.QUEUED);
                //region TO DO: VERIFICAR SI EL DIRECTORIO SE CREO
                File cacheDir = new File(cache.getDirectory());
                // mkdirs creates any missing parent directories and does nothing if the directory
                // already exists, so it can run before every download.
                cacheDir.mkdirs();
                //endregion
                String toPath = cache.createPath(fromUri);
                // The path is stored in the map before the downloader starts, so that getPath and
                // deleteFile find it later; TO_PATH below is read back from the map.
                cache.setPath(fromUri, toPath);
                //region *** StartFileDownloader Service ***
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", fromUri);
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.OVERWRITE", false);
                ArrayList<String> tempUnacceptableMimeType = new ArrayList<>();
                tempUnacceptableMimeType.add("text/html");
                intent.putStringArrayListExtra("com.callevio.abdolhamidkichksdfgh.extra.UNACCEPTABLE_MIME_TYPES", tempUnacceptableMimeType);
                // Progress and results come back as FileDownloader broadcasts, which
                // FileDownloaderReceiver handles.
                startService(intent);
                return true;
                //endregion
                //endregion
            }
        }
        return false;
    }

    /**
     * fileName must not be null. With no cache file loaded yet, the named file is loaded at once.
     * A different name is kept as pending while the current file is saved; for example, with a.dat
     * current, queueLoad("b.dat") saves a.dat and loads b.dat when the saver replies. The same
     * name as the current file only clears any pending request.
     */
    public final void queueLoad(String fileName) {
        if (fileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(cacheFileName)) {
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else
                pendingFileName = "";
        }
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A DOWNLOADING entry sends CANCEL to FileDownloader, and the CANCELLED broadcast that
            // follows sets the status; entries in any other state are left as they are.
            CacheState status = cache.getStatus(fromUri);
            if (status == CacheState.QUEUED) {
                //TODO: CancelQueued
            } else if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", fromUri);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map lists the file, even if the path is empty; the outcome of the
     * actual deletion arrives later as a DELETED or ERROR broadcast from the callback.
     */
    public final boolean deleteFile(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0 && CacheSettings.isEnabled()) {
            if (cache.hasFile(fileName)) {
                final String path = cache.getPath(fileName);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean confirm) {
                                // On success the entry stays in the map but is marked as not
                                // downloaded, with status READY, so it can be downloaded again.
                                if (confirm) {
                                    cache.setDownloaded(fileName, false);
                                    cache.setStatus(fileName, CacheState.READY);

                                    Intent intent = new Intent();

                                    intent.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", fileName);
                                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH", path);

                                    sendBroadcast(intent);
                                } else {
                                    // The error text comes from a string resource formatted with
                                    // the path, and FILE carries the uri that the caller passed
                                    // in.
                                    String error = getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();

                                    intent.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.ERROR_MESSAGE", error);
                                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILE", fileName);

                                    sendBroadcast(intent);
                                }
                            }
                        });

                        fileDeleter.execute(path);
                    } else {
                        // The file is already gone from disk, so the entry is reset at once and no
                        // broadcast is sent.
                        cache.setDownloaded(fileName, false);
                        cache.setStatus(fileName, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    //endregion

    //region === Private Methods ===
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The flag argument exists only from API 33 on; RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering these actions to the receivers, and older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Sends the whole map to AudioCacheSaver together with the target name, unless a save to that
     * same name is still waiting for its reply; savingFileName keeps that name until the saver
     * answers.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The cast requires the map to be an AudioCacheMap, since it travels as a
                // parcelable extra.
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);

                saving = true;
                savingFileName = fileName;

                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file unless a load of that name is still outstanding;
     * the map itself is replaced only when the LOADED reply arrives.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;

                startService(intent);

                // Clearing a pending request for this same file keeps the saver receiver from
                // loading it a second time.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Shared by the loader and saver receivers, so FILENAME names a cache file rather than an
     * audio uri.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back into a CacheState
        // with valueOf.
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.STATUS", status.name());
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILE", fromUri);

        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when the reply that failed carries no
     * text.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILE", "");

        sendBroadcast(intent);
    }
    //endregion

    //region === Service Functions ===
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY means the system does not restart the service with a null
        // intent, but the action must still be set, since equals is called on it.
        final String action = intent.getAction();

        // START only ensures the service exists; onCreate has already done the setup.
        if (action.equals("com.callevio.abdolhamidkichksdfgh.AudioCache.action.START")) {

        } else if (action.equals("com.callevio.abdolhamidkichksdfgh.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

            // Falls back to the default cache file name when the caller gives none; LOAD_CACHE
            // uses the same default.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.callevio.abdolhamidkichksdfgh_cache.dat";

            saveCache(fileName);
        } else if (action.equals("com.callevio.abdolhamidkichksdfgh.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
                fileName = "com.callevio.abdolhamidkichksdfgh_cache.dat";

            loadCache(fileName);
        } else if (!action.equals("com.callevio.abdolhamidkichksdfgh.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false);

                // The boolean result is dropped, since callers learn the outcome from broadcasts.
                download(fromUri, overwrite, autoplay);
            } else if (action.equals("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI");

                deleteFile(fromUri);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service through the binder and can call its CacheSession methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // Also replaces the shared EMPTY map, so that setListener below never attaches to that
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // A loaded map replaces this one and must be wired the same way, which is why the loader
        // receiver repeats this listener.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheState status) {
                broadcastStatusChange(fileName, status);

                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        // The null checks keep each receiver from being registered twice if onCreate runs again
        // while the fields are still set.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerInternalReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);

                // Save and load state starts out clear because no reply could have arrived before
                // the receiver was registered.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so any reply from the save started below is no longer handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }
        // Does nothing if no cache file was ever loaded, because cacheFileName is then empty;
        // savingFileName was just cleared, so this save is not skipped even if an earlier save to
        // the same name is still running.
        saveCache(cacheFileName);

        if (cache != null)
            cache.setListener(null);
        // After this the forwarders return their defaults and the setters do nothing.
        cache = null;
    }
    //endregion

    //region === Broadcast Receivers ===
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheLoader replies; comparing each one with loadingFileName drops
            // replies to any request other than the current one.
            final String action = intent.getAction();

            if ("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the loaded name lets queueLoad tell whether a later request names
                    // the same file.
                    cacheFileName = fileName;
                    // The loaded map replaces the current one entirely; entries from the old map
                    // are not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.callevio.abdolhamidkichksdfgh.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // The map arrives from the intent without a listener, so status forwarding is
                    // attached again here.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheState status) {
                            broadcastStatusChange(fromUri, status);

                            if (listener != null)
                                listener.onStatusChanged(fromUri, status);
                        }
                    });
                    final Intent intentLoad = new Intent();
                    intentLoad.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.LOADED");
                    intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
                    intentLoad.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);

                    sendBroadcast(intentLoad);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // After SAVED, CANCELLED or ERROR alike, the save state is cleared and any pending
            // load starts, so a switch asked for with queueLoad goes ahead even when the save
            // fails.
            if ("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent intentSaved = new Intent();
                    intentSaved.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);

                    sendBroadcast(intentSaved);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears pending itself when it starts a load for it, and
                        // pending is cleared here in any case, so the request runs at most once.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch ignores uris the current map doesn't contain, such as downloads that
            // belonged to a map replaced by a load.
            final String action = intent.getAction();

            if ("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheState.DOWNLOADING);

                    final Intent intentDownloading = new Intent();
                    intentDownloading.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    intentDownloading.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", fromUri);
                    intentDownloading.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH", toPath);

                    sendBroadcast(intentDownloading);
                }
            }

            // A plain if rather than else if, but a DOWNLOADING action matches none of the checks
            // below, so no intent is handled twice.
            if ("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH");

                    // The flag is set before the status changes, so by the time DOWNLOADED is
                    // reported the entry already counts as having a file.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false);

                    final Intent intentDownloaded = new Intent();
                    intentDownloaded.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DOWNLOADED");
                    intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentDownloaded.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", fromUri);
                    intentDownloaded.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TO_PATH", toPath);
                    intentDownloaded.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", autoplay);

                    sendBroadcast(intentDownloaded);
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // No separate AudioCache broadcast goes out here; the STATUS_CHANGE sent
                    // through the map's listener is the only notice.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);

                    String error = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.ERROR_MESSAGE");

                    // A downloader message is passed on with the uri; without one, the generic
                    // error broadcast is sent instead.
                    if (error != null && error.length() > 0) {
                        final Intent intentError = new Intent();
                        intentError.setAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ERROR");
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra("com.callevio.abdolhamidkichksdfgh.extra.ERROR_MESSAGE", error);
                        intentError.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILE", fromUri);

                        sendBroadcast(intentError);
                    } else
                        broadcastError();
                }
            }
        }
    }
    //endregion
}
