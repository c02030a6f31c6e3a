/*
 * Shows a list of audio tracks with music controls, and drives playback by binding to AudioService
 * and sending it intents through startService. The playlist is built straight from resource
 * arrays, or, when Playlist.isExpandable says so, it comes from Audio94090_PlaylistManager. The
 * manager's loaded or expanded list arrives by broadcast, replaces the field playlist, and is
 * handed to the service by syncServicePlaylist. The player and cache services are bound in onStart
 * and released, with the four receivers, in onStop, so service fields can be null at any moment
 * and most methods check them first. Shuffle and repeat modes are kept in a shared preferences
 * file and read back through loadShuffleMode and loadRepeatMode whenever an indicator or menu is
 * drawn. Long-press menus lead to setting a sound after a two-stage permission flow, to sharing,
 * to downloads through AudioCacheService, or to a track info dialog filled by background fetch
 * tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * Audio player and list of audio tracks.
 */
public class Audio94090 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Ids handed to the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. PROGRESS is the spinner whose preparation starts a fetch, and TRACK_INFO is
     * the result dialog that replaces it.
     */
    private static final class DialogId {
        static final int TRACK_INFO = 2;
        static final int PROGRESS = 3;
    }

    private static boolean initialLaunch = true;
    /**
     * One instance shared by every copy of this activity; isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Key color from onToolbarSwatchReady, painted onto the music controls background when it is
     * not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * onSaveInstanceState, and compared against the no_track string before broadcasts blank the
     * title.
     */
    private String statusText;
    /**
     * Set when the player binding connects and nulled in onDestroy. Binding is asynchronous, so
     * every use must allow for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by the cache connection and cleared in onStop. The context menu and CacheUpdateTask
     * branch on it: a direct call when it is present, or an intent to the service when it is not.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content of the TRACK_INFO dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and its scroll view supplies the offset saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is restored by a posted scrollTo and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the info dialog. A null or empty value hides that section's heading, rule
     * and text in onPrepareDialog, and every one of them survives recreation through the saved
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the PROGRESS dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when a result is shown, and saved as a
     * parcelable while non-null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose status page was missing or unreadable. Task
     * completion callbacks write it and the main thread reads it, hence volatile. hasNewTrackInfo uses it to
     * skip a second live-stream fetch for that uri, and it survives recreation through the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by the playlist manager rather than straight from resources.
     * It decides whether onStop saves the list and whether onRestart reloads it, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once both a list and a service are present. refreshList
     * and the player connection clear it after acting, and onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set while a non-configuration instance is being handed over, and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Recycler view and layout manager
    protected RecyclerView recyclerView;
    /**
     * Vertical layout. Its first fully visible position is saved as listIndex, and refreshList
     * scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, present only while refreshNeeded is set. Its action view is swapped
     * for a progress spinner while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * replay it. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item at all; true only for playlists the manager
     * builds.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be open. OK and cancel clear it, and onCreate uses it
     * to pick a zero age limit for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app's label id; the share paths use that label as fallback
     * text.
     */
    int appLabelResId = -1;

    // Permission request logic
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, this carries one sound request across the confirm
     * dialogs, the system prompt and the write-settings screen. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is the playlist position. -1 in either field
     * means no request is pending, and every finishing or cancelling path resets both.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text already on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value until applyThemeColors runs. The indicators use it to mark an active shuffle
     * or repeat mode.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive mode indicators. It equals accentColor unless the toolbar theme supplies
     * its own color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart and playTrackAt do not bind again while a
     * connection is pending. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Switches for the long-press menu entries. Each is checked both when the menu is built and
     * again when its item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean toggleBlink = false;
    /**
     * Created with the activity on the main thread; fetch results are posted through it so the
     * dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * On connect, if the service already holds a non-empty playlist that matches the local one,
     * the screen adopts the service's instance. If the service holds nothing, the local list is
     * pushed into it. A missing local list leaves the service alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Defines callbacks for service binding, passed to bindService().
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries the service behind serviceReference, and the cast requires that
            // the binder came from AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Sync the bar, both times and the play and pause buttons now that the service is
            // reachable; the updateSeekBar in onStart ran without a service and left the bar
            // disabled.
            updateSeekBar();
            isSeekUpdateEnabled();

            // If the state is still paused, start it blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If there is a playlist and a service...
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated the same as none, so the local list is
                // handed over in that case.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match, the field is pointed at the service's own instance, so later
                    // index and mode changes on either side act on one object.
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(isCachingEnabled());
                        isCachingEnabled();
                        // Update the adapter's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list: give it the local one from the start. Resume
                    // is passed the caching switch, which is fixed at false.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isCachingEnabled());
                }
                isCachingEnabled();
                // Starts the first track once and then clears the flag, so a reconnect does not
                // restart playback.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators read their modes from preferences, so they are correct even when the
            // local playlist is still missing.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it loads this screen's cache index file and then starts a
     * background pass that reconciles each entry's cache record with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Defines callbacks for service binding, passed to bindService().
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Get the cache index file.
            cacheService.queueLoad("Audio94090_cache.dat");
            isCachingEnabled();
            // A fresh task is made on every connection because an AsyncTask runs only once.
            // activity must be set before execute, since doInBackground reads through it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio94090.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick from BlinkController flips the current time view between visible and invisible.
     * stopTimeBlink forces the view visible afterwards, so it is not left hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (toggleBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                toggleBlink = !toggleBlink;
            }
        }
    });

    /**
     * Polls the service once a second. It re-posts itself on the seek bar only while isPlaying is
     * true, so the loop ends by itself on pause or stop, and updateSeekBar restarts it.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. SeekBar clamps a negative progress to
                    // 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    isSeekUpdateEnabled();
                }
            }
        }
    };

    /**
     * Builds the share line for one track: the title, then a bracketed list of whichever of
     * artist, album and year are non-empty, then the uri when the track asks for it to be shown.
     * With no title the uri stands alone, and with no uri either, an empty string is used. The
     * result is always passed through the listening_to format. A null track gives the format with
     * an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle;
        if (track != null) {
            trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Add metadata if available.
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: artist A alone gives " (A)"; album B and year 2001 give " (B, 2001)";
                // all three give " (A, B, 2001)". The pieces are joined with a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum){
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    trackTitle += metadata;
                }
                // showsUri lets a track append its address after the title and metadata, separated
                // by one space.
                if (track.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = track.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * First stage of setting a sound. The request is recorded, and if writing storage is already
     * granted, setAsSound runs at once. Otherwise the system prompt is requested, preceded by a
     * confirm dialog when Android says a rationale is due. The request code is the type, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestSavePermission(int type, int pos) {
        pendingPermissionType = type;
        pendingPermissionIndex = pos;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog explaining why we need to write files.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Negative, any other button, and cancelling all drop the pending request;
                        // only OK keeps it alive for the system prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Just cancel the operation.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask Android for permission to write files.
                                ActivityCompat.requestPermissions(Audio94090.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                // Just cancel the operation.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // Ask Android for permission to write files.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: map the type to its RingtoneManager constant. An unknown type sets
            // nothing, but it still clears the pending request below.
            switch (type) {
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file. maxPlaylistAge
     * goes along as the MAX_AGE_MILLISECS extra; onCreate passes one day normally and 0 while
     * track info is shown or pending, and onRestart passes one day. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.LOAD",
                null, this, Audio94090_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME",
                "Audio94090_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a track and its optional stream metadata. With real
     * metadata the stream section lists status, listeners, peak, maximum and bitrate on separate
     * lines; otherwise that section is empty and so hidden. Artist, album and year are always
     * blanked here, and the description always comes from the track itself.
     */
    private void showTrackInfo(AudioItem track, TrackInfoResult metadata) {
        // metadata is compared by reference with TrackInfoResult.empty(). Only that shared instance
        // or null skips the stream section.
        if (metadata != null && metadata != TrackInfoResult.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: track title Radio with song title Tune gives Radio, then a blank line, then
            // Tune. An empty song title leaves the plain track title.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // online is read as a flag, so any non-zero value shows the online status.
            trackInfoShoutcast =
                    (metadata.online != 0
                            ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + nl +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes a fetch. The task and the pending item are dropped at once, so nothing is saved for
     * recreation. Then, through the handler, the progress dialog is removed and the info dialog is
     * filled and shown. Posting keeps the dialog calls on the main thread whichever thread the
     * caller is on.
     */
    private void showTrackInfoAndShow(final AudioItem track, final TrackInfoResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DialogId.PROGRESS);
                    showTrackInfo(track, metadata);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    hasNewTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other value reset the shuffle icon and tint it with the plain icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist when one exists, to
     * the indicator and to preferences, in that order. Turning shuffle on reshuffles the local
     * list. The service's list is reshuffled only when it does not hold the same tracks as the
     * local list, so a shared instance, already shuffled above, is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Keep the local playlist in sync.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If playing, update AudioService's copy of the shuffle mode.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If it's just been turned on, create a new shuffled list.
                boolean servicePlayingSameList = false;
                if (playlist != null) {
                    // hasSameTracks is true when the service shares this screen's list, including
                    // the case where both fields are the same object.
                    servicePlayingSameList = servicePlaylist.hasSameTracks(playlist);
                }
                if (!servicePlayingSameList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save shuffle state to preferences.
        SharedPreferences settings = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a load straight after this call already sees the
                // new mode.
                editor.commit();
            }
        }

        // Menu paths pass null to change the mode quietly; the indicator buttons pass a message to
        // show.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color. OFF and any other value show the plain repeat icon in the icon color, which marks the
     * mode as inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Sets the repeat mode on the service through its setter, then writes it to the local
     * playlist, the indicator and the REPEAT_MODE preference. No reordering is involved, so unlike
     * shuffle, the two lists just take the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // If playing, update AudioService's copy of the repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Keep the local playlist in sync.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // Save repeat state to preferences.
        SharedPreferences settings = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Save repeat state.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is made visible. A playing service counts only when it is
     * playing this screen's playlist, so while another list plays, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed feature switch.
    private static boolean isPlaybackUpdateEnabled() {
        return true;
    }

    /**
     * True only with a bound cache service and a non-empty uri whose cache path exists on disk.
     */
    private boolean isCachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * False for null, or for the uri last recorded as a bad status page. Example: after X fails
     * with BAD_HTML, asking for X again gives false and Y gives true. A uri that failed with any
     * other status is fetched again.
     */
    private boolean hasNewTrackInfo(String trackInfoURL) {
        // If we haven't already tried and failed at getting this metadata...
        return (trackInfoURL != null &&
                !trackInfoURL.equals(lastBadHtml));
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Android M and later require the write-settings grant before a sound can be set. OK opens the
     * system screen for this package with request code 50. Its return arrives in onActivityResult,
     * which re-checks the grant and carries on with the saved type and index.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingPermissionType = type;
        pendingPermissionIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen that grants the write settings permission.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.callevio.abdolhamidkichksdfgh"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Callers set the
     * playlist field to newPlaylist first, so when the service's list equals that field no index
     * work is needed. A service list that is neither equal to it nor matching it is left untouched
     * and the method returns. With a service list that matches, the current track carries over
     * into the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Index used as is only when it is set and points at the item actually
                    // playing. Example: service index 3 holds T while U plays, and U sits at 5 in
                    // the new list, so the new list becomes current at 5. If U is found neither by
                    // item nor by uri, the new list keeps its own index.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so savePlaybackState
                // records what the service is actually doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // set default toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Fixed feature switch.
    private static boolean isSeekUpdateEnabled() {
        return false;
    }

    /**
     * -1 means no color was given. In that case the accent is read from the toolbar theme when one
     * is set, or the previous accent stays. The icon color starts as the accent and is replaced by
     * the theme's own color when readColorOr finds one. The accent then tints play, pause, prev,
     * next, the title and both times, while the icon color tints the two mode indicators.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // Use the color for the currently selected theme.
            int themeId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeAttrs.readColor(ThemeAttrs.obtainTheme(this, themeId));
            }
        } else {
            accentColor = textColor;
        }
        iconColor = accentColor;
        int themeId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeAttrs.readColorOr(ThemeAttrs.obtainTheme(this, themeId), accentColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }
        TextView currTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currTimeTextView != null) {
            currTimeTextView.setTextColor(accentColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the audio track at the given position as the user's ringtone, notification sound,
     * or alarm sound.
     *
     * @param pos       The position of the audio track in the playlist.
     * @param which     One of the constants: TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE
     */
    private void setAsSound(int pos, final int which) {
        // Setting a sound needs mounted external storage.
        String state = Environment.getExternalStorageState();
        // The storage check comes first, so without mounted storage the message names the sound
        // type even when the position is bad.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Make sure we have a playlist.
            if (playlist != null) {
                // Get the item at pos.
                AudioItem item = null;
                // An out-of-range position leaves item null, which produces the could-not-get
                // toast rather than an exception.
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                // If we weren't able to determine the AudioItem from
                // the id, bail out now.
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    String which_text = getSoundTypeName(which);
                    // Can't set Live stream as a sound.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            which_text), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
                    // Can't set ringtone on WiFi-only device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Start a service to set the given item as the given sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item itself, the playlist folder used to locate
                    // packaged files, and the RingtoneManager type. The outcome comes back as a
                    // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                }
            } else {
                // Could not get a playlist.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String which_text = getSoundTypeName(which);
            String message = getString(R.string.unable_to_set_no_external_storage, which_text);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use; without it in the layout, nothing is written.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Fixed feature switch.
    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Starts playback at a list position. The local index moves first. Then, if the adapter
     * returns an item and a service exists, the service gets this playlist from the start, without
     * resume, and a play intent carrying TRACK_INDEX. Without a service nothing starts, although
     * the local index has already moved.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Start the service playing the given position.
            Intent intent = new Intent(audioService.getPlayIntentAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX", pos);
            startService(intent);
            // updateSeekBar reloads the now-playing title only while this view is null, so
            // clearing it makes the next sync show the new track's text.
            trackTitleView = null;

            // The play intent doubles as the bind intent, and the flag stops onStart from binding
            // a second time while the connection is pending.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Fixed feature switch.
    private static boolean isCachingEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the display name of the type of sound (to show in a status text).
     * Valid types are RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE.
     *
     * @param which One of the constants: TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE
     * @return A string describing the type.
     */
    private String getSoundTypeName(int which) {
        String which_text;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                which_text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                which_text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                which_text = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return which_text;
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and types, and to save it to the playlist file afterwards. A template carrying
     * this screen's id, the stored modes and the class name goes through the manager's static
     * setter, not the intent. The spinner shows until a PLAYLIST_EXPANDED broadcast, or an
     * ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio94090_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio94090/playlist_527281_550641_94090";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio94090_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio94090_track_files);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio94090_track_titles);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio94090_track_descriptions);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio94090_track_types);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME",
                "Audio94090_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call, and later calls only swap its playlist, so the
     * RecyclerView keeps one adapter. The saved listIndex is applied on every call, so each reload
     * scrolls back to the position saved by the last savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create the adapter.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio94090));
            } else {
                // Update the adapter's playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the scroll position of the track list.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // listIndex is written by savePlaybackState and defaults to the top row when
                // absent.
                int firstPos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstPos);
                }
            }

            // A pending refresh starts the first track only when the service is stopped, or paused
            // on a different list. A paused session of this same list is left paused.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when the key is
     * missing. valueOf never returns null and throws on an unknown stored name, so the fallbacks
     * below run only when the preferences object itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as loadRepeatMode, but for the PLAYLIST_MODE key, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.callevio.abdolhamidkichksdfgh.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * A list with no fully visible row, for example an empty one, saves position 0. These values
     * go to the activity's own preferences, unlike the modes, which use the shared
     * "com.callevio.abdolhamidkichksdfgh.AudioActivity" file.
     */
    private void savePlaybackState() {
        // Save scroll position and player state.
        if (layoutManager != null) {
            // The position saved here is what refreshList scrolls back to on the next load.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // Save playlist and player state.
                    if (playlist != null) {
                        // Stores the playlist's state name and current index, which can be -1 when
                        // no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists and its playlist matches the local one. This gate keeps
     * buttons, the seek bar and broadcasts from acting on a list that another screen is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        // The user may have revoked the permission in Android settings.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The view is forced visible after stopping, because the blink may have left it hidden.
     * Nothing happens until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stopBlink();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a value indicating whether the device can make phone calls,
     * judged by its phone type.
     *
     * @return <code>true</code> if the device has a phone radio or its type
     * can't be determined, else <code>false</code>.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the spinner layout into the refresh item's action view. Before the menu exists,
     * refreshPending records the wish instead, and onCreateOptionsMenu calls back here.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a later menu build shows the plain refresh
     * item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Puts the bar and the current time back to zero; the view lookup is repeated only if onStop
     * cleared the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-syncs the seek bar with the service. It is enabled only while the service plays this
     * playlist. Once the service is prepared, max, progress and both time labels come from it,
     * with -1 shown as 0:00, and the updater starts if playing. A user drag seeks the service only
     * for this playlist, but the current time label follows the thumb either way.
     */
    private void updateSeekBar() {
        // Looked up on every call rather than cached, because onStop clears the field.
        seekBar = (SeekBar) findViewById(
                R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons are refreshed only on the enabled path; the disabled
                // path leaves them as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist file.
     * PlaylistManagerReceiver takes no action on a PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.action.SAVE",
                null, this, Audio94090_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME",
                "Audio94090_playlist.json");
        // The list travels through the manager's static setter rather than as an intent extra.
        Audio94090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.startBlink();
        }
    }

    private void updateModeIndicators() {
        // Update the state of the shuffle and repeat buttons at the bottom of the screen.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each item's group id names the action and its item
     * id carries the position, which onContextItemSelected reads back. The groups are 6 for info,
     * 1 for ringtone, 2 for notification, 3 for alarm, 4 for share, 19 to delete a download, 13 to
     * cancel one, 11 to download and play, and 12 to download. An invalid position produces an
     * empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the switch and a phone radio, the same rule setAsSound enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0,
                        R.string.audio_context_menu_share);
            }
            // Remote files that are not live streams can be kept in the cache.
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                // One download state is offered per track: delete when the file is cached, cancel
                // while it is downloading, and otherwise both download choices. Without a bound
                // cache service, the download pair is always shown.
                if (cacheService != null && cacheService.hasFile(item.uri)) {
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, pos, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio94090_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The grant is re-checked directly instead of reading
     * resultCode. If it is held and a request is still pending, the flow continues with the
     * storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSavePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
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
     * Dispatches the music controls by view id. Play, pause and stop go to the service whenever it
     * exists. Prev and next reach the service only when it is playing this list; otherwise they
     * just move the local index and redraw the rows. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the service playing the current cursor position.
                    Intent intent = new Intent(audioService.getPlayIntentAction(), null, this,
                                    audioService.getClass());
                    // With no playlist the index is 0. The playlist was installed in the service
                    // just above, so the index refers to this list.
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseIntentAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopIntentAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another list is playing, prev only moves this screen's own cursor and does
                // not touch the service.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousIntentAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }  else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextIntentAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.PlaybackTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }  else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode comes from preferences, not from the playlist, so the toggle works
                // before any list has loaded.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a stored ONE_TRACK moves to ALL_TRACKS and shows the repeating-all
                // toast; a value outside the three known modes changes nothing.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles items from onCreateTrackMenu, where the group id is the action and the item id is
     * the playlist position. Sound items need the write-settings grant first, then the storage
     * permission, then setAsSound. Downloads and deletes call the cache service directly when it
     * is bound, and otherwise start it with an intent. Known groups report handled even when they
     * did nothing, while unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With the grant already held, the switch ends here; otherwise control
                        // falls through to the write-settings dialog.
                        if (canWriteSettings()) {
                            requestSavePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            // No index check is made here; positions come from onCreateTrackMenu,
                            // which adds items only for valid indexes of this playlist.
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                // When the now-playing text comes out empty, the share falls back
                                // to listening to the app's label.
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppIconHelper.getLabel(this, appLabelResId)) : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Show track info.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Only the item is recorded here. The fetch itself starts in
                            // onPrepareDialog for PROGRESS.
                            pendingTrackInfoItem = track;
                            showDialog(DialogId.PROGRESS);
                        }
                    }
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The intent path below sends the same request with AUTOPLAY set,
                                // and AudioCacheServiceReceiver plays the track when a broadcast
                                // carries that flag.
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", track.uri);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download without playing.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                // Leaves the switch early, skipping the intent path while the
                                // service is bound.
                                break;
                            }
                            Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", track.uri);
                            intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the position is the current track of the list the service is
                // playing. The same gate applies to stop below.
                case 16:
                    // Pause the track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseIntentAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopIntentAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Rewinds a track. For the current track of the playing list, the service seeks to
                // 0. In either case, with a cache service, the stored progress for that uri is
                // reset to 0. Rows are redrawn only when something changed.
                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete goes directly through the bound service, or otherwise through a DELETE
                // intent to the cache service.
                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;

                // Unknown groups return the superclass answer directly, skipping handled = true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, restores the dialog and refresh state, then obtains a
     * playlist. When the manager is idle, an expandable playlist is requested from its file, and a
     * fixed one is built from resources and shown at once. When the manager is busy, its broadcast
     * delivers the list later, and the spinner shows if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio94090_activity_title);

        // Make sure the music controls are available.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set layout to be inflated.
            stub.setLayoutResource(R.layout.music_controls);

            // Set ID for inflated content (optional).
            stub.setInflatedId(View.NO_ID);

            // Inflate and replace the layout in ViewStub with that
            // specified by the resourceId.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the music controls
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

        // Initialize the playback buttons and indicators.
        ImageButton prevBtn = (ImageButton) findViewById(
                R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(
                R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full layout
        // on content updates.
        recyclerView.setHasFixedSize(true);
        // Use a vertical linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks the id as not yet known.
        if (appLabelResId == -1) {
            appLabelResId = AppIconHelper.getLabelId(this);
        }

        // Restore the activity state if it's a restart.
        boolean gettingTrackInfo;
        // The dialog state is restored before the playlist request, because it decides the age
        // limit passed below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as fetching info, even when the dialog was not marked
            // as showing.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Playlist.
        pendingRefresh = false;
        // isLoadingOrExpanding guards against starting a second load while one started by an
        // earlier instance is still running.
        if (!Audio94090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio94090_track_types,
                    R.array.Audio94090_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start asks for a copy within DAY_IN_MILLIS; while info is shown or being
                // fetched, 0 is passed instead.
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio94090/playlist_527281_550641_94090";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio94090_track_files,
                        R.array.Audio94090_track_titles,
                        R.array.Audio94090_track_descriptions,
                        R.array.Audio94090_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // During a running load on a fresh start, the flags come from the resource arrays;
            // after recreation they were already restored above.
            if (savedInstanceState == null) {
                // Determine if there is a playlist.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio94090_track_types, R.array.Audio94090_track_files);
            }
            if (Audio94090_PlaylistManager.isExpanding(this)) {
                // Start the progress indicator in the action bar.
                showRefreshAction();
            }
        }

        // Make sure the volume controls adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad manager and start the ad.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies the real
        // ones.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown. Dismissing the info dialog by OK or cancel clears showingTrackInfo, so it is not
     * saved as open. Cancelling the progress dialog while a task runs cancels the task, drops the
     * pending item and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogId.TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DialogId.PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DialogId.PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is forced onto the toolbar when enabled and removed otherwise. The refresh
     * item stays only when refreshNeeded is set, and a spinner requested before the menu existed
     * is shown now. The superclass overload receives the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up the track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service when it is prepared, otherwise from the playlist's
     * current item, and falls back to the app's label. Refresh saves the scroll state before
     * expanding, so refreshList can restore it. Shuffle items report false even after acting, so
     * the superclass sees them too, and repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // Example: service title Song with an item that shows its uri gives
                // listening_to(Song), a space, then the uri. A title equal to no_track is skipped,
                // leaving only the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If the audio service isn't initialized, use the
                    // current track of the playlist.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to,
                        AppIconHelper.getLabel(this, appLabelResId)) : nowPlayingText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopIntentAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list index.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For TRACK_INFO, each of the five sections shows only when its text is non-empty, and a
     * missing title shows track_has_no_title. For PROGRESS, the pending item chooses a fetch. Live
     * streams query stream metadata unless their uri last failed, packaged files read their tags,
     * and other tracks go to ShoutcastFetchTask. Results end in the info dialog; with no pending
     * item, a toast reports the failure.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogId.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Scroll back to where it was when the dialog was shown before.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the restored
                            // offset can take effect on the measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DialogId.PROGRESS) {
            // Copied to a final local, so the listeners below keep the track after the field is
            // cleared.
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Live stream: get the metadata from the stream on the web.
                    if (hasNewTrackInfo(track.uri)) {
                        pendingTrackInfoItem = track;
                        MetadataFetchTask.ResultListener listener =
                                new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public void onFailure(String uri, int status) {
                                        // Only NOT_SHOUTCAST and BAD_HTML record the uri as failed.
                                        switch (status) {
                                            case MetadataFetchTask.NOT_SHOUTCAST:
                                            case MetadataFetchTask.BAD_HTML:
                                                // Any other failure leaves lastBadHtml alone, so
                                                // that uri is tried again on the next request.
                                                lastBadHtml = uri;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onResult(TrackInfoResult metadata) {
                                        showTrackInfoAndShow(track, metadata);
                                    }
                                };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        // No new metadata.
                        showTrackInfoAndShow(track, TrackInfoResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = track;
                    // Shared by both file paths. It takes artist, album and year from the tags, or
                    // blanks when nothing was read, and always leaves the stream section empty.
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackLoaded(TrackInfo trackInfo) {
                                    removeDialog(DialogId.PROGRESS);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    trackInfoTitle = track.title;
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
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DialogId.TRACK_INFO);
                                }
                            };
                    // Packaged files are opened through the asset manager; anything else is passed
                    // by uri to the fetch task.
                    if (track.isAsset()) {
                        // Read the ID3 metadata from a file in the assets folder.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = playlist.folder;
                            // Example: folder music with uri a.mp3 opens music/a.mp3; a null or
                            // empty folder opens a.mp3 as it is.
                            String filepath = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(filepath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are dropped
                            // so nothing is saved for recreation, and the info dialog shows the
                            // track's own title and description.
                            e.printStackTrace();
                            showTrackInfoAndShow(track, TrackInfoResult.empty());
                        }
                    } else {
                        ShoutcastFetchTask shoutcastTask =
                                new ShoutcastFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                // No track to fetch: the dialog is removed and a toast says the info is
                // unavailable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogId.PROGRESS);
                        Toast.makeText(Audio94090.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens, so changes
     * made with the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode option.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleOrderMenuItem = shuffleMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleOrderMenuItem != null) {
                    shuffleOrderMenuItem.setChecked(true);
                }
            }
        }

        // Check the correct repeat mode option.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int repeatItemId;
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOrderMenuItem = repeatMenu.findItem(repeatItemId);
                if (repeatOrderMenuItem != null) {
                    repeatOrderMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestSavePermission. On a grant, the
     * stored index goes to setAsSound; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the ringtone.
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including unknown codes handed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Coming back from the background reloads an expandable playlist. An EXPANDED status reruns
     * the expansion, SAVED reloads the file with a one-day limit, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio94090_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Called while the activity is recreated for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the last failing uri, whether the
     * info dialog is open together with its scroll offset, the dialog texts, the refresh flags and
     * the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is pending, so a missing entry on restore means no fetch is in
        // progress.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        // If track info is being shown...
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog is showing; otherwise
        // no offset is saved and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save current scroll position.
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save the state of refresh action and progress indicator.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is already in place or pending, binds the cache
     * service, registers the four receivers, then syncs the seek bar. Player events, cache
     * results, sound results and playlist manager answers all arrive through these receivers while
     * the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Start service to function independently from activity.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache records are kept by AudioCacheService, bound while this screen is started.
        bindService(new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is kept in a field and null-checked, so a second onStart without an onStop
        // does not register it twice.
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter(
                    "com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Make sure the UI is in sync.
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. It saves an expandable playlist unless the manager is
     * already writing it, cancels the cache pass, unbinds both services, unregisters the
     * receivers, and drops the cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if the playlist manager isn't already saving it.
        if (playlistExpandable && !Audio94090_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, since that work already writes the
            // file.
            savePlaylist();
        }

        // Tasks.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding is needed even when only a request is pending, because bindService has already
        // registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is bound in every onStart, so it is unbound in every onStop.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Receivers.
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

        // Views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A keyColor of -1 means no swatch color, so the controls keep their background. The body
     * color is applied even when it is -1, which makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int keyColor, int bodyColor) {
        if (keyColor != -1) {
            toolbarColor = keyColor;
            LinearLayout layout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Takes the playlist manager's answers. LOADED and EXPANDED install the list from the
     * manager's static slot, keep the modes stored in preferences, push it to the service and
     * redraw; LOADED also saves it back and resyncs the seek bar and blink. NOT_LOADED falls back
     * to expanding from resources. An ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we were playing a playlist that just got reloaded,
                // update it.
                boolean playingThisPlaylist = true;
                // Decided before the field is replaced, because afterwards the comparison would be
                // against the new list. A service that has no playlist counts as playing this one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playingThisPlaylist = false;
                }

                // Preserve current playlist modes.
                Playlist.RepeatMode backupRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode backupShuffleMode = loadShuffleMode();

                // Load the playlist that was passed back.
                Playlist playlistManagerPlaylist = Audio94090_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;

                    // Restore playlist modes.
                    playlist.repeatMode = backupRepeatMode;
                    playlist.shuffleMode = backupShuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the displayed list of tracks.
                    refreshList();

                    updateModeIndicators();

                    // Save the newly loaded list.
                    savePlaylist();

                    // If we were playing that list...
                    if (playingThisPlaylist) {
                        // We have to reset the list in AudioService because it has a reference
                        // to the list of tracks that was replaced.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackUpdateEnabled();

                    // Update the seekbar.
                    updateSeekBar();
                    isSeekUpdateEnabled();

                    // Show paused state in case we were playing this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Load it by expanding it from the packaged resources instead.
                expandPlaylist();
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // If we were playing a playlist that just got reloaded,
                // update it.
                boolean playingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playingThisPlaylist = false;
                }

                // Preserve current playlist modes.
                Playlist.RepeatMode backupRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode backupShuffleMode = loadShuffleMode();

                // Load the playlist that was passed back.
                Playlist playlistManagerPlaylist = Audio94090_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;

                    // Restore playlist modes.
                    playlist.repeatMode = backupRepeatMode;
                    playlist.shuffleMode = backupShuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the displayed list of tracks.
                    refreshList();

                    updateModeIndicators();

                    // If we were playing that list...
                    if (playingThisPlaylist) {
                        // We have to reset the list in AudioService because it has a reference
                        // to the list of tracks that was replaced.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }

                // Stop the progress indicator in the action bar.
                hideRefreshAction();
            } else if (!"com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.callevio.abdolhamidkichksdfgh.Audio94090.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCodeString = intent.getStringExtra(
                        "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS");
                if (errorCodeString != null) {
                    // valueOf throws on a name that is not a PlaylistManagerStatus constant.
                    PlaylistManagerStatus status =
                            PlaylistManagerStatus.valueOf(errorCodeString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // An error occurred while trying to expand or download the playlist.
                            // Stop the progress indicator in the action bar.
                            hideRefreshAction();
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
            isCachingEnabled();
            // Only broadcasts flagged AUTOPLAY start playback, and only when the uri is in the
            // current list; other downloads just arrive without playing.
            if (intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false) && playlist != null) {
                int pos = playlist.indexOfUri(intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI"));
                if (pos != -1) {
                    playTrackAt(pos);
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist, so events
     * from another list leave this screen untouched. State changes drive the buttons, seek bar and
     * blink, then redraw every row. Position, now-playing text and error broadcasts each update a
     * single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED".equals(action)) {
                    String stateCode = intent.getStringExtra(
                            "com.callevio.abdolhamidkichksdfgh.extra.STATE");
                    intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of an AudioService.PlaybackState constant;
                    // valueOf throws otherwise, and on null as well.
                    switch (AudioService.PlaybackState.valueOf(stateCode)) {
                        // Preparing shows the pause button and a zeroed time at once, so the
                        // screen reacts before the track actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // On stop the title is blanked unless it already reads no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            isPlaybackUpdateEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Make the current time blink.
                            startTimeBlink();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.callevio.abdolhamidkichksdfgh.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        isSeekUpdateEnabled();
                    }
                } else if ("com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingUpdateEnabled();
                    String nowPlayingText = intent.getStringExtra(
                            "com.callevio.abdolhamidkichksdfgh.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. A non-empty text that arrives while stopped is
                    // blanked, unless the title already reads no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // If the service state is stop, don't overwrite the text.
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED".equals(action)
                        && "com.callevio.abdolhamidkichksdfgh.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.callevio.abdolhamidkichksdfgh.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records with each playlist entry and returns
     * whether any record changed. Downloaded flags are cleared when caching is off or the file is
     * gone. With a service, queued items may start downloading, stale PLAYING or STREAMING marks
     * become STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED. The loop stops
     * early once cancelled, and onPostExecute redraws rows only on a change.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by the creator before execute; the background thread reads the activity's fields
         * through it.
         */
        Audio94090 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Service is running.
                    boolean isPlayingThisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no entry matches as current.
                    AudioItem nowPlayingItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Update the status of all files.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(nowPlayingItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // If the file is marked as downloaded but can't be used...
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileExists(uri))) {
                                    // ...change it to downloaded = false.
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued items download only when auto-download is allowed, and
                                // never for local files or live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Make sure live streams are not downloaded.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // The file isn't being played.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If this is the currently playing item.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Size of the playlist.
                    int size = activity.playlist.size();
                    changed = false;
                    // Update the status of all files.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Without a service only the downloaded flag is checked, and play
                            // states are left as they are.
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged result skips the redraw, and
         * result is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Show changed icons in the list of files if there are changes.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
