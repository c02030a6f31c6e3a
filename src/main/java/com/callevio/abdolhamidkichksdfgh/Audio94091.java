/*
 * Runs one audio-playlist screen. It lists the tracks of a Playlist in a RecyclerView, drives a
 * bound AudioService through start-service intents for play, pause, stop, previous and next, and
 * mirrors the service's state, position and now-playing text from its broadcasts. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio94091_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service through syncServicePlaylist. onStart binds the audio and cache services and registers
 * four receivers, and onStop undoes all of it, so service references and cached views are only
 * reliable between those two calls. A per-track context menu offers track info, sound setting
 * behind write-settings and storage permissions, sharing and cache downloads, while a
 * CacheSyncTask brings cache item states in line with the player after the cache service binds.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music control buttons and as the track-selection and
 * track-menu callback of the PlaylistAdapter it creates in refreshPlaylistView, so user input on
 * this screen funnels into its own methods.
 */
public class Audio94091 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;

    /**
     * Static helper shared by every instance; only isParentReachable uses it, passing this
     * activity and a style name.
     */
    private static AndromoActivity.ParentChecker appActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * Bound player service, taken from the binder in playerConnection. It stays null until binding
     * completes and is nulled in onDestroy, so uses check it first; a disconnect clears only
     * playerBound, not this reference.
     */
    private AudioService audioService;

    /**
     * Cached title view. playTrackAt and onStop reset it to null; while it is null, updateSeekBar
     * pulls the now-playing text from the service and setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    private int toolbarSwatchColor;

    /**
     * Seek bar, looked up afresh in every updateSeekBar call and nulled in onStop. The receivers
     * and progressUpdater skip position updates while it is null.
     */
    private SeekBar seekBar;

    /**
     * Playlist this screen shows. It is replaced by the service's instance when the two match at
     * bind time, and by the playlist manager's current playlist on a load or expand broadcast; the
     * adapter must then be given the new instance.
     */
    private Playlist playlist;

    /**
     * Cache service, set in cacheConnection's connect callback and cleared by onStop. Menu actions
     * fall back to start-service intents while it is null.
     */
    private AudioCacheService audioCacheService;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Receivers are created and registered in onStart only while null, then unregistered and
     * nulled in onStop, which keeps each one registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Text last passed to setTrackTitle. It is kept in the saved instance state and compared
     * against the no_track string so that a stop clears a real title but leaves the no-track
     * notice in place.
     */
    private String statusText;

    /**
     * Refresh action captured in onCreateOptionsMenu; null before the menu is built or when the
     * refresh item was removed, in which case showRefreshProgress only sets startProgressFlag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu honours it, and it survives recreation through the saved
     * instance state.
     */
    private boolean startProgressFlag;

    /**
     * Whether the options menu keeps the Refresh item. onCreate sets it for expandable playlists,
     * and it is saved and restored so a recreated screen builds the same menu.
     */
    private boolean needRefreshAction;

    /**
     * Background reconciliation started each time the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog (dialog id 2) is meant to be visible. Its OK and cancel
     * handlers clear it; it is saved with the instance state and, for an expandable playlist,
     * makes onCreate accept the saved playlist regardless of age.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view, saved on recreation and replayed by
     * onPrepareDialog. Every new info display resets it to 0 so the dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold the fields the info dialog shows. showTrackInfo, the file
     * metadata listener and the asset fallback write them, and onPrepareDialog hides a whole
     * section when its string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. The track-info menu sets it before showDialog(3),
     * onPrepareDialog(3) reads it to start the fetch, and completion or cancel clears it. It is
     * saved with the instance state so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingInfoItem;

    /**
     * Running info fetch, a MetadataFetchTask, AssetInfoTask or ShoutcastFetchTask. The progress
     * dialog's cancel handler and onDestroy cancel it through this reference.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * URI of the last live stream whose metadata fetch failed with NOT_SHOUTCAST or BAD_HTML. The
     * failure callback writes it, hence volatile, and isNewErrorHtml uses it to skip another fetch
     * for the same stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through Audio94091_PlaylistManager rather than straight from
     * the resource arrays; it gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once the service and playlist are ready; whichever of
     * onServiceConnected or refreshPlaylistView sees it first consumes it. onCreate resets it to
     * false on every creation.
     */
    private boolean startProgressOnReady;

    /**
     * Cache session handle, dropped when the cache service connection is lost.
     */
    private CacheSession cacheSession;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Resource id of the app label, -1 until onCreate resolves it; the share actions build their
     * fallback listening_to message from this label.
     */
    int appLabelResId = -1;

    /**
     * Pending permission work: the type is 1 for ringtone, 2 for notification sound and 3 for
     * alarm sound, and it doubles as the permission request code. -1 in both fields means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist position of the track the pending permission request is for.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Seeks only on user drags: programmatic setProgress calls from the receivers report fromUser
     * false and are ignored. When the service plays some other playlist, a drag only moves the
     * displayed time without seeking.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        public final void onStartTrackingTouch(SeekBar seekBar) {

        }

        public final void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Default play mode, overwritten from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Play and Pause share one spot; updatePlayPauseVisibility keeps exactly one of them visible,
     * and each is looked up lazily while still null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Single reused toast, so a burst of mode changes replaces the text in place rather than
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text, ARGB white with alpha 0xDF until applyToolbarColor
     * replaces it.
     */
    private int lightColor = 0xDFFFFFFF;

    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColor starts it from lightColor
     * and then reads it from the toolbar theme when one is set.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean playerBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean playerBindRequested = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service object; the cache connection unpacks
            // its binder the same way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            // Runs right after binding so the seek bar, times, title and play/pause button reflect
            // whatever the service was already doing.
            updateSeekBar();

            // If the player is paused, blink the current time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.startBlink();
                }
            }

            // If the service has a non-empty playlist matching ours, adopt it;
            // otherwise hand our playlist to the service.
            if (playlist != null && audioService != null) {
                // A missing or empty service playlist is simply given ours, with start position 0
                // and no resume, so the next play starts the chosen track from its beginning.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // When the service already holds a matching playlist, this screen adopts the
                    // service's instance, so cursor and state changes made here act on the list
                    // being played; a non-matching service playlist is left alone.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Show the service's playlist in the list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starting the pending autoplay here means playTrackAt finds a bound service.
                if (startProgressOnReady) {
                    // Play track 0
                    playTrackAt(0);
                    startProgressOnReady = false;
                }
            }

            // Indicate the current role of the Shuffle button
            updateShuffleIcon(getShuffleMode());

            // Indicate the current role of the Repeat button
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName) {
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is queued for loading before the sync task starts, so the task runs
            // against a service that has already been asked to load its records.
            audioCacheService.queueLoad("Audio94091_cache.dat");
            // The task reads playlist, audioCacheService and audioService through its activity
            // field, so that field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio94091.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;

            // Any cache session belongs to the lost connection, so it is dropped with it.
            cacheSession = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick, so the current time
     * alternates visible and invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current time and then flips blinkVisible. Example: blinkVisible
     * false hides the time and becomes true, so the next tick shows it again. The receivers stop
     * it and force the view visible when playback resumes or stops.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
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

    /**
     * Created along with the activity on the main thread, so runnables posted from fetch callbacks
     * update fields and dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Switches for the context-menu entries; onCreateTrackMenu leaves out disabled entries and
     * onContextItemSelected ignores them.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Display rotation read once during creation.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for one item: the title with artist, album and year in parentheses,
     * then the URI when the item shows it; without a title, the URI alone. The result is always
     * passed through the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String message;
        if (audioItem != null) {
            message = audioItem.title;
            if (message != null && message.length() > 0) {
                // Append artist, album and year in parentheses, if any.
                String mp3Artist = audioItem.artist;
                String mp3Album = audioItem.album;
                String mp3Year = audioItem.year;
                boolean hasArtist = (mp3Artist != null && mp3Artist.length() > 0);
                boolean hasAlbum = (mp3Album != null && mp3Album.length() > 0);
                boolean hasYear = (mp3Year != null && mp3Year.length() > 0);
                // Only the present fields are joined with commas. Example: title Song, no artist,
                // album Live, year 1999 gives Song (Live, 1999); with only a year it gives Song
                // (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += mp3Artist;
                        if (hasAlbum) {
                            message += ", " + mp3Album;
                        }
                        if (hasYear) {
                            message += ", " + mp3Year;
                        }
                    } else if (hasAlbum) {
                        message += mp3Album;
                        if (hasYear) {
                            message += ", " + mp3Year;
                        }
                    } else if (hasYear) {
                        message += mp3Year;
                    }
                    message += ")";
                }

                // Include the link if the item has one to share
                if (audioItem.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                // No title; use the item's URI.
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    message = audioItem.uri;
                } else {
                    message = "";
                }
            }
        } else {
            message = "";
        }
        // A null item, or one with neither title nor URI, still goes through listening_to, with an
        // empty argument.
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. With storage permission
     * already granted it does the work at once and clears the pending state; otherwise it asks,
     * and onRequestPermissionsResult finishes the job using the saved index.
     */
    private void ensureStoragePermission(int type, final int index) {
        // Setting a ringtone requires WRITE_EXTERNAL_STORAGE permission.
        pendingPermissionType = type;
        // The pending type and index are stored before any dialog or request, because the answers
        // arrive later in callbacks that only see these fields.
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission, so see if we should show a
            // rationale for requesting it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, the user first sees an OK/Cancel
                // explanation, and only OK leads on to the system request.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dlg, int btn) {
                            switch (btn) {
                                // BUTTON1 is the positive (OK) button. The type is used as the
                                // request code so onRequestPermissionsResult can tell ringtone,
                                // notification and alarm apart.
                                case DialogInterface.BUTTON1:
                                    // Request the permission,
                                    // using the pending permission request type
                                    // as the request ID.
                                    ActivityCompat.requestPermissions(Audio94091.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                // Cancel, or any other button, drops the pending request.
                                case DialogInterface.BUTTON2:
                                default:
                                    // User chickened out.
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            // User chickened out.
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
                );
            } else {
                // Request the permission, using the pending permission request
                // type as the request ID.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission; map the request type to the ringtone type.
            switch (type) {
                // Types outside 1 to 3 do nothing here, but the pending state is still cleared
                // below.
                case 1:
                    setRingtoneWithPermission(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneWithPermission(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneWithPermission(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending permission type
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The
     * limit is in milliseconds; onCreate passes 0 to take the saved playlist regardless of its
     * age.
     */
    private void loadPlaylist(long maxStalenessMilliseconds) {
        // Start a playlist load.
        Intent intent = new Intent(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager." +
                        "action.LOAD",
                null,
                Audio94091.this,
                Audio94091_PlaylistManager.class);
        intent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME",
                "Audio94091_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS", maxStalenessMilliseconds);
        startService(intent);
    }

    /**
     * Final step of the live-stream info path: turns the stream status and listener counts into
     * text and shows the info dialog. The work is posted to mainHandler, so fields and dialogs are
     * touched on the UI thread whichever thread the caller is on.
     */
    private void showTrackInfo(final AudioItem audioItem,
                                      final TrackInfoResult streamMetadata) {
        // No longer getting track info
        pendingInfoTask = null;
        pendingInfoItem = null;

        // Put the track info onscreen
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    // Get the online status and Shoutcast data if it's a stream
                    if (streamMetadata != null
                            && streamMetadata != TrackInfoResult.empty()) {
                        // TrackInfoResult.empty() is compared by identity, so passing that shared
                        // instance, as onPrepareDialog does for a stream it will not fetch, leaves
                        // the stream section blank.
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        // Example: item Radio One playing Tune gives Radio One, two line breaks,
                        // then Tune.
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator +
                                lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero online value counts as online. The status and the listener,
                        // peak, maximum and bitrate lines are joined with the platform line
                        // separator into one block for the dialog's stream section.
                        trackInfoShoutcast = streamMetadata.online != 0 ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                streamMetadata.currentListeners,
                                streamMetadata.uniqueListeners)
                            + lineSeparator;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners)
                            + lineSeparator;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                streamMetadata.maxListeners)
                            + lineSeparator;
                        trackInfoShoutcast += getString(
                            R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are not read on this path, so those sections are
                    // blanked and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;   // Start at the top

                    // Show the track info onscreen
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog every
                    // time, which copies these fields into the views.
                    showDialog(2);

                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: the light color means shuffle is on, the accent color means
     * off; any mode other than SHUFFLE is shown as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off.
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Indicate that shuffle is on.
                        imageButton.setColorFilter(
                                lightColor,
                                PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator icon and the preferences file that getShuffleMode reads. A non-empty message is
     * toasted; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // If we have a playlist locally, set that.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the service's current playlist, if any.
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;

        // Set the shuffle mode on the service's playlist too.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle it unless it has the same order as ours.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    // The service's list is shuffled separately only when hasSameTracks says it
                    // differs from ours, so a list the two share is not shuffled a second time.
                    servicePlaylist.shuffle();
                }
            }
        }

        // Indicate the new role of the shuffle button
        updateShuffleIcon(shuffleMode);

        // Remember the mode and notify the user
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        // The preferences file and key are the ones getShuffleMode reads; the enum name is stored
        // so valueOf can restore it, and commit writes synchronously.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF shows the plain repeat icon in the accent color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the light color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    // Repeat is off.
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Indicate that repeat is on, repeating the current track.
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(
                            lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Indicate that repeat is on, repeating all tracks.
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(
                            lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, local playlist, icon, the REPEAT_MODE
     * preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the repeat mode on the audio service and on our playlist.
        if (audioService != null) {
            // The service takes the mode through its own setter rather than through a field on its
            // playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Indicate the new role of the repeat button
        updateRepeatIcon(repeatMode);

        // Remember the mode and notify the user
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel alert. One click listener serves both buttons and tells them apart by the
     * button argument; the cancel listener covers back-press or tapping outside, so callers clear
     * their pending state in both.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener okCancelClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okCancelClickListener);
        builder.setNegativeButton(android.R.string.cancel, okCancelClickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows Pause only while the service is playing our playlist; in every other case Play is
     * shown. Example: playing true while the service plays another playlist still shows Play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPlay;
        boolean showPause;
        if (!playing) {
            showPlay = true;
            showPause = false;
        } else {
            // Show the Pause button only if the player is playing our playlist.
            showPlay = !isPlayingThisPlaylist();
            showPause = !showPlay;
        }
        // Buttons are looked up on first use and cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether a stream URI may be fetched for metadata.
     */
    private boolean isNewErrorHtml(String audioItemId) {
        // Return true if the id is set and differs from the last bad HTML.
        boolean goodHtml = audioItemId == null ||
            audioItemId.equals(lastBadHtml);
        // True only for a non-null id that differs from lastBadHtml. Example: with lastBadHtml
        // holding a stream's URI, that same URI gives false and a different one gives true; null
        // always gives false.
        return !goodHtml;
    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from its background
     * thread. A file counts as cached only when the cache service is bound, the id is non-empty
     * and a file exists at the cache path.
     */
    private static boolean isCachedFilePresent(Audio94091 activity, String itemId) {
        return activity.audioCacheService != null && itemId != null && itemId.length() > 0
                && new File(activity.audioCacheService.getPath(itemId)).exists();
    }

    /**
     * First step when the system write-settings permission is missing: stores the pending type and
     * index, explains, and on OK opens the system screen for this package. onActivityResult picks
     * up from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType,
                                            final int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dlg, int btn) {
                    switch (btn) {
                        case DialogInterface.BUTTON1:
                            // Open the Write Settings system screen. The result
                            // handler will complete the work.
                            Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(
                                Uri.parse("package:com.callevio.abdolhamidkichksdfgh"));
                            // Request code 50 is the value onActivityResult checks for.
                            startActivityForResult(writeSettingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON2:
                        default:
                            // User chickened out
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    // User chickened out
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    /**
     * Moves the service onto a freshly loaded or expanded playlist while keeping its current
     * track: the new list's cursor is pointed at the item the service is on, and the service's
     * playback state is copied over before the hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carry the service's current track and state over to the new playlist,
        // then hand the new playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // If the service still holds our old playlist, no index mapping is done; the state
                // is copied and the new list handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is on some other playlist, so it is left untouched and keeps
                    // playing that.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only if it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list by
                    // item, then by URI. Example: cursor 4, but the playing item now sits at
                    // position 2 of the new list, gives index 2.
                    int matchingIndex = servicePlaylist.getCurrentIndex();
                    if (matchingIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(matchingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchingIndex = newPlaylist.indexOfItem(currentItem);
                            if (matchingIndex == -1) {
                                matchingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            matchingIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its cursor where it was.
                    if (newPlaylist.isValidIndex(matchingIndex)) {
                        newPlaylist.setCurrentIndex(matchingIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist at all gets the new one straight away.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the media controls. A primaryColor of -1 means none was supplied, so the light color
     * comes from the toolbar theme; the inactive accent color is then read from the theme, with
     * the light color as fallback.
     */
    private void applyToolbarColor(int primaryColor) {
        // Use the given color for the playback controls, or the toolbar
        // theme's icon color if none was given.
        if (primaryColor == -1) {
            int iconsTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
            if (iconsTheme != 0) {
                lightColor = ThemeAttrs.readColor(ThemeAttrs.obtainTheme(this, iconsTheme));
            }
        } else {
            lightColor = primaryColor;
        }
        accentColor = lightColor;
        int iconsTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
        if (iconsTheme != 0) {
            // Derive the color for inactive indicators from the toolbar theme.
            accentColor = ThemeAttrs.readColorOr(ThemeAttrs.obtainTheme(this, iconsTheme), lightColor);
        }
        // Add the color to icons and text in the media controls
        ImageView imageView;
        // Play, pause, previous and next icons and the title and both time labels take the light
        // color; the shuffle and repeat indicators take the accent color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                    lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                    lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                    lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                    lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
    }

    /**
     * Does the actual ringtone, notification or alarm request once permissions are settled. It
     * needs mounted external storage, a playlist, a valid index, a non-stream item and, for a
     * ringtone, telephony; each failing check ends in a long toast, and success hands the item to
     * SetRingtoneService.
     */
    private void setRingtoneWithPermission(final int index, final int ringtoneType) {
        // Set an audio file as ringtone, notification or alarm sound.

        // First verify that we have external storage
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // Get the playlist item at the specified index.
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // A live stream has no file that could be set as a sound.
                    if (audioItem.type.isLiveStream()) {
                        // Unable to set a live stream item; put up a toast.
                        Toast.makeText(Audio94091.this,
                            getString(R.string.unable_to_set_live_stream,
                                describeRingtoneType(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No phone: ringtone NA
                        Toast.makeText(Audio94091.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Hand the request to the SetRingtoneService.
                        Intent setRingtoneServiceRequest = new Intent(
                            Audio94091.this,
                            SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; the service answers with a RINGTONE_SET or ERROR broadcast.
                        setRingtoneServiceRequest.putExtra(
                                "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                        setRingtoneServiceRequest.putExtra(
                                "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                        setRingtoneServiceRequest.putExtra(
                                "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                        startService(setRingtoneServiceRequest);
                    }
                } else {
                    Toast.makeText(Audio94091.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio94091.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available: put up a toast
            Toast.makeText(Audio94091.this,
                getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time label up on first use.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playback of the track at a playlist position. The item comes from the adapter, so
     * nothing is played without an adapter, an item at that position or a bound service; the local
     * cursor still moves whenever there is a playlist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // Set the audio service playlist and reset the play position.
            audioService.setPlaylist(playlist);
            // Start position 0 without resume makes the chosen track start from its beginning.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // The play action name comes from the service itself, and the chosen index travels as
            // the TRACK_INDEX extra.
            Intent playerServiceIntent = new Intent(
                    audioService.getPlayIntentAction(),
                    null,
                    this,
                    audioService.getClass());
            playerServiceIntent.putExtra(
                    "com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX",
                    index);
            startService(playerServiceIntent);
            // Make sure we resync to the new track name and seek bar max value.
            trackTitleView = null;
            // A service not yet bound is bound with the same intent and onServiceConnected
            // refreshes the views; a bound one is refreshed at once.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(playerServiceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Gives audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String describeRingtoneType(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Routes control clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts it at our current cursor,
                    // or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playerServiceIntent = new Intent(
                            audioService.getPlayIntentAction(),
                            null,
                            Audio94091.this,
                            audioService.getClass());
                    playerServiceIntent.putExtra(
                            "com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playerServiceIntent.putExtra(
                            "com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE",
                            0);
                    startService(playerServiceIntent);
                    String event = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop just send the service its own action, and do nothing while the
                // service is not bound.
                if (audioService != null) {
                    Intent playerServiceIntent = new Intent(
                        audioService.getPauseIntentAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(playerServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent playerServiceIntent = new Intent(
                            audioService.getStopIntentAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // If playing one of our playlist tracks, use the audio service
                // to go to the previous track.
                if (isPlayingThisPlaylist()) {
                    // When the service plays our playlist it steps back itself; otherwise only the
                    // local cursor moves and the list redraws its highlight.
                    Intent playerServiceIntent = new Intent(
                        audioService.getPreviousIntentAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(playerServiceIntent);
                } else {
                    // Move the playlist cursor back to the previous track, and
                    // refresh the view.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio94091.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // If playing one of our playlist tracks, use the audio service
                // to go to the next track.
                if (isPlayingThisPlaylist()) {
                    Intent playerServiceIntent = new Intent(
                        audioService.getNextIntentAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(playerServiceIntent);
                } else {
                    // Advance the playlist cursor manually and refresh the view.
                    if (playlist != null) {
                        // MANUAL marks this as a user-driven move rather than one triggered by
                        // playback.
                        playlist.moveToNext(
                                Playlist.PlaybackTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio94091.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle is a two-way toggle: SEQUENTIAL becomes SHUFFLE and anything else
                // becomes SEQUENTIAL, each with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles options items. Items that leave done false still fall through to the superclass: the
     * shuffle entries, the repeat entries when there is no playlist, and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean done = true;
        int menuItemId = menuItem.getItemId();
        if (menuItemId == R.id.share) {
            // Share what's playing; otherwise the selected track in our playlist.
            String message = "";
            // Sharing prefers the service's prepared track, then our playlist's selected item,
            // then a fallback line naming the app.
            if (audioService != null && audioService.isPrepared()) {
                String mediaPlayerTrackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (mediaPlayerTrackTitle != null &&
                        mediaPlayerTrackTitle.length() > 0 &&
                        !mediaPlayerTrackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to,
                        mediaPlayerTrackTitle);
                }
                AudioItem mediaPlayerAudioItem =
                    audioService.getCurrentItem();
                // The link follows the title when the item shows its URI.
                if (mediaPlayerAudioItem != null &&
                    mediaPlayerAudioItem.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += mediaPlayerAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Nothing currently playing, but we have a cursor: go by that.
                AudioItem selectedAudioItem = playlist.getCurrentItem();
                message = describeTrack(selectedAudioItem);
            }
            // Nothing to describe: share a listening_to line built from the app label.
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppIconHelper.getLabel(this, appLabelResId));
            }

            // A plain-text send intent lets the user pick where to share.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sharingIntent);
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent playerServiceIntent = new Intent(
                        audioService.getStopIntentAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playerServiceIntent);
            }
        } else if (menuItemId == R.id.refresh) {
            // Save the playback state
            savePlaybackState();

            // Create a new playlist
            expandPlaylist();
            String event = analyticsEventName();
            String label = getActivityTitleForAnalytics();
        } else if (menuItemId == R.id.shuffle_mode_on) {
            // Shuffle the playlist
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;
        } else if (menuItemId == R.id.shuffle_mode_off) {
            // Don't shuffle; play sequentially
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            done = false;
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                // Don't repeat
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                done = false;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                // Repeat the current track
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                done = false;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            // Repeat all tracks
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                done = false;
            }
        } else if (menuItemId == R.id.goto_current_track) {
            // Go-to-current-track only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            done = false;
        }
        return done || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and cursor, in
     * this activity's private preferences; refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackState() {
        // Save the list position and playback state.
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty or not yet laid out list, is stored as 0.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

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
     * Resumes ringtone work after the system write-settings screen: with the permission now
     * granted it continues to the storage check, otherwise it drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the Write Settings system screen.
            if (canWriteSettings()) {
                // Continue with the pending request, if any.
                if (pendingPermissionType != -1
                        && pendingPermissionIndex != -1) {
                    // Both fields must be set, since -1 in either marks no pending request.
                    ensureStoragePermission(pendingPermissionType,
                            pendingPermissionIndex);
                }
            } else {
                // User chickened out
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs a track context-menu action. Each entry was added with the track's playlist position as
     * its item id and the action as its group id, so the group picks the action and the id the
     * track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLiveStreamItem =
                                    audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            // Only the progress dialog is shown here; onPrepareDialog for id 3
                            // starts the fetch for pendingInfoItem.
                            showDialog(3);  // Progress "getting track info"
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs write-settings access first and then
                        // storage access; the literals 1, 2 and 3 are the pending types for
                        // ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            // Request write settings permission first.
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            // Request write settings permission first.
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            // Request write settings permission first.
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(index);
                            if (selectedAudioItem != null) {
                                String message = describeTrack(selectedAudioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppIconHelper.getLabel(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio94091.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio94091.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only remote items that are not live streams can be downloaded.
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // The third argument is true for download-and-play and false
                                    // for plain download, mirroring the AUTOPLAY extra sent when
                                    // the service is not bound.
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    // Service not bound: request a download,
                                    // play after complete.
                                    Intent cacheServiceIntent = new Intent(
                                            "com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    // Without a bound service the request goes by intent;
                                    // AudioCacheServiceReceiver plays the track when a download
                                    // broadcast carries AUTOPLAY true.
                                    cacheServiceIntent.putExtra(
                                            "com.callevio.abdolhamidkichksdfgh.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra(
                                            "com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY",
                                                true);
                                    startService(cacheServiceIntent);

                                }
                                String event = analyticsEventName();
                                String label = getActivityTitleForAnalytics();

                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_NOCACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    // Service not bound: request a download,
                                    // no autoplay.
                                    Intent cacheServiceIntent = new Intent(
                                            "com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent.putExtra(
                                            "com.callevio.abdolhamidkichksdfgh.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra(
                                            "com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY",
                                            false);
                                    startService(cacheServiceIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancel the current download or remove the
                            // specified track from the queue.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    // Play and play-offline both start the track through playTrackAt.
                    playTrackAt(index);
                    String event = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_OFFLINE:
                    playTrackAt(index);
                    event = analyticsEventName();
                    label = getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE_PLAY:
                    // Pause and stop act only when the service is playing our playlist and the
                    // chosen row is the current track.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent playerServiceIntent = new Intent(
                                    audioService.getPauseIntentAction(),
                                    null,
                                    Audio94091.this,
                                    audioService.getClass());
                            startService(playerServiceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent playerServiceIntent = new Intent(
                                    audioService.getStopIntentAction(),
                                    null,
                                    Audio94091.this,
                                    audioService.getClass());
                            startService(playerServiceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_FROM_BEGINNING:
                    // Play-from-beginning on the current playing track seeks the service to 0 and
                    // clears the cached position; on any other track it only clears the cached
                    // position, leaving playback as it is.
                    if (audioService != null && playlist != null) {
                        boolean isUpdated = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index),
                                        0);
                            }
                            isUpdated = true;
                        } else if (audioCacheService != null) {
                            // Just reset the cached play position; leave the
                            // currently playing track as is.
                            audioCacheService.setProgress(playlist.getItemUri(index),
                                    0);
                            isUpdated = true;
                        }
                        // The list redraws only when a position was actually reset.
                        if (isUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // If we have a cache service, delete from the cache
                            // directly.
                            // Otherwise send up a delete intent.
                            if (audioCacheService != null) {
                                // Deletes directly when the service is bound, otherwise through a
                                // DELETE intent to the cache service.
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.callevio.abdolhamidkichksdfgh.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.callevio.abdolhamidkichksdfgh.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        // Unhandled groups and item ids of -1 go to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores dialog and menu state from the saved bundle, and starts the
     * playlist: through the playlist manager when expandable, or straight from the resource arrays
     * otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title text in the toolbar.
        setToolbarTitle(R.string.Audio94091_activity_title);

        // The music controls are inflated from a stub into place.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                // Inflation failed; hide the view.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each control button routes its clicks to onClick.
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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)
            findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide the recycler view; it is used here without a null check.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppIconHelper.getLabelId(this);
        }

        // Restore state from a previous instance, if any
        boolean isGettingOnlineData = false;

        if (savedInstanceState != null) {
            // Get the flag indicating whether we are showing track info.
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // Key names read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the current pending-info item.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was running, which below makes the
            // saved playlist acceptable regardless of age.
            if (pendingInfoItem != null) {
                isGettingOnlineData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the track or status info for the title.
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the flag indicating whether we need to start the refresh
            // progress when the action is ready.
            startProgressFlag = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            // Get the flag indicating whether the refresh action is needed.
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is never carried over from an earlier instance.
        startProgressOnReady = false;

        // While the playlist manager is still loading or expanding for an earlier instance, no new
        // load is started here.
        if (!Audio94091_PlaylistManager.isLoadingOrExpanding(this)) {
            // There is no playlist in memory.
            // An expandable playlist is loaded through the playlist manager;
            // otherwise a simple playlist is built from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio94091_track_types, R.array.Audio94091_track_files);
            // An expandable playlist also gets the Refresh action. A saved playlist up to a day
            // old is accepted, or one of any age while an info dialog or fetch is being restored.
            if (playlistExpandable) {
                // Load any previous playlist through the playlist manager.
                needRefreshAction = true;
                long allowableStaleness;
                // Accept a cached playlist up to one day old
                allowableStaleness = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || isGettingOnlineData) {
                    // Load the previous playlist regardless of its age.
                    allowableStaleness = 0L;
                }
                loadPlaylist(allowableStaleness);
            } else {
                // Simple playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new
                        Playlist.PlaylistExpander(this);
                // The playlist id and class name tie the built playlist to this screen;
                // expandPlaylist uses the same id.
                expander.playlistId = "Audio94091/playlist_527281_550641_94091";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(
                        this,
                        R.array.Audio94091_track_files,
                        R.array.Audio94091_track_titles,
                        R.array.Audio94091_track_descriptions,
                        R.array.Audio94091_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the preferences file so they match what the user last chose.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                Playlist playlist = trackExpander.build();
                this.playlist = playlist;
                // The adapter is created or updated right away, since no playlist broadcast
                // follows on this path.
                refreshPlaylistView();
            }

        } else {
            // A playlist from a previous activity instance exists in memory.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is still computed so
                // the Refresh action shows.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio94091_track_types, R.array.Audio94091_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner; before the menu exists this only sets
            // startProgressFlag.
            if (Audio94091_PlaylistManager.isExpanding(this)) {
                // Show the refresh action as in process
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads in the content ad layout.
        AdManager.attachBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for theme colors; onToolbarSwatchReady applies the real
        // toolbar color later.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info box and id 3 the indeterminate progress shown while
     * info is fetched; other ids go to the superclass. The activity keeps each created dialog
     * until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Show the custom track info dialog.
                LayoutInflater inflater = LayoutInflater.from(Audio94091.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio94091.this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the box is not reopened after the
                // next recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Close the info box
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Close the info box
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                // Show a "getting track info" dialog.
                ProgressDialog progressDialog = new ProgressDialog(Audio94091.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running fetch and removes the dialog, so the
                // next showDialog(3) builds a new one; without a running task nothing else
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task and dismiss the dialog.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Drops Share when disabled and Refresh when not needed, and keeps the refresh item so
     * showRefreshProgress can attach its spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Keep Share only if enabled; keep Refresh only if it applies.
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            // Share is always shown as a toolbar icon.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Show as icon
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            // Keep the refresh action, and save the refresh menu item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before this menu existed is applied now.
            if (startProgressFlag) {
                // The action was flagged to start animation
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch still running and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause so refreshPlaylistView can
        // restore the list later.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Runs before each show: for id 2 it fills the info dialog from the trackInfo fields, hiding
     * the heading, divider and text of each empty section; for id 3 it starts the fetch for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fill in the track info dialog, hiding empty sections.
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoView;
                infoView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (infoView != null) {
                    // A missing title shows track_has_no_title instead of an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoView.setText(trackInfoTitle);
                    } else {
                        infoView.setText(
                            getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream and description sections follow one pattern:
                // heading, line and text are visible together or gone together.
                View artistHeadingView = trackInfoView.findViewById(
                    R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(
                    R.id.artist_line);
                infoView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                        R.id.album_line);
                infoView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                        R.id.year_line);
                infoView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                infoView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                        R.id.description_line);
                infoView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted rather than called directly, so it happens
                            // after the content set here has had a chance to lay out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(
                                            0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the track info for the selected item.
            final AudioItem audioItem = pendingInfoItem;
            // Without a pending item, for example after lost state, the progress dialog is closed
            // with a toast in the else branch.
            if (audioItem != null) {
                // Live streams are asked for stream metadata unless this URI last failed; the info
                // is shown through showTrackInfo either way.
                if (audioItem.type.isLiveStream()) {
                    // Live stream: fetch the Shoutcast data unless this URI
                    // last produced bad HTML.
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        // The fetch task gets the stream URI, and its result listener finishes the
                        // display through showTrackInfo.
                        MetadataFetchTask shoutcastFetchTask = new MetadataFetchTask(
                                new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public final void onResult(
                                        TrackInfoResult streamMetadata) {
                                        // Show the track info.
                                        showTrackInfo(audioItem,
                                                streamMetadata);
                                    }

                                    /**
                                     * NOT_SHOUTCAST and BAD_HTML keep the uri in lastBadHtml. All other
                                     * codes are ignored.
                                     */
                                    @Override
                                    public final void onFailure(String uri, int code) {
                                        switch (code) {
                                            case MetadataFetchTask.NOT_SHOUTCAST:
                                            case MetadataFetchTask.BAD_HTML:
                                                lastBadHtml = uri;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                        // Stored so the progress cancel and onDestroy can stop it.
                        pendingInfoTask = shoutcastFetchTask;
                        shoutcastFetchTask.execute(audioItem.uri);
                    } else {
                        // Show the track info without the Shoutcast fields.
                        showTrackInfo(audioItem,
                                TrackInfoResult.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;

                    // Listener shared by the asset and remote fetches: it closes the progress,
                    // clears the pending fields and fills the dialog from the file's tags, or with
                    // blank tags when none came back.
                    TrackInfoListener metadataListener =
                            new TrackInfoListener() {
                        @Override
                        public final void onTrackLoaded(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            trackInfoTitle = audioItem.title;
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
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            // Show the track info onscreen
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are read from the app's assets through a file descriptor.
                    if (audioItem.isAsset()) {
                        // Read the metadata from the asset file.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        pendingInfoTask = assetInfoTask;
                        try {
                            // Assets are stored under the playlist folder, if any.
                            String filePath = audioItem.uri;
                            String folder = playlist.folder;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetInfoTask.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still shows the item's own
                            // title and description with blank tags.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);

                                        // Show the basic info from the item.
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoShoutcast = "";

                                        trackInfoScrollY = 0;

                                        // Show the track info onscreen
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Read the metadata from the remote file.
                        ShoutcastFetchTask remoteInfoTask = new ShoutcastFetchTask(metadataListener);
                        // Remote files go to ShoutcastFetchTask with the same listener.
                        pendingInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }

            } else {
                // No item; dismiss the waiting dialog.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio94091.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts the check mark on the submenu entries that match the stored shuffle and repeat modes
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the submenu items for the current shuffle and repeat modes.
        MenuItem playModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playModeMenuItem != null) {
            SubMenu subMenu = playModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (menuItem != null) {
                    // Add the checkmark.
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int resourceId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    // Add the checkmark.
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: the request code is the pending type, a grant runs
     * setRingtoneWithPermission with the saved index, and the pending state is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // The requestCode is the pending request type.
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    // A denial or an empty result array from an interrupted request does nothing
                    // beyond clearing the pending state.
                    switch (requestCode) {
                        case 1:     // RINGTONE
                            setRingtoneWithPermission(pendingPermissionIndex,
                                    RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:     // NOTIFICATION_SOUND
                            setRingtoneWithPermission(pendingPermissionIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:     // ALARM_SOUND
                            setRingtoneWithPermission(pendingPermissionIndex,
                                    RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }
        // Clear the pending permission type
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed: after an earlier expansion it
     * is expanded again, after a save it is reloaded if no more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is refreshable, check the playlist manager status,
        // and if appropriate, expand or reload the playlist.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus playlistManagerStatus = Audio94091_PlaylistManager.readStatus(
                    Audio94091.this);
            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
                // Request another expansion
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
                // Load the saved playlist, accepting one up to a day old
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
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending info item, the last bad stream URI, the info
     * dialog flag, fields and scroll, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the current state

        // Preserve any getting-track-info item.
        if (pendingInfoItem != null) {
            // Written only when set; onCreate treats a missing entry as no fetch in progress.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        // Preserve the last bad HTML marker.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Preserve the track info dialog flag and scroll position.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog so a rotation reopens the description at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the flag indicating whether we need to start the refresh
        // progress when the action is ready.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressFlag);

        // Save the flag indicating whether the refresh action is needed.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the flag indicating whether the playlist is expandable.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the statusText
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the receivers; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(Audio94091.this);

        // playerBindRequested blocks a second bind until onStop clears it.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent bindIntent = new Intent(
                    "com.callevio.abdolhamidkichksdfgh.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra(
                    "com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE",
                    0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache records are kept by AudioCacheService, bound while this screen is started.
        bindService(new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register for audio cache broadcasts.
        if (audioCacheServiceReceiver == null) {
            // Download results matter only for autoplay, handled by AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter(
                "com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Register for audio service broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            // Player broadcasts for state, now-playing text, position, track changes and errors.
            intentFilter = new IntentFilter(
                "com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.broadcast.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            // Create and register the AudioServiceReceiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for any SetRingtone service broadcast
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the SetRingtoneReceiver.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            // All five playlist manager outcomes are received, including the save confirmation.
            intentFilter = new IntentFilter(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the PlaylistManagerReceiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Bring the seek bar up to date.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // If the playlist manager is not in the process of saving
            // a playlist, save now.
            if (!Audio94091_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop any cache sync job.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound whenever a bind was requested, so a bind that has not connected
        // yet is released too.
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed and startProgressFlag cleared.
        hideRefreshProgress();
    }

    /**
     * Receives toolbar colors. A swatch of -1 leaves the music controls' background alone, while
     * the toolbar color always goes to applyToolbarColor, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // Change the background color of the music controls sub-toolbar.
            LinearLayout linearLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Taps on a row play it; negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String event = analyticsEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: a header from the title, then info, sound-setting,
     * share and cache entries, each tagged with the row index as its item id.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on a device with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
            // Remote files that are not live streams can be kept in the cache.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                // Cache entries follow the item's state: a cached file offers delete, a running
                // download offers cancel, anything else offers download-and-play and plain
                // download.
                if (audioCacheService != null && audioCacheService.hasFile(audioItem.uri)) {
                    contextMenu.add(MENU_GROUP_DELETE_CACHE, index, 0, R.string.audio_context_menu_delete_download);
                } else if (audioCacheService != null
                    && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(MENU_GROUP_DOWNLOAD_CACHE, index, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(MENU_GROUP_DOWNLOAD_NOCACHE, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Group ids of the context menu. Ringtone, notification and alarm share the numbers 1 to 3
     * with the pending permission types, though onContextItemSelected passes those types as
     * literals.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_NOCACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_OFFLINE = 15;
    private static final int MENU_GROUP_PAUSE_PLAY = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio94091_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return appActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Write-settings access is checked at runtime only from Android 6.0 (API 23); earlier versions
     * are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Central test for whether player events and controls concern this screen; false while unbound
     * or without a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Return true if the audio service is playing a playlist matching ours.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Puts a spinner in place of the Refresh item, or defers it through startProgressFlag until
     * onCreateOptionsMenu captures the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressFlag = false;
        } else {
            startProgressFlag = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressFlag = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause button with the service. The bar is disabled
     * unless our playlist is playing; with a prepared track its maximum becomes the duration, and
     * a playing track schedules progressUpdater.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                    !isPlayingThisPlaylist()) {
                // Not playing our playlist, or service isn't bound.
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the title using the audio service data.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int imagePosition = audioService.getCurrentPosition();
                    // -1 from the service means no position and is shown as 0:00.
                    if (imagePosition != -1) {
                        seekBar.setProgress(imagePosition);
                        setCurrentTime(TimeFormatter.format(imagePosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Get the total duration to show.
                    int fileDuration = audioService.getDuration();
                    if (fileDuration != -1) {
                        setTotalTime(TimeFormatter.format(fileDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater then keeps itself going once a second while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        // Update the seek bar as the track plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Set the playing position back to 0.
                    seekBar.setProgress(0);
                }
                // Detect user seekbar actions
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                // Indicate whether the current track is playing or paused.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }

    }

    /**
     * Sends the playlist to the manager to be saved. The playlist goes into the manager's static
     * slot before the SAVE intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist through the playlist manager.
        Intent plmIntent = new Intent(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.action.SAVE",
                null,
                Audio94091.this,
                Audio94091_PlaylistManager.class);
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                        ".FILENAME",
                "Audio94091_playlist.json");
        Audio94091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plmIntent);
    }

    // Receiver which accepts state, position, text and error broadcasts from
    // the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from player broadcasts, but only while the player is on our
         * playlist; events about other playlists are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Return if we're not playing our playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra(
                        "com.callevio.abdolhamidkichksdfgh.extra." +
                                "STATE");
                intent.getIntExtra(
                        "com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE",
                        0);
                // The state extra is an enum name; the title, buttons, seek bar and blink timer
                // follow it.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // Preparing shows the new title, Pause, a steady 0:00 and an empty seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stopBlink();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, shows Play, stops blinking and clears the
                    // title unless it is the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stopBlink();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear the status text unless it shows "no track".
                        if (statusText != null &&
                                !statusText.equals(getString(
                                        R.string.no_track))) {
                            // The no_track check keeps that notice visible after a stop.
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full updateSeekBar, which picks up the duration and starts
                    // progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stopBlink();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows Play and blinks the current time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.startBlink();
                        }
                        break;
                }
                // Refresh the list of items with the state icon.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw so their state icons follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                "com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED".
                    equals(action)) {
                // Position updates need a live seek bar; the extra defaults to 0.
                if (seekBar != null) {
                    int imagePosition = intent.getIntExtra(
                            "com.callevio.abdolhamidkichksdfgh.extra." +
                                    "SEEK_POSITION",
                            0);
                    seekBar.setProgress(imagePosition);
                    setCurrentTime(
                            TimeFormatter.format(imagePosition));
                }
            } else if (
                "com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.callevio.abdolhamidkichksdfgh.extra." +
                    "NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the player is stopped a real title is blanked,
                // unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Player is stopped; clear the title.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (
                "com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED".
                    equals(action)) {
                // Nothing to do
            } else if ("com.callevio.abdolhamidkichksdfgh.broadcast.ERROR".
                equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.callevio.abdolhamidkichksdfgh.extra." +
                        "ERROR_MESSAGE");
                // Show the error message in the title.
                if (errorMessage != null) {
                    // An error message replaces the title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver which accepts broadcasts from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither broadcast needs handling here.
            String action = intent.getAction();
            if (!"com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_SET".
                equals(action)) {
                "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver which accepts broadcasts from Audio94091_PlaylistManager,
    // loading/expanding playlists.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to playlist manager outcomes: a loaded or expanded playlist replaces ours,
         * not-loaded starts an expansion, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action)) {
                // The service needs the new playlist if it has none or is
                // using one matching ours.
                boolean needsPlaylistUpdate = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                // needsPlaylistUpdate was computed above against the old playlist, before the
                // assignment below replaces it; the modes come from preferences so the loaded file
                // does not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist statePlaylist = Audio94091_PlaylistManager.getCurrentPlaylist();
                if (statePlaylist != null) {
                    playlist = statePlaylist;
                    // Use the saved repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the new list before the view and
                    // icons refresh.
                    syncServicePlaylist(playlist);
                    // Refresh the playlist display.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Resave to refresh the saved timestamp.
                    savePlaylist();

                    // Set the audio service to use the playlist that we just
                    // loaded.
                    if (needsPlaylistUpdate) {
                        // A service with no playlist, or with our old one, is switched to the
                        // loaded instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar and play button follow the list that is now current.
                    updateSeekBar();

                    // If the player is paused, blink the current time.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.startBlink();
                                }
                            }
                        }
                    }
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                // Nothing was loaded; expand and save.
                expandPlaylist();
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Same flow as a load, except that no resave is made here, since expandPlaylist's
                // request already carries SAVE_AFTER_EXPANDING, and the spinner is hidden even
                // when no playlist was supplied.
                boolean needsPlaylistUpdate = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist statePlaylist = Audio94091_PlaylistManager.getCurrentPlaylist();
                if (statePlaylist != null) {
                    playlist = statePlaylist;
                    // Use the saved repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh the playlist display.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Set the audio service to use the playlist that we just
                    // expanded.
                    if (needsPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action)) {
                // Nothing to do here
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.broadcast.ERROR".
                equals(action)) {
                String status = intent.getStringExtra(
                    "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect here.
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            // Expanding failed; stop the refresh progress.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plays a track that was downloaded, or found in the cache, at the user's "download and play".
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only for autoplay downloads and only on tracks in our playlist; indexOfUri
            // gives -1 for others.
            if (intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Runnable to periodically update the seek progress.
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the bar and time from the service and reposts itself after 1000 ms while the
        // service reports playing, so updates stop with playback or once the seek bar is gone.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int imagePosition = audioService.getCurrentPosition();
                    if (imagePosition != -1) {
                        // Set the progress bar position.
                        seekBar.setProgress(imagePosition);
                        setCurrentTime(
                                TimeFormatter.format(imagePosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call again after another 1000 milliseconds
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
     * this screen's id, source and modes is placed in the manager's static slot first; the result
     * arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING has it written to the playlist file.
     */
    private void expandPlaylist() {
        // Create a new playlist and save it for next time.
        Intent plmIntent = new Intent(
                "com.callevio.abdolhamidkichksdfgh.Audio94091.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio94091_PlaylistManager.class);
        // Use the saved shuffle/repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.playlistId = "Audio94091/playlist_527281_550641_94091";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio94091_PlaylistManager.setCurrentPlaylist(expander.build());
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                        ".FILES_RES_ID",
                R.array.Audio94091_track_files);
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                        ".TITLES_RES_ID",
                R.array.Audio94091_track_titles);
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                        ".DESCRIPTIONS_RES_ID",
                R.array.Audio94091_track_descriptions);
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                ".TRACK_TYPES_RES_ID",
                R.array.Audio94091_track_types);
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                        ".FILENAME",
                "Audio94091_playlist.json");
        plmIntent.putExtra(
                "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra" +
                        ".SAVE_AFTER_EXPANDING", true);
        // The spinner stays until the expanded or error broadcast hides it.
        startService(plmIntent);

        // Show the refresh action as in process
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: creates the adapter on first use with this activity as context
     * and listeners, otherwise swaps the playlist into it, then scrolls to the saved first row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter searchAdapter;
            if (adapter == null) {
                // Create the adapter for the playlist.
                searchAdapter = new PlaylistAdapter(this,
                        this, this,
                        playlist,
                        R.layout.audio_list_row_audio94091);
                recyclerView.setAdapter(searchAdapter);
            } else {
                // Give the existing adapter the current playlist.
                searchAdapter = (PlaylistAdapter) adapter;
                if (searchAdapter != null) {
                    searchAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last-viewed position.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // listIndex is written by savePlaybackState; 0 when absent.
                int firstCompletelyVisibleItemPosition = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
                }
            }

            // Start playing track 0 if requested and the service is stopped
            // or paused on another playlist.
            if (startProgressOnReady && playlist != null && audioService != null) {
                // A pending autoplay starts track 0 only when the service is stopped, or paused on
                // a different playlist; either way the request is consumed.
                boolean playingTheList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingTheList)) {
                    playTrackAt(0);
                }
                startProgressOnReady = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file written by setRepeatMode, defaulting
     * to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode saved by setShuffleMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Keeps statusText in step with the displayed title so it can be saved and compared.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(
                    R.id.track_title);

        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    // Task which brings cache item states in line with the player and the
    // files in the cache.
    final class CacheSyncTask extends AsyncTask
        {

        /**
         * Owning activity, set by the cache connection before execute; every field read in the
         * task goes through it.
         */
        Audio94091 activity;

        /**
         * Returns Boolean true when any cache record changed, so onPostExecute knows whether to
         * redraw. Without a playlist or a bound cache service nothing is checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // 1) Mark downloaded items whose file is missing as not downloaded.
            // 2) Download queued items if enabled.
            // 3) Mark PLAYING/STREAMING items that aren't playing as STOPPED,
            //    and set the state of the item the player is on.
            boolean changed;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean downloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, an empty item is compared against
                    // instead, so no row counts as the playing one.
                    boolean playingThisPlaylist =
                        activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // Each playlist item is compared to the player's item.
                    AudioItem playingAudioItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    changed = false;
                    for (int playlistIndex = 0; playlistIndex <
                        playlistCount &&
                        !isCancelled();
                         ++playlistIndex) {
                        AudioItem playlistItem;
                        playlistItem = activity.playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String itemId = playlistItem.uri;
                            // See if this item matches the player's item.
                            boolean isPlayingThisItem = playlistItem.matches(
                                    playingAudioItem);
                            if (activity.audioCacheService.contains(itemId)) {
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.
                                    getItem(itemId);
                                // A record marked downloaded is reset when caching is off or its
                                // file is gone. Example: caching on but file deleted resets that
                                // record; caching off resets every downloaded record.
                                if (cacheItem.downloaded &&
                                        !(cachingEnabled && isCachedFilePresent(activity, itemId))) {
                                    activity.audioCacheService.
                                        setDownloaded(
                                            itemId, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState =
                                    cacheItem.status;
                                // Queued items start downloading only when auto-download is on and
                                // the item is a remote file that is not a live stream.
                                if (downloadQueuedTracks &&
                                    cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() &&
                                            !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (cacheItemState ==
                                    CacheItem.CacheState.PLAYING ||
                                    cacheItemState ==
                                        CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set STOPPED
                                    // once that item is no longer the one our playlist is playing.
                                    if (!playingThisPlaylist ||
                                        !isPlayingThisItem) {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the player is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; these writes count as changes on every pass.
                            if (playingThisPlaylist) {
                                if (isPlayingThisItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.
                                            isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                itemId, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                itemId, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.
                                        isPaused()) {
                                        activity.audioCacheService.setStatus(
                                            itemId, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No player; only check the downloaded files.
                    int playlistCount = activity.playlist.size();
                    // Without a bound player only the downloaded flags are checked, by the same
                    // rule as above.
                    changed = false;
                    for (int playlistIndex = 0; playlistIndex <
                        playlistCount &&
                        !isCancelled();
                         ++playlistIndex) {
                        AudioItem playlistItem = activity.playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String itemId = playlistItem.uri;
                            if (activity.audioCacheService.contains(itemId)
                                    && activity.audioCacheService.getItem(itemId).downloaded
                                    && !(cachingEnabled && isCachedFilePresent(activity, itemId))) {
                                activity.audioCacheService.setDownloaded(itemId, false);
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

        /**
         * Runs on the UI thread; a cancelled task or a missing recycler view skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Refresh the list if cache data changed.
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.
                    getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
