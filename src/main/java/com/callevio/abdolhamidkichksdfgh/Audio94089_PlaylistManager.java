/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through broadcasts. The result is kept in a static current playlist: LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Every step records a status both in a field and in SharedPreferences, which
 * lets the static getters answer without a running service. CANCEL is acted on in onStartCommand
 * on the main thread, through volatile fields that the running worker step reads.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94089_PlaylistManager extends IntentService
{
    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
     * volatile; the same field holds the loader for a load and the wrapper for a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it is not cleared by this class, so later intents handled by the same
     * instance also see it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Held in process memory rather than preferences, so it starts out null in a new process until
     * a LOAD or setCurrentPlaylist fills it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been written; a stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
        (
            "com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager", 
            Context.MODE_PRIVATE
        );

        if ( (prefs != null) && (prefs.contains("STATUS")) )
        {
            String value = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());

            result = PlaylistManagerStatus.valueOf(value);
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus current = getStatus(context);

        if ( (current == PlaylistManagerStatus.LOADING) ||
             (current == PlaylistManagerStatus.EXPANDING) )
        {
            return true;
        }

        return false;
    }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
       PlaylistManagerStatus current = getStatus(context);

       if ( (current == PlaylistManagerStatus.SAVING) ||
            (current == PlaylistManagerStatus.EXPANDING) )
       {
           return true;
       }

       return false;
   }

    static boolean isExpanding(ContextWrapper context)
    {
        if (getStatus(context) == PlaylistManagerStatus.EXPANDING)
        {
            return true;
        }

        return false;
    }

    public Audio94089_PlaylistManager()
    {
        super("Audio94089_PlaylistManager");
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL can stop a load or
        // expansion still running on the worker thread.
        if (intent != null)
        {
            if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                this.cancelled = true;
                
                if (this.loader != null)
                {
                    // Mark the running load or save as cancelled
                    this.loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
                }
                if (this.expander != null)
                {
                    // Asks the running expansion to stop; the worker then sees isCancelled and
                    // reports CANCELLED_EXPANDING.
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        // CANCEL still goes through super, which queues it for onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // IntentService hands intents over one at a time in arrival order, so only one load,
            // expansion or save runs at once.
            String action = intent.getAction();

            if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME");
                // The default maximum age is a day. A value of zero or less disables the age
                // check.
                long maxAge = intent.getLongExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING and no file is read.
                if ( (filename != null) && ("".equals(filename) == false) )
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a finished load is still
                    // dropped once CANCEL arrived; an expander cancelled during an earlier EXPAND
                    // in this instance also counts.
                    if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) ||
                                        ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers can fetch
                            // it with getCurrentPlaylist; the status stays FRESH, as loadPlaylist
                            // set it.
                            Audio94089_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                String filename = null;
                // The local copy is what gets expanded; the static field is replaced only after a
                // successful expansion.
                Playlist currentPlaylist = Audio94089_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;

                if (currentPlaylist != null)
                {
                    playlistId = currentPlaylist.playlistId;

                    // A missing extra leaves id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int resourceArrayId_Files = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resourceArrayId_Titles = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resourceArrayId_Descriptions = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resourceArrayId_TrackTypes = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then refuses it and
                    // reports ERROR_SAVING.
                    if ( ("".equals(filename) == false) && 
                          (intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) )
                    {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled)
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander
                            ( 
                                currentPlaylist.playlistId,
                                currentPlaylist.folder
                            );
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(resourceArrayId_Files);
                                String[] titles = resources.getStringArray(resourceArrayId_Titles);
                                String[] descriptions = resources.getStringArray(resourceArrayId_Descriptions);
                                String[] trackTypes = resources.getStringArray(resourceArrayId_TrackTypes);

                                // Playback settings are copied from the current playlist so the
                                // expanded one keeps them.
                                this.expander.source = currentPlaylist.source;
                                this.expander.shuffleMode = currentPlaylist.shuffleMode;
                                this.expander.repeatMode = currentPlaylist.repeatMode;
                                this.expander.className = currentPlaylist.className;

                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Outcome order: cancellation first, then success, and anything else,
                    // including a null result, is ERROR_EXPANDING.
                    if ( (this.expander != null) && (this.expander.isCancelled()) )
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio94089_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving follows the EXPANDED broadcast, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // EXPAND without a current playlist fails with no filename or playlist id in
                    // the error broadcast.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);

                String filename = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME");

                // A null current playlist or a missing filename ends in ERROR_SAVING from
                // savePlaylist.
                savePlaylist(Audio94089_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        // A fresh loader for each load is published in the field so CANCEL and onDestroy can stop
        // it.
        this.loader = new Playlist.PlaylistFile();

        if (this.loader != null)
        {
            try
            {
                // The time is taken before loading, so the age counts from when the request
                // started.
                long time = System.currentTimeMillis();

                this.loader.load(this, filename);
        
                if ( (this.loader.isCancelled() == false) && (this.loader.hasFailed() == false) )
                {
                    long age = time - this.loader.lastModified;
    
                    // A modification time in the future also counts as stale; with the one-day
                    // default a file two days old gives 172800000 > 86400000, so STALE and a null
                    // result.
                    if ( (maxAge > 0) && ( (age < 0) || (age > maxAge) ) )
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else
                    {
                        Playlist playlist = this.loader.toPlaylist(this);
    
                        setStatus(PlaylistManagerStatus.FRESH);
                        result = playlist;
                    }
                }
                else if (this.loader.isCancelled() == false)
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ( (playlist != null) && (filename != null) && ("".equals(filename) == false) )
        {
            setStatus(PlaylistManagerStatus.SAVING);

            // Replaces any earlier loader with a wrapper around the playlist, so a CANCEL during
            // the save marks this one.
            this.loader = new Playlist.PlaylistFile(playlist);

            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, filename);

                setStatus(PlaylistManagerStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException e)
            {
                 e.printStackTrace();
            }
        }

        // Reached on an invalid playlist or filename and after an IOException; only a successful
        // save returns early.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences
        (
            "com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager", 
            Context.MODE_PRIVATE
        );

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the status at the time of the call; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        this.sendBroadcast(broadcastIntent);
    }
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled.
        if ( (this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && 
                                                              (this.loader.isPending() || this.loader.isRunning()) )
        {
            this.loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
        }
        if ( (this.expander != null) && (this.expander.isRunning() || this.expander.isPending()) )
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }
}
