package com.callevio.abdolhamidkichksdfgh;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading, parsing and saving playlists. This does the work
 * in the background.
 */
public class Audio94091_PlaylistManager extends IntentService
{
	// intent actions
	private static final String ACTION_LOAD =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.action.CANCEL";
	
	// intent broadcast actions
	private static final String ACTION_BROADCAST_ERROR =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// intent extras
	public static final String EXTRA_FILENAME =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// extras from broadcast
	public static final String EXTRA_STATUS =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.PLAYLIST_ID";
	
	// preferences key-value store
	private static final String PREFERENCES_NAME =
		"com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	// the currently loaded playlist
	private static Playlist currentPlaylist = null;
	
	// Status of the current operation of this IntentService.
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * so it must stay volatile. Once set, it makes every later load or expand report cancellation.
	 */
	private volatile boolean cancelled;	// cancel load/expand/save when true
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see the file the worker is using
	 * and can stop it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Volatile for the same reason as playlistFile. It keeps the last expander, which later loads
	 * also check for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Default constructor.
	 */
	public Audio94091_PlaylistManager()
	{
		super("Audio94091_PlaylistManager");	// debug only
	}
	
	/**
	 * Return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives each service instance for as long as the process lives.
		Audio94091_PlaylistManager.currentPlaylist = playlist;
	}
	
	// Returns status stored in shared preferences.
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains(PREFERENCES_KEY_STATUS))
		{
			String statusName = prefs.getString(
				PREFERENCES_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name());
			// The stored string is always a name() written by setStatus, so valueOf maps it back.
			status = PlaylistManagerStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename Filename of the playlist file to load.
	 * @param maxAgeMillisecs The maximum age, in milliseconds, that the
	 *   playlist file is still valid. Set to 0 for no limit.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
	{
		// Stays null when loading is cancelled, fails, finds the file too old, missing or
		// unreadable. The status set below tells which.
		Playlist playlist = null;
		
		// load from file
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not count towards the
				// file's age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// On cancel without an exception, the status is left as the caller set it.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// A zero or negative limit means any age is accepted.
					if (maxAgeMillisecs <= 0)
					{
						playlist = playlistFile.toPlaylist(this);
						this.setStatus(PlaylistManagerStatus.FRESH);
					}
					else
					{
						// check if not too old
						long age = now - playlistFile.lastModified;
						// A timestamp in the future gives a negative age and also counts as stale.
						// With the one-day default of 86,400,000 ms, a file 25 hours old has an
						// age of 90,000,000 ms and is stale.
						if (age < 0 || age > maxAgeMillisecs)
							// too old
							this.setStatus(PlaylistManagerStatus.STALE);
						else
						{
							playlist = playlistFile.toPlaylist(this);
							this.setStatus(PlaylistManagerStatus.FRESH);
						}
					}
				}
				else if (!playlistFile.isCancelled())
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught before the general
				// case.
				this.setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves the playlist to a file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename Filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null
			&& filename != null && !"".equals(filename))
		{
			// set status to "saving"
			this.setStatus(PlaylistManagerStatus.SAVING);
			
			// save playlist to file
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			
			try
			{
				playlistFile.save(this, filename);	// may throw
				// The status is stored before the broadcast, so receivers that read preferences
				// see SAVED.
				this.setStatus(PlaylistManagerStatus.SAVED);
				
				// send a saved broadcast
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// no playlist or filename, or saving failed
		this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
		// The filename may be null here, and broadcastError then leaves that extra out.
		this.broadcastError(filename, null);
	}
	
	/**
	 * The status is kept both in the field and in shared preferences, so the static readers can
	 * see it without the service instance. commit() writes synchronously, so the new value is
	 * visible once this returns.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		// store status locally
		this.status = status;
		
		// store status in shared preferences
		SharedPreferences prefs = this.getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports this.status, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(intent);
	}

	/**
	 * The static queries read preferences rather than the field because callers hold only a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus
			status = readStatus(context);
		return (status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus
			status = readStatus(context);
		return (status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not stopped here. Only loading or parsing is stopped.
		if ((this.status != PlaylistManagerStatus.SAVING)
			&& playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning()))
			// may be loading or parsing
			playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
		
		if (expander != null
			&& (expander.isPending() || expander.isRunning()))
			// may be expanding or availability checking
			expander.cancel();
		
		super.onDestroy();
	}
	
	/*
	* When called, runs on a worker thread.
	* @see android.app.IntentService#onHandleIntent(android.content.Intent)
	*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService delivers intents one at a time, in order, on a single worker thread.
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistManagerStatus.LOADING);
				
				// load from file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);	// default = 1 day
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylistFile(
						filename, maxAgeMillisecs);
					
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was parsed.
					if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						// cancelled
						this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// new playlist loaded
						if (playlist != null)
						{
							// send a playlist loaded broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);	// current playlist's filename
							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// send a playlist not loaded broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());	// why not loaded
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);	// current playlist's filename
						this.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// no filename
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistManagerStatus.EXPANDING);
				
				// expand
				String playlistId;
				Playlist expandedPlaylist = null;
				
				// Read once into a local, so a change to the static field during expansion does
				// not affect this run.
				final Playlist p = currentPlaylist;
				if (p != null)
					playlistId = p.playlistId;
				else
				{
					// no current playlist
					this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	// optional filename
				// An empty filename turns saving off even when the flag is set.
				final boolean saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					// cancelled
					this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, p.playlistId);
					return;
				}
				else if (p != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(
							p.playlistId, p.folder);
						if (expander != null)
						{
							String[] urls =
								resources.getStringArray(filesResId);
							String[] titles = 
								resources.getStringArray(titlesResId);
							String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
							
							// The header fields are copied so the expanded playlist keeps them.
							expander.source = p.source;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
							expander.className = p.className;
							expandedPlaylist = expander.expand(
								urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// cancel?
				if (expander != null && expander.isCancelled())
				{
					// Cancellation takes precedence over any expanded result.
					this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// success
					this.setStatus(PlaylistManagerStatus.EXPANDED);
					
					if (expandedPlaylist != null)
					{
						// send a playlist expanded broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	// current playlist's ID
												 expandedPlaylist.playlistId);
						// The expanded broadcast is sent before saving, so the save's own SAVED or
						// error broadcast follows it.
						this.sendBroadcast(broadcastIntent);
					}
					
					// save to file?
					if (saveAfterExpanding)
						this.savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					// failure
					this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only for valid input. For invalid input the
				// status goes straight from here to ERROR_SAVING.
				this.setStatus(PlaylistManagerStatus.SAVING);
				
				// save the /current/ playlist to file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	// filename is required
				// This saves whatever currentPlaylist holds when this intent's turn comes, after
				// any load or expand queued earlier.
				this.savePlaylist(currentPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is done in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only reach it
			// after the running operation finished.
			if (ACTION_CANCEL.equals(action))
			{
				// cancel the current operation
				cancelled = true;
				
				if (playlistFile != null)
					// may be loading or parsing
					playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
				
				if (expander != null)	// may be expanding or availability checking
					expander.cancel();
				
				// stop this service
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
