/*
 * Runs playlist work one request at a time on an IntentService worker thread: it loads a playlist
 * file and checks its age, expands the current playlist with tracks from string-array resources,
 * and saves a playlist to a file. Callers start it with an ACTION_ intent and learn the outcome
 * from a BROADCAST_ intent. The result is kept in the static currentPlaylist, which other code
 * reads through getCurrentPlaylist. Every status change goes through setStatus, which also writes
 * the status to private SharedPreferences so the static getStatus helpers can read it without a
 * service instance. A cancel intent is caught on the main thread in onStartCommand and reaches
 * running work through the volatile fields.
 */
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
 * Intents are handled in arrival order, so an EXPAND sent after a LOAD sees the playlist that the
 * LOAD stored in currentPlaylist.
 */
public class Audio94090_PlaylistManager extends IntentService
{
	// Constants
	public static final String ACTION_LOAD = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Public so other components can open the same preferences file that setStatus writes.
	 */
	public static final String PREFS_NAME = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.ERROR";
	
	// Statuses
	public static final PlaylistManagerStatus STATUS_UNKNOWN = PlaylistManagerStatus.UNKNOWN;
	private static final PlaylistManagerStatus STATUS_LOADING = PlaylistManagerStatus.LOADING;
	private static final PlaylistManagerStatus STATUS_STALE = PlaylistManagerStatus.STALE;
	private static final PlaylistManagerStatus STATUS_NOT_FOUND = PlaylistManagerStatus.NOT_FOUND;
	private static final PlaylistManagerStatus STATUS_FRESH = PlaylistManagerStatus.FRESH;
	private static final PlaylistManagerStatus STATUS_SAVING = PlaylistManagerStatus.SAVING;
	private static final PlaylistManagerStatus STATUS_SAVED = PlaylistManagerStatus.SAVED;
	private static final PlaylistManagerStatus STATUS_EXPANDING = PlaylistManagerStatus.EXPANDING;
	private static final PlaylistManagerStatus STATUS_EXPANDED = PlaylistManagerStatus.EXPANDED;
	private static final PlaylistManagerStatus STATUS_CANCELLED_LOADING = PlaylistManagerStatus.CANCELLED_LOADING;
	private static final PlaylistManagerStatus STATUS_CANCELLED_EXPANDING = PlaylistManagerStatus.CANCELLED_EXPANDING;
	private static final PlaylistManagerStatus STATUS_ERROR_LOADING = PlaylistManagerStatus.ERROR_LOADING;
	private static final PlaylistManagerStatus STATUS_ERROR_SAVING = PlaylistManagerStatus.ERROR_SAVING;
	private static final PlaylistManagerStatus STATUS_ERROR_EXPANDING = PlaylistManagerStatus.ERROR_EXPANDING;
	
	// Data members
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistManagerStatus status = STATUS_UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file object of the latest load or save, so onStartCommand and onDestroy can set
	 * its stopMode while it runs.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	// Constructor
	public Audio94090_PlaylistManager()
	{
		super("Audio94090_PlaylistManager");
	}

	// Static methods
	static PlaylistManagerStatus getStatus(ContextWrapper context)
	{
		PlaylistManagerStatus ret = STATUS_UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(Audio94090_PlaylistManager.PREFS_NAME, Audio94090_PlaylistManager.MODE_PRIVATE);
		
		// setStatus always stores status.name(), so valueOf maps the stored string back to the
		// same constant.
		if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY))
			ret = PlaylistManagerStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
		
		return ret;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus call made by any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = getStatus(context);
		
		return ((status == STATUS_LOADING) || (status == STATUS_EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = getStatus(context);
		
		return ((status == STATUS_SAVING) || (status == STATUS_EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = getStatus(context);
		
		return (status == STATUS_EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit writes to disk before returning, so the new status is stored before any broadcast
	 * that follows it.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(Audio94090_PlaylistManager.PREFS_NAME, Audio94090_PlaylistManager.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so a receiver can tell a cancel from an error. The filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the read was cancelled
	 * or flagged an error. A cancelled read leaves the status as it was. The start time is
	 * taken before reading, so the read's own duration does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				long startTimeMillis = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// With the default day limit of 86400000 ms and a file modified three hours
					// before the start, the age is 10800000 ms and the file counts as fresh.
					long ageMillis = startTimeMillis - playlistFile.lastModified;
					
					// A limit of zero or less turns the age check off. A negative age, meaning the
					// file time is after the start time, counts as stale.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						ret = playlistFile.toPlaylist(this);
						
						setStatus(STATUS_FRESH);
					}
					else
					{
						setStatus(STATUS_STALE);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					// A cancelled read sets no status here; onHandleIntent detects the cancel and
					// sets CANCELLED_LOADING itself.
					setStatus(STATUS_ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it and would otherwise never be reached.
				setStatus(STATUS_NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(STATUS_ERROR_LOADING);
			}
		}
		
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		// A null playlist, or a null or empty filename, skips straight to the error path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(STATUS_SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);

					// Only reached when save returns without throwing.
					saved = true;
					
					setStatus(STATUS_SAVED);
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		// Reached on invalid input or after an IOException. Both report ERROR_SAVING with the
		// filename.
		if (!saved)
		{
			setStatus(STATUS_ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to run; only a pending or running load is asked to stop.
		if (status != STATUS_SAVING)
			if ((playlistFile != null)
					&& (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job already running. The CANCEL intent is still passed on and later ignored by
		// onHandleIntent.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;

			if (expander != null)
				expander.cancel();
			
			// Stopping leads to onDestroy, which repeats the stop requests for any file or
			// expander still pending or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(STATUS_LOADING);
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to a day.
				long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename reports ERROR_LOADING without touching any file.
				if (!((filename == null) || "".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel check comes first because loadPlaylist leaves the status
					// unchanged when cancelled. This branch is what records CANCELLED_LOADING.
					if (cancelled
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| (expander != null) && expander.isCancelled())
					{
						setStatus(STATUS_CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(Audio94090_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast is sent, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The status extra here is STALE, NOT_FOUND or ERROR_LOADING, as set
							// by loadPlaylist, and it tells the receiver why nothing was loaded.
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(Audio94090_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_STATUS, status.name());

							broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(STATUS_ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(STATUS_EXPANDING);

				// A local copy keeps the same playlist for the whole expansion even if
				// setCurrentPlaylist is called meanwhile.
				Playlist existingPlaylist = currentPlaylist;

				if (existingPlaylist != null)
				{
					// Captured up front so the later error broadcasts can name the playlist.
					final String playlistIdParam = existingPlaylist.playlistId;

					Playlist expandedPlaylist = null;

					// Each id defaults to 0 and is passed straight to getStringArray, so callers
					// must supply all four.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameParam = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because only the empty string is excluded.
					// savePlaylist then rejects it and reports a save error.
					boolean saveAfterExpanding = (!"".equals(filenameParam))
							&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before expansion starts returns at once, and no
					// expander is built.
					if (cancelled)
					{
						setStatus(STATUS_CANCELLED_EXPANDING);

						broadcastError(null, existingPlaylist.playlistId);
						return;
					}
					else
					{
						if (existingPlaylist != null)
						{
							Resources resources = this.getResources();

							if (resources != null)
							{
								// The expander starts from the existing id and folder. The source,
								// shuffle mode, repeat mode and class name are copied next, so the
								// expanded playlist keeps those settings.
								expander = new Playlist.PlaylistExpander(
										existingPlaylist.playlistId,
										existingPlaylist.folder);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.source = existingPlaylist.source;
									expander.shuffleMode = existingPlaylist.shuffleMode;
									expander.repeatMode = existingPlaylist.repeatMode;
									expander.className = existingPlaylist.className;

									expandedPlaylist = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancelled expander wins over any playlist it may have built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(STATUS_CANCELLED_EXPANDING);

						broadcastError(null, playlistIdParam);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(STATUS_EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(Audio94090_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, for the same reason as in the load
							// branch.
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(Audio94090_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							
							sendBroadcast(broadcastIntent);
						}
						
						// Saving replaces the EXPANDED status with SAVED or ERROR_SAVING, and
						// savePlaylist sends its own broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filenameParam);
					}
					else
					{
						setStatus(STATUS_ERROR_EXPANDING);

						broadcastError(null, playlistIdParam);
					}
				}
				else
				{
					// Reached when no playlist has been loaded or set, so there is nothing to
					// expand and no id to report.
					setStatus(STATUS_ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Setting SAVING here means onDestroy will not cancel this request.
				setStatus(STATUS_SAVING);
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				
				// A null currentPlaylist or filename ends in ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
