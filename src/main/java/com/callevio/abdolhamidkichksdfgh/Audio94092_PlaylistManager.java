package com.callevio.abdolhamidkichksdfgh;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <code>IntentService</code> that loads, expands and saves playlists.
 *
 * While the manager is processing a task, it stores a <code>status</code> value
 * in private shared preferences, so that
 * it can provide this information even when it is not running.
 *
 * The task that the service is currently processing
 * can be cancelled via a <code>CANCEL</code> <code>Intent</code> passed to the service.
 *
 * The results of the tasks are broadcast.
 */
public class Audio94092_PlaylistManager extends IntentService {

    /**
     * The field is written on the worker thread and read in onDestroy and broadcasts. Each new
     * instance starts at UNKNOWN, while the preferences keep the last stored value.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the current playlist.
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The <code>PlaylistFile</code> currently running a task.
     **/
    private volatile Playlist.PlaylistFile loader;

    /**
     * The <code>PlaylistExpander</code> currently running a task.
     **/
    private volatile Playlist.PlaylistExpander expander;

    /**
     * <code>true</code> iff a <code>CANCEL</code> <code>Intent</code> has been
     * sent to the service.
     **/
    private volatile boolean cancelled;

    public Audio94092_PlaylistManager() {
        super("Audio94092_PlaylistManager");
    }

    /**
     * (Tries to) load a named playlist from a local file.
     *
     * @param filename the name of the playlist file to load.
     *
     * @param maxfileage a number of milliseconds.
     * A playlist will not be loaded if (current time) minus (last modification) is <code>&gt; maxfileage</code>,
     * or if the last modification lies in the future.
     * To load a file regardless of its age, set <code>maxfileage = 0</code>
     *
     * @return the loaded playlist (instance of <code>Playlist</code>), or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxfileage){
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before load() runs, so the time spent loading does not count
                // toward the file's age.
                long timenow = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled without throwing, the status stays LOADING and null
                // is returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // the attempt to load was cancelled or failed.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                } else {

                    // Check the file's age.
                    long lastmodified = loader.lastModified;
                    long fileage = timenow - lastmodified;

                    // Because && binds tighter than ||, this reads "maxfileage <= 0, or age within
                    // [0, maxfileage]". With maxfileage = 86400000 and a file modified two hours
                    // ago, fileage = 7200000, which is within the limit, so the status is FRESH. A
                    // modification time in the future gives a negative age, so the status is
                    // STALE.
                    if ((maxfileage <= 0) || (fileage >= 0) && (fileage <= maxfileage)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException f) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException i) {
                i.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    /**
     * Reads and returns the actual status from the shared preferences object.
     * Call to ascertain the manager service's status, while the service may
     * not be running.
     *
     * @param contextwrapper the <code>ContextWrapper</code> at hand.
     * @return the status value.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // This name and key must match the ones used in setStatus.
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager", contextwrapper.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
                // setStatus stores only enum names, but valueOf throws if a stored name no longer
                // matches a constant, for example after a constant is renamed.
                status = PlaylistManagerStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Sets the current playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The subroutine to which all work of saving a playlist is delegated.
     *
     * @param playlist the playlist to save into the named file.
     * @param filename the name of the file, without path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast, whose filename extra is omitted when the filename is null.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                // Broadcast that the playlist was saved.
                Intent broadcastintent = new Intent();
                broadcastintent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastintent);
                // This return skips the error status and broadcast below.
                return;

            } catch (IOException i) {
                i.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null); // error saving
    }

    /**
     * Updates the manager's internal, non-persistent <code>status</code> field
     * and the value in the shared preferences object.
     *
     * @param status the new <code>status</code> value;
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows. A receiver calling readStatus then sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status after an error or a cancellation.
     *
     * @param filename the name of the playlist file, without path,
     * to be broadcast with the intent as an extra. Put <code>null</code> to
     * omit the extra.
     * @param playlistid the ID of the playlist, to be broadcast
     * with the intent as an extra. Put <code>null</code> to omit the extra.
     */
    private void broadcastError(String filename, String playlistid) {
        // Broadcast that an error occurred.
        Intent broadcastintent = new Intent();
        broadcastintent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.ERROR");
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field as it is now, so every caller sets the status first.
        broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS", status.name());
        if (filename != null){
            broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistid != null) {
            broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        sendBroadcast(broadcastintent);
    }



    /**
     * Reads/returns <code>true</code> iff the current status of the manager
     * stored in its shared preferences indicates that it
     * is currently expanding the playlist.
     *
     * @param contextwrapper
     * @return the queried property.
     */
    static boolean isExpanding(ContextWrapper contextwrapper) {
       // This reflects only the last stored status. If the process ends mid-task, an in-progress
       // value such as EXPANDING stays stored until the next setStatus.
       return readStatus(contextwrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Reads/returns <code>true</code> iff the current status of the manager
     * stored in its shared preferences indicates that it
     * is currently either loading the playlist or expanding it.
     *
     * @param contextwrapper
     *
     * @return the queried property.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper){
        PlaylistManagerStatus status = readStatus(contextwrapper);
        return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Reads/returns <code>true</code> iff the current status of the manager
     * stored in its shared preferences indicates that it
     * is currently either saving or expanding the playlist.
     *
     * @param contextwrapper
     * @return the queried property.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper){
        PlaylistManagerStatus status = readStatus(contextwrapper);
        return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops the loader (unless saving) and the expander if they are still busy.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed. Only loads and
        // expansions are stopped.
        if (status != PlaylistManagerStatus.SAVING){
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
                }
            }
        }
        if (expander != null){
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles Intents sent to the service to delegate
     * a task to this service.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME");
                // Default maximum age: one day.
                long maxfileage = intent.getLongExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxfileage);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded and currentPlaylist is left unchanged.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled() == true))
                            || ((expander != null) && (expander.isCancelled() == true))) {
                        // cancelled
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A playlist hasn't been loaded
                        Intent broadcastintent = new Intent();
                        broadcastintent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS", status.name());
                        broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastintent);
                    } else {
                        if (playlist != null) {
                            // Broadcast that a playlist has been loaded.
                            Intent broadcastintent = new Intent();
                            broadcastintent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist, so that an activity
                            // restarted while loading can get hold of it.
                            currentPlaylist = playlist;

                            broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastintent);
                        }
                    }
                }  else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.EXPAND".equals(action)) {
                // Get the playlist as currently stored by the manager.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // The ID is kept before expansion, so error broadcasts can still name the
                    // input playlist.
                    String playlistid = playlist.playlistId;

                    // The default 0 is not a valid resource ID, so all four IDs must be supplied,
                    // or getStringArray throws.
                    final int tracksresid = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesresid = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsresid = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME");
                    boolean saveafterexpanding = false;
                    // A null filename passes this test too. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!("").equals(filename)) {
                        saveafterexpanding = intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedplaylist = null;
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled){
                        // cancelled
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {

                        // Expand the playlist.
                        Resources resources;
                        if ((resources = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                            if (expander != null) {
                                String[] trackfiles = resources.getStringArray(tracksresid);
                                String[] titles = resources.getStringArray(titlesresid);
                                String[] descriptions = resources.getStringArray(descriptionsresid);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry over the source information of the input playlist.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.source = playlist.source;
                                currentExpander.shuffleMode = playlist.shuffleMode;
                                currentExpander.repeatMode = playlist.repeatMode;
                                currentExpander.className = playlist.className;
                                // Run the expander.
                                expandedplaylist = currentExpander.expand(trackfiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expansion takes precedence over any result, and the
                    // expanded playlist is then not kept.
                    if (((expander != null) && (expander.isCancelled() == true))) {
                        // cancelled
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else if (expandedplaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        if (expandedplaylist != null) {
                            // Broadcast that a playlist has been expanded.
                            Intent broadcastintent = new Intent();
                            broadcastintent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the expanded playlist, so that an activity
                            // restarted while expanding can get hold of it.
                            currentPlaylist = expandedplaylist;
                            broadcastintent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.PLAYLIST_ID", expandedplaylist.playlistId);
                            sendBroadcast(broadcastintent);
                        }

                        // Saving happens only after currentPlaylist has been replaced and
                        // PLAYLIST_EXPANDED has been sent. The status then moves from EXPANDED to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveafterexpanding) {
                            savePlaylist(expandedplaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                } else {
                    // There is no playlist to expand, so neither a filename nor an ID is sent.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its arguments pass the check. Otherwise
                // the status goes straight to ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME");
                // This saves whatever playlist was last loaded or expanded. If there is none, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles a <code>CANCEL</code> <code>Intent</code> at once: stops the loader
     * and the expander and then the service itself.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to onHandleIntent one at a time on a worker thread. A CANCEL
        // is therefore acted on here, on the main thread, so that it does not wait behind the task
        // it is meant to stop.
        if ((intent != null) && ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Nothing resets this flag, so once it is set, every later LOAD or EXPAND handled by
            // this instance reports cancellation. The field is volatile because the worker thread
            // reads it.
            cancelled = true;
            if (loader != null) {
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }
            if (expander != null){
                expander.cancel();
            }

            // The service stops at once, and onDestroy then stops a loader or expander that is
            // still busy, unless the status is SAVING.
            stopSelf();
        }

        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
