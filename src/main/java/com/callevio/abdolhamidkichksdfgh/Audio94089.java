/*
 * An audio playlist screen that shows a playlist in a RecyclerView and drives playback through a
 * bound AudioService, which it controls with start-service intents. A second bound service,
 * AudioCacheService, keeps download records, and CacheRefreshTask reconciles those records with
 * the playlist and the track being played. Broadcast receivers are registered in onStart and
 * removed in onStop. They feed state changes, playback position, playlist-manager results and
 * finished downloads back into the seek bar, buttons, title and list. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both this screen's playlist and the service's
 * playlist. Pending sound-setting requests and track-info dialog state live in fields, and the
 * dialog state is carried through the saved instance state.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callevio.abdolhamidkichksdfgh.AudioService.PlaybackState;
import com.callevio.abdolhamidkichksdfgh.CacheItem.CacheState;
import com.callevio.abdolhamidkichksdfgh.Playlist.PlaybackTrigger;
import com.callevio.abdolhamidkichksdfgh.Playlist.PlaylistSource;
import com.callevio.abdolhamidkichksdfgh.Playlist.RepeatMode;
import com.callevio.abdolhamidkichksdfgh.Playlist.ShuffleMode;
import com.callevio.abdolhamidkichksdfgh.PlaylistAdapter.OnTrackMenuListener;
import com.callevio.abdolhamidkichksdfgh.PlaylistAdapter.OnTrackSelectedListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the adapter's
 * row-selection and context-menu listener; refreshAdapter passes this activity for both adapter
 * roles.
 */
public class Audio94089 extends AndromoActivity implements View.OnClickListener, OnTrackSelectedListener, OnTrackMenuListener {
	/**
	 * Plays a track that was downloaded, or found in the cache, at the user's "download and play".
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Playback starts only when the broadcast carries AUTOPLAY true. The FROM_URI extra is
			// looked up in the current playlist, and a uri no longer in it (index -1) is ignored.
			if (intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false) && playlist != null) {
				int index = playlist.indexOfUri(intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Mirrors the player service's broadcasts onto the controls, but only while this screen's
	 * playlist matches the one the service holds, so events from another playlist never move this
	 * seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrentPlaylistPlaying checks only that the playlists match, so paused and stopped
			// events for this playlist also get through.
			if (isCurrentPlaylistPlaying()) {
				if ("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.STATE");
					intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
					// PlaybackState.valueOf needs the STATE extra to be a PlaybackState constant
					// name; a null or unknown name throws.
					switch (PlaybackState.valueOf(state)) {
						case Paused: {
							// Paused: the play button comes back and the current-time text starts
							// blinking to mark the pause.
							updatePlayButtons(false);
							if (blinkController != null) {
								blinkController.startBlink();
							}
							break;
						}
						case Playing: {
							// Playing: updateSeekBar reads duration and position from the service
							// and starts the one-second progress updates; blinking stops and the
							// time is forced visible, because the blink may have left it hidden.
							updateSeekBar();
							updatePlayButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stopBlink();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								// Preparing: the title comes from the service at once, and
								// progress is reset to 0:00 because the new track's duration is
								// not known yet.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stopBlink();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Stopped: {
							// onStop sets seekBar to null, so it is looked up again here before
							// the progress is reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stopBlink();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared unless it already shows the no-track text,
							// which is kept.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						default:
							break;
					}
					// Every state change redraws the whole list so that rows can reflect the new
					// playback state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same unit as the seek bar's max, which
						// updateSeekBar sets from getDuration; TimeFormatter turns it into the
						// time text.
						int position = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track string. Non-empty text is
					// blanked when the service is stopped and the title is not already the
					// no-track string.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED".equals(action)
						&& "com.callevio.abdolhamidkichksdfgh.broadcast.ERROR".equals(action)) {
					// An ERROR broadcast with a message replaces the title with that message;
					// without a message the title stays as it is.
					String errorMessage = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records with the playlist on a background thread. It returns true when
	 * any record changed, so that onPostExecute redraws the list. The activity field must be set
	 * before execute, as cacheConnection does.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio94089 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				// keepDownloads and resumeQueued are read once per run, so a setting changed
				// during the loop takes effect on the next refresh.
				boolean keepDownloads = CacheSettings.isEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, current is AudioItem.empty(), and
					// the sameList check keeps any track of this list from being marked as
					// playing.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.matches(current);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// a download marked as finished whose file is gone (or not kept) is reset
								if (cacheItem.downloaded && !(keepDownloads && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheState cacheState = cacheItem.status;
								// With auto-download on, queued remote items that are not live
								// streams are started again with the same flags as the plain
								// Download menu entry (group 12).
								if (resumeQueued && cacheState == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!sameList || !sameTrack)) {
									activity.cacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state. A stopped service leaves the record as it
							// is.
							if (sameList && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded flags are checked. Playing and
					// streaming markers are left untouched.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int j = 0; j < trackCount && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(keepDownloads && activity.cachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// result is the Boolean returned by doInBackground. A cancelled task or an unchanged
			// cache causes no redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.callevio.abdolhamidkichksdfgh.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static boolean firstRun = true;
	/**
	 * A single checker shared by all instances of this screen; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioService audioService;
	/**
	 * On connection the service instance is taken from the binder. An empty service playlist is
	 * replaced by ours. A service playlist that matches ours is adopted instead, so that the
	 * service and the adapter share one object and index changes made by the service show up in
	 * the list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused when the screen binds gets the blinking time at
			// once, because no STATE_CHANGED broadcast will arrive for it.
			if (audioService.getPlaybackState() == PlaybackState.Paused && blinkController != null) {
				blinkController.startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.matches(servicePlaylist)) {
					// From here on, this screen and the service use the same Playlist instance.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (needsPlaylistSync) {
					playTrack(0);
					needsPlaylistSync = false;
				}
			}
			// The mode indicators are repainted from the stored preferences once the service is
			// available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceStarted stays true, so onStart does not bind again until onStop has cleared
			// both flags.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service is asked to load its records from "Audio94089_cache.dat". A
			// CacheRefreshTask then reconciles them with the playlist; onStop cancels that task.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.queueLoad("Audio94089_cache.dat");
			refreshTask = new CacheRefreshTask();
			refreshTask.activity = Audio94089.this;
			refreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	/**
	 * serviceBound becomes true when the player connection arrives. serviceStarted becomes true
	 * once a bind has been requested, by onStart or by playTrack. onStop unbinds when either is
	 * set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private View trackInfoView;
	private Audio94089.CacheRefreshTask refreshTask;

	int appLabelResId = -1;
	/**
	 * The pending sound request survives the write-settings screen and the permission dialogs. The
	 * code is 1 (ringtone), 2 (notification) or 3 (alarm), the index is the playlist row, and -1
	 * in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it then. It is kept across recreation in the saved state.
	 */
	private boolean refreshPending;
	/**
	 * Only expandable playlists keep the refresh menu item; onCreateOptionsMenu removes it when
	 * this is false.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private boolean needsPlaylistSync;
	private boolean playlistExpandable;
	private Playlist playlist;
	private CacheSession cacheSession;
	private PlayMode playMode;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * activeColor tints the transport controls and active mode indicators, and inactiveColor tints
	 * indicators that are off. Both start at 0xDFFFFFFF until applyTheme runs.
	 */
	private int activeColor;
	private int inactiveColor;
	private Toast toast;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;
	/**
	 * Set in onCreate from the default display's rotation; it stays -1 if no display is returned.
	 */
	int rotation;
	/**
	 * Flipped on each blink tick and used to choose between VISIBLE and INVISIBLE for the
	 * current-time text.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Holds the last title passed to setTrackTitle, even when no title view exists. It is saved
	 * and restored with the instance state and compared against the no-track string.
	 */
	private String statusText;
	/**
	 * showingTrackInfo means the info dialog (id 2) is open. The trackInfo* strings fill that
	 * dialog, and trackInfoScrollY restores its scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last live-stream uri whose metadata lookup failed with NOT_SHOUTCAST or BAD_HTML;
	 * isNewSource skips fetching that uri again.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is shown; null when no
	 * fetch is under way.
	 */
	AudioItem trackInfoItem;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private BlinkController blinkController;

	public Audio94089() {
		rotation = -1;
		blinkVisible = false;
		activeColor = 0xDFFFFFFF;
		inactiveColor = 0xDFFFFFFF;
		toast = null;
		playMode = PlayMode.STREAM;
		// The blink runnable flips the current-time visibility on each run; the timing of the runs
		// is left to BlinkController.
		blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Builds the share text for an item as "title (artist, album, year)". Empty parts and their
	 * commas are dropped, the uri is appended when showsUri is true, and the result is wrapped in
	 * the listening_to string. For example, title "Song", no artist, album "Best" and year "1999"
	 * give "Song (Best, 1999)".
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one detail is present, so an item
				// with only a title gives just its title.
				if (showArtist || showAlbum || showYear) {
					String details = title + " (";
					if (showArtist) {
						details = details + artist;
						if (showAlbum) {
							details = details + ", " + album;
						}
						if (showYear) {
							details = details + ", " + year;
						}
					} else if (showAlbum) {
						details = details + album;
						if (showYear) {
							details = details + ", " + year;
						}
					} else if (showYear) {
						details = details + year;
					}
					title = details + ")";
				}
				if (audioItem.showsUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * sound is the request code 1, 2 or 3, but setAsSound uses the RingtoneManager types, so 3 maps
	 * to TYPE_ALARM. A result other than PERMISSION_GRANTED means storage access is still
	 * missing. The rationale dialog is shown first when the system asks for one; otherwise the
	 * permission is requested directly, and the answer arrives in onRequestPermissionsResult under
	 * the same code.
	 */
	private void requestStoragePermission(int sound, int index) {
		this.pendingRequestCode = sound;
		this.pendingTrackIndex = index;
		// With storage access already granted, the sound is set at once and the pending request is
		// cleared; no permission result will arrive in that case.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// showConfirmDialog gives both buttons the same listener, so the button code
				// decides between requesting the permission and dropping the request.
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio94089.this.pendingRequestCode = -1;
								Audio94089.this.pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingRequestCode is used as the request code, so the result
								// comes back under 1, 2 or 3 and onRequestPermissionsResult can
								// choose the sound type.
								ActivityCompat.requestPermissions(Audio94089.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio94089.this.pendingRequestCode);
								break;
							}
							default: {
								Audio94089.this.pendingRequestCode = -1;
								Audio94089.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio94089.this.pendingRequestCode = -1;
						Audio94089.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
			}
		} else {
			switch (sound) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio94089_PlaylistManager to LOAD the saved JSON playlist, passing maxAge as
	 * MAX_AGE_MILLISECS. The manager answers by broadcast: PLAYLIST_LOADED adopts the list, and
	 * PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.LOAD", null, this, Audio94089_PlaylistManager.class);
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", "Audio94089_playlist.json");
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info-dialog fields for a live stream. When the server reported a song, the title
	 * becomes the item title, two line separators and the song, for example "Radio", a blank line,
	 * then "Tune". The stream section has five lines: status, listeners, peak, maximum and
	 * bitrate.
	 */
	private void fillTrackInfo(AudioItem trackItem, TrackInfoResult trackInfo) {
		// The comparison with TrackInfoResult.empty() is by reference, so only that shared empty
		// instance counts as having no stream data.
		if (trackInfo != null && trackInfo != TrackInfoResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
					.toString();
		} else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Clears the fetch state at once, then on the UI thread swaps the progress dialog (id 3) for
	 * the info dialog (id 2). removeDialog(3) makes the progress dialog be rebuilt for the next
	 * request. It is called from the stream lookup's result and from the asset error path.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfoResult trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(trackItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewSource(trackItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL, and any other
	 * value, restores the shuffle icon and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist first, reshuffling it when the mode turns on, and
	 * then to the service's playlist. The mode is stored under PLAYLIST_MODE, the key
	 * getShuffleMode reads, so it outlives the activity. A null or empty toast message shows
	 * nothing.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// A service playlist with the same tracks as ours is not shuffled again; when both
				// are the same object, this keeps it from being shuffled twice.
				boolean sameAsList = false;
				if (playlist != null) {
					sameAsList = servicePlaylist.hasSameTracks(playlist);
				}
				if (!sameAsList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after this already
				// sees the new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon with activeColor and ALL_TRACKS shows the plain repeat
	 * icon with activeColor. OFF and any other value show the plain icon with inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on this screen's playlist, repaints the indicator
	 * and stores it under REPEAT_MODE for getRepeatMode. The toast appears only for a non-empty
	 * message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesHandler, DialogInterface.OnCancelListener cancelHandler) {
		// yesHandler is attached to both OK and Cancel, so handlers must tell them apart by
		// BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside touch goes to cancelHandler
		// instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesHandler).setNegativeButton(android.R.string.cancel, yesHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when playing is true and this
	 * screen's playlist is the one the service holds.
	 */
	private void updatePlayButtons(boolean playing) {
		// Play and pause swap visibility. Pause shows only when playing is true and the service
		// holds this screen's playlist.
		boolean show = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service and a non-empty uri whose cache path exists on disk.
	 * CacheRefreshTask uses it to reset downloaded flags for files that are gone.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * False for a null uri or for the uri that last failed the stream lookup. While lastBadHtml is
	 * null, every non-null uri counts as new.
	 */
	private boolean isNewSource(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then explains why writing settings is needed. OK opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * picks the request up again from there. Cancel or back drops it.
	 */
	private void requestWriteSettingsPermission(int sound, int index) {
		this.pendingRequestCode = sound;
		this.pendingTrackIndex = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio94089.this.pendingRequestCode = -1;
						Audio94089.this.pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callevio.abdolhamidkichksdfgh"));
						Audio94089.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio94089.this.pendingRequestCode = -1;
						Audio94089.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio94089.this.pendingRequestCode = -1;
				Audio94089.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service unless the service already holds a list that differs from
	 * both this screen's playlist and newPlaylist; in that case it returns without changing
	 * anything. With no service playlist, newPlaylist is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.verify();
				// When the service's list is not this screen's playlist but matches the new one,
				// the new list is pointed at the service's current track, so the highlighted row
				// follows playback.
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.matches(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int idx = currentList.getCurrentIndex();
					// The service list's own current index is trusted only when its item is the
					// service's current item. Otherwise the track is found in the new list, first
					// by item and then by uri. For example, a track at index 4 in the old list and
					// index 6 in the new list leaves the new list on 6.
					if (idx == -1 || !AudioItem.isSameTrack(currentList.getItem(idx), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							idx = newPlaylist.indexOfItem(currentItem);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							idx = -1;
						}
					}
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				// The new list takes the service's playback state, so rows drawn from it show the
				// state of the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// One Toast instance is created and reused, so a new message replaces the text of
				// the previous one. Null or empty text shows nothing.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 means no swatch colour, and activeColor then comes from the toolbar theme
	 * attribute. inactiveColor equals activeColor unless the toolbar theme supplies its own value.
	 * The transport buttons and time texts get activeColor, and the shuffle and repeat indicators
	 * get inactiveColor until their update methods repaint them by mode.
	 */
	private void applyTheme(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeAttrs.readColor(ThemeAttrs.obtainTheme(this, toolbarThemeId));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttrs.readColorOr(ThemeAttrs.obtainTheme(this, toolbarTheme), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, matching
	 * getSoundTypeName. Setting a sound requires mounted external storage and a non-live item, and
	 * a ringtone also requires telephony. The work itself is done by SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem soundItem = null;
				if (playlist.isValidIndex(position)) {
					soundItem = playlist.getItem(position);
				}
				if (soundItem != null) {
					// Checks run in order: live streams can never be set, then ringtones need
					// telephony, and only then is the request sent to SetRingtoneService with the
					// item, the playlist folder and the type.
					if (soundItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_ITEM", soundItem);
						intent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTimeText) {
		// The view is looked up only once and then cached; onStop does not clear this reference.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Selects the row, hands our playlist to the service and starts playback at that index through
	 * an intent. Nothing happens if the adapter has no item at that position or there is no
	 * service. If the service is not bound yet, it is bound with the same intent, and the seek bar
	 * is refreshed when the connection arrives.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The current index moves even when no playback follows, for example when the adapter
			// has no item or the service is not bound.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The adapter position is used directly as the playlist index, so the rows and the
		// playlist must stay in the same order.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			// The service is given this playlist from the start, with resume turned off, so the
			// TRACK_INDEX extra refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayIntentAction(), null, this, audioService.getClass());
			intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar take the title from the service,
			// because it sets the title only while titleView is null.
			titleView = null;
			if (serviceBound) {
				updateSeekBar();
			} else {
				serviceStarted = true;
				// The play intent also serves as the bind intent; the connection's
				// onServiceConnected then updates the seek bar.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void setCurrentTime(String currentTimeText) {
		// Looked up lazily and cached; the blink runnable and the Stopped state rely on this same
		// view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private static String analyticsEvent() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types and throws on anything else, so request code 3
	 * must be mapped to TYPE_ALARM before it reaches this method.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the text can still be
		// saved and restored.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Registers a playlist template with this screen's id, modes and class name as the manager's
	 * current playlist. It then asks the manager to EXPAND it from the four resource arrays and to
	 * save the result to the JSON file. The spinner shows until PLAYLIST_EXPANDED, or an ERROR
	 * with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio94089_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio94089/playlist_527281_550641_94089";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio94089_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94089_track_files);
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94089_track_titles);
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94089_track_descriptions);
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94089_track_types);
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", "Audio94089_playlist.json");
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	/**
	 * The first call creates the adapter with this activity as both listeners, and later calls
	 * only swap the playlist. The list then scrolls back to the row that savePosition stored under
	 * "listIndex" in this activity's own preferences, which are separate from the shared
	 * "AudioActivity" file.
	 */
	private void refreshAdapter() {
		if (recycler != null) {
			int listIndex;
			PlaylistAdapter adapter;
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio94089));
			} else {
				adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean isMine = playlist.matches(audioService.getPlaylist());
				// With a sync pending, a stopped service, or a service paused on another list,
				// starts this list from track 0. A service paused on this list is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isMine)) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * The stored preference wins. Because getString falls back to "OFF" when nothing is stored,
	 * the playlist and service fallbacks run only if no preferences object is returned.
	 * RepeatMode.valueOf throws if the stored name is not a constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE first, defaulting to "SEQUENTIAL",
	 * then the playlist, the service, and finally SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
	 * the playlist's playback state name and current index. refreshAdapter reads "listIndex" back.
	 */
	private void savePosition() {
		int position;
		SharedPreferences prefs;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching ours, whatever its playback state;
	 * paused and stopped count as well.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress action view. Without a menu item, the request is
	 * remembered in refreshPending instead.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			refreshPending = false;
			return;
		}
		// the menu is not ready yet; show the progress once it is created
		refreshPending = true;
	}

	/**
	 * Also clears refreshPending, so a spinner that was requested but never shown will not appear
	 * when the menu is built later.
	 */
	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshPending = false;
	}

	/**
	 * The seek bar is looked up on every call, because onStop clears it. It is disabled when there
	 * is no service or the service plays another list. Otherwise it gets the service's duration as
	 * max and its position as progress, where -1 shows as 0:00. While playing, it posts
	 * progressUpdater for one-second ticks.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when titleView is null, which playTrack
				// and onStop arrange.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTime(TimeFormatter.format(totalTime));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A fresh listener is set on every call. User drags seek the service only while this
			// list is the service's, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The buttons end in step with the service, since the early return above leaves them
			// untouched when the seek bar is disabled.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes this playlist as the manager's current playlist and then asks the manager to SAVE
	 * it to the JSON file; the order matters because the manager saves its current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.action.SAVE", null, this, Audio94089_PlaylistManager.class);
		intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", "Audio94089_playlist.json");
		Audio94089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the bar and time once a second and posts itself again only while the service is
	 * playing. It stops on its own after a pause or stop, or once onStop has set seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
	 * playlist with the stored modes, sync it to the service and redraw. NOT_LOADED falls back to
	 * expanding from resources, and an ERROR with ERROR_EXPANDING only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean attachToService = true;
				// attachToService is worked out before the playlist is replaced. It is true when a
				// bound service has no playlist or one matching the old list, and then the new
				// list is also set on the service.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					attachToService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio94089_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded list carries its own saved modes, which are overwritten with the
					// stored preferences so that the indicators and the list agree.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A list that has just been loaded is saved back through the manager.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// The blink is restarted here because a paused service sends no state
					// broadcast when a list is loaded.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused && blinkController != null) {
						blinkController.startBlink();
					}
				}
			} else if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					attachToService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio94089_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefresh();
			} else if (!"com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistManagerStatusString = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS");
				if (playlistManagerStatusString != null) {
					// PlaylistManagerStatus.valueOf throws if the STATUS extra is not a constant
					// name.
					PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(playlistManagerStatusString);
					switch (playlistManagerStatus) {
						case ERROR_EXPANDING: {
							hideRefresh();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids carry the action and item ids carry the row position; onContextItemSelected reads
	 * both. Groups: 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4
	 * share, and 11, 12, 13 and 19 for cache actions.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtone && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files that are not live streams can be kept in the cache.
			if (item != null && item.isRemote() && !item.type.isLiveStream()) {
				// Exactly one cache choice set is offered: delete when the file is cached, cancel
				// while downloading, and otherwise both download-and-play and download.
				if (cacheService != null && cacheService.hasFile(item.uri)) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheService != null && cacheService.getStatus(item.uri) == CacheState.DOWNLOADING) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio94089_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether the parent screen can be reached, passing "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings screen. If writing is now allowed and
		// a request is pending, it moves on to the storage permission; otherwise the pending
		// request is dropped. super is called for every request code.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			switch (v.getId()) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the
				// current one.
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						return;
					}
				}
				case R.id.indicator_repeat: {
					RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for
					// example, a stored ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							return;
						}
						case ONE_TRACK: {
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						}
						case ALL_TRACKS: {
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						}
						default: {
							return;
						}
					}
				}
				case R.id.play: {
					if (audioService != null) {
						// Play hands this list to the service and starts it at the list's current
						// index, or at 0 without a list.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						intent = new Intent(audioService.getPlayIntentAction(), null, this, audioService.getClass());
						intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
						startService(intent);
						analyticsEvent();
						getActivityTitleForAnalytics();
						return;
					}
					return;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseIntentAction(), null, this, audioService.getClass()));
						return;
					}
					return;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopIntentAction(), null, this, audioService.getClass()));
						return;
					}
					return;
				}
				case R.id.prev: {
					// When the service holds this list it is told to move back. Otherwise only
					// this list's current index moves and the rows are redrawn, without starting
					// playback.
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getPreviousIntentAction(), null, this, audioService.getClass()));
						return;
					} else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return;
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getNextIntentAction(), null, this, audioService.getClass()));
						return;
					} else if (playlist != null) {
						// MANUAL is passed so the playlist treats this as a step asked for by the
						// user.
						playlist.moveToNext(PlaybackTrigger.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return;
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
				default: {
					return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onCreateTrackMenu, and -1 goes straight to super.
		int position = menuItem.getItemId();
		boolean handled;
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				// Sound items (groups 1 to 3) go straight to the storage permission when settings
				// are writable, and otherwise ask for write-settings access first, which then
				// leads to the storage request.
				case 1:
					if (showRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
							break;
						}
						requestWriteSettingsPermission(1, position);
					}
					break;
				case 2:
					if (showNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
							break;
						}
						requestWriteSettingsPermission(2, position);
					}
					break;
				case 3:
					if (showAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
							break;
						}
						requestWriteSettingsPermission(3, position);
					}
					break;
				case 4:
					if (showShare) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String nowPlaying = nowPlayingText(item);
								// Without any now-playing text, the share falls back to
								// listening_to with the app label.
								String shareText = nowPlaying.length() == 0
										? getString(R.string.listening_to, AppIconHelper.getLabel(this, appLabelResId)) : nowPlaying;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem resolvedItem = playlist.getItem(position);
						if (resolvedItem != null) {
							resolvedItem.type.isLiveStream();
							// The item is stored and dialog 3 is shown; onPrepareDialog then
							// starts the fetch for it.
							trackInfoItem = resolvedItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem resolvedItem = playlist.getItem(position);
						if (resolvedItem != null && resolvedItem.isRemote() && !resolvedItem.type.isLiveStream()) {
							// With a bound cache service the download starts directly, with the
							// last argument true where group 12 passes false. Unbound, a DOWNLOAD
							// intent with AUTOPLAY true is sent, and AudioCacheServiceReceiver
							// plays the track when the DOWNLOADED or ALREADY_IN_CACHE broadcast
							// arrives.
							if (cacheService != null) {
								cacheService.download(resolvedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", resolvedItem.uri);
								intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(cacheItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				case 14: {
					playTrack(position);
					analyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					analyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
					// Pause and stop (groups 16 and 17) act only when the row is the current track
					// of this list and the service holds this list.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseIntentAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopIntentAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean reset;
						// A reset on the row being played also seeks the service to 0. Any row's
						// stored cache progress is set to 0 when a cache service is bound, and the
						// list is redrawn only if something was reset.
						boolean matchingCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (matchingCurrentPlaylist) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							reset = true;
						} else {
							reset = false;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(cacheItem.uri);
								break;
							}
							Intent deleteIntent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", cacheItem.uri);
							startService(deleteIntent);
						}
					}
					break;
				default:
					// Unknown groups return super's answer directly and do not reach handled =
					// true.
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio94089_activity_title);
		// The music controls come from a ViewStub, and the stub is hidden if inflation returns
		// nothing.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize is set because the list's own size does not change with its content.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// The app label resource is resolved once and later used for fallback share text.
		if (appLabelResId == -1) {
			appLabelResId = AppIconHelper.getLabelId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending when a fetch was under way or the dialog was open; the
			// playlist load then uses a max age of 0 instead of a day.
			trackInfoPending = trackInfoItem != null || this.showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		needsPlaylistSync = false;
		// When the manager is not busy, an expandable playlist is loaded from the saved copy, with
		// expansion as the fallback, and a fixed one is built directly from the four resource
		// arrays. When the manager is busy, its result arrives through the receivers registered in
		// onStart.
		if (!Audio94089_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio94089_track_types, R.array.Audio94089_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reuse a saved playlist up to a day old unless track info is being restored
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio94089/playlist_527281_550641_94089";
				expander = expander.fromResources(this, R.array.Audio94089_track_files, R.array.Audio94089_track_titles, R.array.Audio94089_track_descriptions, R.array.Audio94089_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// A fresh start works out the flags again, because no saved state carries them.
			if (savedInstanceState == null) {
				boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio94089_track_types, R.array.Audio94089_track_files);
				playlistExpandable = playlistIsExpandable;
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio94089_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}
		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Starts with toolbar-theme colours; onToolbarSwatchReady repaints once a swatch is known.
		applyTheme(-1);
	}

	/**
	 * Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog and
	 * for saving the scroll offset. Id 3 is the indeterminate progress dialog shown while the info
	 * is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch task and removes dialog
						// 3, so it is rebuilt for the next item.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
	 * the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if (showShareMenu) {
			// The share item is pinned to the action bar with its share icon when showShareMenu is
			// set, and removed otherwise.
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// refreshItem is kept for showRefresh and hideRefresh, and a spinner requested earlier
			// is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running track-info fetch is cancelled, and the references to the item and the service
		// are dropped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share text comes from the service's current track, then from the playlist's current item,
	 * then from the fallback built with appLabelResId. The shuffle items return false so that super
	 * also sees them. The repeat items are handled only once a playlist is loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		String shareText;
		Intent intent;
		AudioItem audioItem;
		switch (menuItem.getItemId()) {
			case R.id.share: {
				shareText = "";
				// With a prepared service, the share text is listening_to with the service's
				// now-playing text, unless that text is the no-track string, and the current
				// item's uri is appended when showsUri is true.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = nowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppIconHelper.getLabel(this, appLabelResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopIntentAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, so refreshAdapter scrolls back to
				// the same row once the expanded list arrives.
				savePosition();
				expandPlaylist();
				analyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		// super also sees every item left unhandled here, including the shuffle items.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The list position and playback info are saved each time the screen leaves the foreground,
	 * and retainingInstance is cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section from the trackInfo* fields and hides a section's heading, line
	 * and text when its value is empty. Dialog 3 starts the lookup for trackInfoItem, and without
	 * an item it closes itself with a toast on the next message loop pass.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the no-title text instead of a blank field.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				// The description is the last section. An empty description returns here, so the
				// scroll offset is restored only when a description is shown.
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
						return;
					}
					return;
				}
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted to run later on the UI thread, after this prepare
						// pass, and restores the offset saved in onSaveInstanceState.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem itemForInfo = trackInfoItem;
			if (itemForInfo != null) {
				// Live streams use MetadataFetchTask unless the uri is the last one that failed,
				// in which case the empty result is shown at once.
				if (itemForInfo.type.isLiveStream()) {
					if (isNewSource(itemForInfo.uri)) {
						trackInfoItem = itemForInfo;
						MetadataFetchTask.ResultListener lookupHandler = new MetadataFetchTask.ResultListener() {
							@Override
							public final void onFailure(String uri, int status) {
								// Only NOT_SHOUTCAST and BAD_HTML store the uri in lastBadHtml. Every
								// other status is ignored.
								switch (status) {
									case MetadataFetchTask.NOT_SHOUTCAST:
									case MetadataFetchTask.BAD_HTML:
										lastBadHtml = uri;
										break;
									default:
										break;
								}
							}

							@Override
							public final void onResult(TrackInfoResult trackInfoResult) {
								showTrackInfo(itemForInfo, trackInfoResult);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(lookupHandler);
						trackInfoTask = task;
						task.execute(itemForInfo.uri);
					} else {
						showTrackInfo(itemForInfo, TrackInfoResult.empty());
					}
				} else {
					trackInfoItem = itemForInfo;
					TrackInfoListener lookupHandler = new TrackInfoListener() {
						@Override
						public final void onTrackLoaded(TrackInfo trackInfo) {
							// The progress dialog is replaced with the info dialog. A null result
							// leaves artist, album and year empty, so those sections are hidden.
							removeDialog(3);
							trackInfoTask = null;
							trackInfoItem = null;
							trackInfoTitle = itemForInfo.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = itemForInfo.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (itemForInfo.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(lookupHandler);
						trackInfoTask = task;
						try {
							String fileName = itemForInfo.uri;
							String folder = playlist.folder;
							// Asset paths are joined with the playlist folder: folder "audio" and
							// uri "a.mp3" give "audio/a.mp3", and a null or empty folder leaves
							// "a.mp3".
							String url = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(getAssets().openFd(url));
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// info dialog is shown with only the item's title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(itemForInfo, TrackInfoResult.empty());
									}
								});
							}
						}
					} else {
						// Items that are neither assets nor live streams have their info read by
						// ShoutcastFetchTask from the uri.
						ShoutcastFetchTask task = new ShoutcastFetchTask(lookupHandler);
						trackInfoTask = task;
						task.execute(itemForInfo.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						showingTrackInfo = false;
						trackInfoTask = null;
						Toast.makeText(Audio94089.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem selectedItem = submenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem selectedItem = submenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to the setAsSound types TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM. An empty result array counts as denied. The pending request is
	 * cleared on every path, including the default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean grantedPermission;
		switch (requestCode) {
			case 1:
				grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (grantedPermission) {
					// The index comes from pendingTrackIndex, which requestStoragePermission
					// stored before asking.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (grantedPermission) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (grantedPermission) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Runs only for expandable playlists. It expands again if the manager last expanded, or
	 * reloads the saved copy, up to a day old, if the manager last saved.
	 */
	@Override
	protected void onRestart() {
		PlaylistManagerStatus playlistManagerStatus;
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			playlistManagerStatus = Audio94089_PlaylistManager.getStatus(this);
			if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the framework retains an instance across a configuration change, and cleared again
	 * in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state, the refresh flags and the title under the same keys
	 * onCreate reads back. The scroll offset is read from the dialog only while it is showing, and
	 * the fetch item only while a fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds at most once per start. Receivers are registered here and unregistered in onStop, so
	 * broadcasts only reach a started activity; the null checks keep a receiver from being
	 * registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is read from preferences on each start.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!(serviceBound || serviceStarted)) {
			serviceStarted = true;
			// The START intent with PLAYER_TYPE 0 serves only to bind; playback itself is started
			// by the play intents.
			Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache records are kept by AudioCacheService, bound while this screen is started.
		bindService(new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94089.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs at the end, so the controls match a service that is already bound.
		updateSeekBar();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding it. The
	 * refresh task is cancelled, the player is unbound if it was bound or requested, and the cache
	 * service is always unbound, matching the unconditional bind in onStart. Each receiver is
	 * unregistered and cleared so onStart can register it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio94089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing seekBar stops progressUpdater at its next tick, and clearing titleView makes
		// the next updateSeekBar set the title again.
		titleView = null;
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none, and the controls bar keeps its background; applyTheme then
		// gets the text colour, where -1 falls back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout whose views the rest of this screen looks up.
		setContentView(R.layout.audio_main);
	}
}
