/*
 * Runs a screen that lists a playlist of audio tracks, shows play controls with a seek bar, and
 * lets the user play, download, share or set a track as a phone sound. The activity binds to
 * AudioService for playback and to AudioCacheService for downloaded files in onStart, and releases
 * both in onStop. Over the same span it registers four broadcast receivers that carry player,
 * cache, ringtone and playlist events back into the UI. The playlist comes from
 * Audio94092_PlaylistManager, either loaded from a saved file or expanded from resource arrays,
 * and arrives by broadcast. It is then synced into the player service and shown through a
 * PlaylistAdapter. Shuffle and repeat choices are kept in shared preferences and read back
 * whenever the indicators or menus are drawn.
 */
package com.callevio.abdolhamidkichksdfgh;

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
import com.callevio.abdolhamidkichksdfgh.Playlist.PlaylistExpander;
import com.callevio.abdolhamidkichksdfgh.Playlist.PlaylistSource;
import com.callevio.abdolhamidkichksdfgh.Playlist.RepeatMode;
import com.callevio.abdolhamidkichksdfgh.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the adapter's row-selection
 * and context-menu listener. The adapter therefore calls back into onTrackSelected and
 * onCreateTrackMenu, which both work on row indices into the playlist field.
 */
public class Audio94092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Group ids of the track context menu. Each entry added in onCreateTrackMenu uses the row
     * index as its item id. onContextItemSelected picks the action by group and the track by item
     * id, so group and index never have to be packed into one number.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Lowercases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache records with the playlist and the player service off the main thread.
     * For each item it clears stale downloaded flags, starts queued automatic downloads, and sets
     * the current item's playing, streaming or paused status. It returns whether any record
     * changed, so onPostExecute redraws the list only when needed. The activity field must be set
     * before execute, as cacheConnection does.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio94092 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified;
            // Both services must be bound for any comparison; otherwise the task does nothing and
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDeleteSettings = CacheSettings.isEnabled();
                boolean autoDownloadSettings = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // An item can only be the current track when the service is playing this very
                    // playlist. Otherwise AudioItem.empty() stands in for "no current track" in
                    // the matches calls below.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    // isCancelled is checked on every pass, so the cancel(true) issued in onStop
                    // ends the walk between two items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only uris the cache already knows are touched; other items keep no
                            // record at all.
                            if (activity.cacheService.contains(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                // drop the downloaded flag when the cached file can no longer be used
                                if (cacheItem.downloaded && !(autoDeleteSettings && activity.isCachedFileExists(itemPath))) {
                                    activity.cacheService.setDownloaded(itemPath, false);
                                    modified = true;
                                }
                                CacheState currentCacheState = cacheItem.status;
                                // With auto download on, a queued remote file that is not a live
                                // stream starts downloading. The false last argument matches the
                                // menu's plain download, not download and play.
                                if (autoDownloadSettings && currentCacheState == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((currentCacheState == CacheState.PLAYING || currentCacheState == CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(itemPath, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's status follows the live service state. A service
                            // that is neither playing nor paused leaves the status as it was.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemPath, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(itemPath, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemPath, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are checked; playing
                    // and paused statuses are left alone because there is nothing to compare them
                    // against.
                    int count = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.cacheService.contains(itemPath) && activity.cacheService.getItem(itemPath).downloaded
                                    && !(autoDeleteSettings && activity.isCachedFileExists(itemPath))) {
                                activity.cacheService.setDownloaded(itemPath, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                modified = false;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground. The list is redrawn only when
            // a record changed, the task was not cancelled and the list view still exists.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing needs undoing. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
         * so no redraw happens after onStop.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means no label id yet; onCreate fills it from AppIconHelper.
     */
    int appLabelResId = -1;
    /**
     * The list this screen shows. It is replaced from playlist manager broadcasts, or by the
     * service's own instance in onServiceConnected, so code compares it with the service's list
     * through matches rather than by reference.
     */
    private Playlist playlist;

    /**
     * Content view of the track info dialog. It is made in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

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
     * Handles the playlist manager's replies. A loaded or expanded list replaces the shown one, a
     * failed load starts an expansion from the resource arrays, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced. The new list goes to the
                // service only when the service has no list or holds one matching the old list, so
                // another playlist playing elsewhere is left alone.
                boolean autoplay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        autoplay = true;
                    }
                }
                // Repeat and shuffle come from the saved preferences, not from the loaded file, so
                // the user's latest choice overrides what the file held.
                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffle = loadShuffleMode();
                Playlist p = Audio94092_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The list is written back straight after loading, so the saved file carries
                    // the modes applied just above.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Once the list is in place the seek bar is rebuilt. If the service is paused
                    // on this list, the current time starts blinking, as it does in
                    // onServiceConnected.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused) {
                            if (blinkScheduler != null)
                                blinkScheduler.startBlink();
                        }
                    }
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list again from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding. The spinner is hidden even
                // when no playlist came back.
                boolean autoplay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        autoplay = true;
                    }
                }
                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffle = loadShuffleMode();
                Playlist p = Audio94092_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra holds an enum constant name, and valueOf throws on a name
                    // that is not a PlaylistManagerStatus. Only ERROR_EXPANDING has a reaction,
                    // which is ending the spinner started by expandPlaylist.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the player service while keeping its place in playback. Both callers
     * assign newPlaylist to the playlist field first, so the sameAs check compares the service's
     * list with newPlaylist itself. The current index is carried over only when the service holds
     * a different instance that still matches newPlaylist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service is playing a different playlist, so it is left untouched and
                        // keeps its own list.
                        return;
                    }
                    // The service's index is kept only while its item is still the one the service
                    // reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // the service's current index is unusable, look the current item up in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The lookup is first by item, then by path alone. If both fail, index
                            // stays -1, and the hasItem guard below leaves newPlaylist's current
                            // index unchanged.
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied into the list so savePlaybackPosition can store it
                // with the current index.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached when the service has no playlist or its playlist matches
            // newPlaylist. From then on the service plays from newPlaylist, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls and the list rows. Every broadcast
     * is ignored while the service holds some other playlist, so another list's playback does not
     * move this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.STATE");
                intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
                // STATE must carry a PlaybackState constant name; valueOf throws on null or on an
                // unknown name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the title shows the service's now-playing text, the
                    // pause button appears, blinking stops with the time left visible, and the
                    // position resets to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stopBlink();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop clears the cached seek bar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stopBlink();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stopBlink();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pausing keeps the shown position and blinks the current time instead.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkScheduler != null)
                            blinkScheduler.startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list, so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED".equals(action)) {
                // The position moves both the bar and the current-time text; a missing extra
                // counts as position 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.callevio.abdolhamidkichksdfgh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text is blanked while the
                // service is stopped and the title is not already the no-track string, matching
                // the Stopped branch above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callevio.abdolhamidkichksdfgh.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
            // Only broadcasts with AUTOPLAY set start playback. The uri is looked up in the
            // current list, and a uri that is no longer in it does nothing.
            if (intent.getBooleanExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Registered in onStart and cleared in onStop; null means no registration is active.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Carry a ringtone, notification or alarm request (codes 1, 2 and 3) and its row index across
     * the settings screen and the permission dialog. -1 in either field means no request is
     * pending; the paths that finish or abandon a request reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks the user to let the app change system settings, which is needed before a sound can be
     * set. OK opens the system page with request code 50, which onActivityResult checks. Cancel,
     * or dismissing the dialog, drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.callevio.abdolhamidkichksdfgh"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * Sets the chosen sound at once when external storage write permission is held. Otherwise it
     * asks for the permission, first showing a rationale dialog when Android says one is due. The
     * answer arrives in onRequestPermissionsResult under the same code, which then uses
     * pendingTrackIndex.
     */
    private void requestStorageForSound(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio94092.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, buttonListener, cancelListener);
            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping that
            // onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart through its which argument; a
     * back press or a touch outside the dialog goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows a spinner in place of the refresh menu item. If the menu has not been built yet,
     * progressPending records the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared as well, so a menu built later does not show a spinner that is no
     * longer wanted.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The row index comes from the field because the callback only carries the
                    // request code.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio94092_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Toolbar swatch colour, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStart checks both to avoid a second bind while one is pending, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Switches for the track context menu entries; onCreateTrackMenu and onContextItemSelected
     * both test them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps share as a toolbar action; false removes the item from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * 0xDFFFFFFF is alpha 0xDF with all color channels 0xFF.
     * applyThemeColors replaces both values.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * Null while the menu has no refresh item, either because the menu is not built yet or because
     * the item was removed for a list that cannot be expanded.
     */
    private MenuItem refreshItem;
    /**
     * A spinner asked for before the menu existed; it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. Its OK button and cancel clear it, and it is kept
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity knows
     * a fetch was under way and loads with a zero age limit.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running info fetch, cancelled in onDestroy or when the wait dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page failed as not SHOUTCAST or as bad HTML. It is
     * volatile so a write from the fetch task's failure callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that must be expanded; only then is the list
     * loaded from, and saved to, the playlist file.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Text shown in the track info dialog. It lives in fields and in the saved state, so
     * onPrepareDialog can refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, restored through a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    private CacheStateUpdateTask cacheTask;
    /**
     * The last text given to setTrackTitle. It is compared against the no-track string and
     * restored in onCreate.
     */
    private String statusText;

    /**
     * From Android 6.0 an app needs an explicit user grant to write system settings; earlier
     * versions need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE. A missing
     * telephony service also counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyService != null && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    /**
     * Ids of the managed dialogs, created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int WAIT_FOR_TRACK_INFO_DIALOG_ID = 3;

    /**
     * True for a non-null uri other than the last failed one; a null uri gives false, so it never
     * starts a fetch.
     */
    private boolean differsFromLastBad(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the local path of a uri and checks that this file exists on disk.
     * It is false when the service is not bound or the uri is null or empty.
     */
    private boolean isCachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * True when the service holds a list matching this screen's list. It does not check whether
     * audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Finishes a live stream fetch. The task and pending item are cleared at once; then, on the
     * main thread, the wait dialog is closed and the info dialog opened. A real result adds the
     * stream's song title and listener figures, while the empty result shows only the item's own
     * title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfoResult info) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
                    if (info != null && info != TrackInfoResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes below the item title after a blank line; for
                            // example, item "Station" and song "Tune" give "Station", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusLabel;
                        // online is an int flag; any nonzero value counts as online.
                        if (info.online != 0) {
                            statusLabel = getString(R.string.metadata_status_online);
                        } else {
                            statusLabel = getString(R.string.metadata_status_offline);
                        }
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusLabel
                                + lineSeparator + currentListeners
                                + lineSeparator + peakListeners
                                + lineSeparator + maxListeners
                                + lineSeparator + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live stream info has no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBad(item.uri);
                }
            });
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this screen's list. Missing buttons are looked up again and skipped if still absent.
     */
    private void updatePlayButtons(boolean playing) {
        boolean currentPlaylistIsPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the seek bar from the service. It is enabled only when the service holds this
     * screen's list. Then a prepared player sets the bar's maximum to the duration, places the bar
     * and time labels, and starts the one-second progressUpdater while audio plays. In every other
     * case the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean enabled = false;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    enabled = true;
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is fetched only while trackTitleView is null, which playTrack
                        // and onStop force, so a newly started track refreshes it.
                        if (trackTitleView == null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        int pos = audioService.getCurrentPosition();
                        // -1 from the service means no position yet, shown as 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1)
                            setTotalTime(TimeFormatter.format(duration));
                        else
                            setTotalTime("0:00");
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        seekBar.setProgress(0);
                    }
                    // The listener is replaced on each call. Only user drags seek, and only while
                    // this list is the service's; the time label follows the drag either way.
                    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };
                    seekBar.setOnSeekBarChangeListener(listener);

                    updatePlayButtons(audioService.isPlaying());
                }
            }
            if (!enabled) {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * On connect, the service reference comes from the binder and the UI catches up. If the
     * service has no list, or an empty one, this screen's list is handed over. If it holds a
     * matching list, the screen adopts the service's instance, so both share one object, and the
     * adapter is pointed at it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Paused) {
                if (blinkScheduler != null)
                    blinkScheduler.startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service queues the load of this screen's cache file, and a new
     * CacheStateUpdateTask reconciles the records; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio94092_cache.dat");
            cacheTask = new CacheStateUpdateTask();
            // activity must be set before execute, because doInBackground reads it at once.
            cacheTask.activity = Audio94092.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible; BlinkController
     * decides when runs happen. Callers that stop blinking also set the label visible, since
     * blinking can stop on the invisible phase.
     */
    private BlinkController blinkScheduler = new BlinkController(new Runnable() {
        boolean blinkOn = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the bar to the service's position once a second. It stops rescheduling itself once
     * audio is not playing or the bar or service is gone. A -1 position goes to the bar, which
     * clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Saves the list through the manager's SAVE action. The intent carries only the file name, so
     * the list itself is handed over with setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.SAVE",
                null,
                this,
                Audio94092_PlaylistManager.class);
        serviceIntent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", "Audio94092_playlist.json");
        Audio94092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses, each
     * only if non-empty and separated by commas, then the uri if the item shows it. With no title
     * the uri alone is used. For example, title "Song", album "Live" and year "1999" give "Song
     * (Live, 1999)", wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemDescription = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistIsSet = artist != null && artist.length() > 0;
                boolean albumIsSet = album != null && album.length() > 0;
                boolean yearIsSet = year != null && year.length() > 0;
                if (artistIsSet || albumIsSet || yearIsSet) {
                    itemDescription = itemDescription + " (";
                    if (artistIsSet) {
                        itemDescription = itemDescription + artist;
                        if (albumIsSet) {
                            itemDescription = itemDescription + ", " + album;
                        }
                        if (yearIsSet) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (albumIsSet) {
                        itemDescription = itemDescription + album;
                        if (yearIsSet) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (yearIsSet) {
                        itemDescription = itemDescription + year;
                    }
                    itemDescription = itemDescription + ")";
                }
                if (item.showsUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription = itemDescription + " ";
                    }
                    itemDescription = itemDescription + item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, itemDescription);
        return message;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, so refreshList can scroll back to it,
     * together with the list's playback state and current index, in the activity's private
     * preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds. onCreate passes a day, or 0 while track info is showing or
     * pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.LOAD", null, this, Audio94092_PlaylistManager.class);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", "Audio94092_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action. A playlist
     * built from this screen's id and current modes goes into the manager's static slot first. The
     * intent carries the array resource ids and asks for a save afterwards, and the reply arrives
     * as PLAYLIST_EXPANDED; the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio94092_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio94092/playlist_527281_550641_94092";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio94092_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94092_track_files);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94092_track_titles);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94092_track_descriptions);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94092_track_types);
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.FILENAME", "Audio94092_playlist.json");
        intent.putExtra("com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Defaults when nothing is saved: sequential order and no repeat.
     */
    private static final String DEFAULT_PLAYLIST_MODE_NAME = ShuffleMode.SEQUENTIAL.name();
    private static final String DEFAULT_REPEAT_MODE_NAME = RepeatMode.OFF.name();

    /**
     * Reads the saved repeat mode name. Because a default name is always supplied, the fallbacks
     * to the playlist, the service or OFF apply only when the preferences object is null. A stored
     * name that is not a RepeatMode makes valueOf throw.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE_NAME);
            mode = RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the final default.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", DEFAULT_PLAYLIST_MODE_NAME);
            shuffleMode = ShuffleMode.valueOf(playlistModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current list, then scrolls
     * to the row saved by savePlaybackPosition. A pending refresh starts track 0 when the service
     * is stopped, or when it is paused on a different list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int cardXml = R.layout.audio_list_row_audio94092;
                // The activity is passed as context and as both adapter listeners it implements.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cardXml);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int returnIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(returnIndex);
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Makes selectedIndex the list's current item and asks the service to play it through an
     * intent with TRACK_INDEX. Nothing is sent when the adapter has no item there or the service
     * is not bound. trackTitleView is cleared so updateSeekBar reads the new title.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(selectedIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(selectedIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Class<? extends AudioService> serviceClass = audioService.getClass();
            String playAction = audioService.getPlayIntentAction();
            Intent audioIntent = new Intent(playAction, null, this, serviceClass);
            audioIntent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX", selectedIndex);
            startService(audioIntent);
            trackTitleView = null;
            // The play intent is reused to bind when the connection is not up yet;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view is ignored.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Colours the control icons and labels. -1 means no colour was given, so the active colour
     * comes from the toolbar theme. The inactive colour for the shuffle and repeat indicators is
     * read from the same theme, with the active colour as fallback. When the theme attribute
     * resolves to 0, the active colour keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarContext = ThemeAttrs.obtainTheme(this, themeResId);
                activeColor = ThemeAttrs.readColor(toolbarContext);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarContext = ThemeAttrs.obtainTheme(this, themeResId);
            inactiveColor = ThemeAttrs.readColorOr(toolbarContext, activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the active colour; any other mode resets
     * the shuffle icon and uses the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only by the inactive or active colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, saves it under
     * PLAYLIST_MODE, and shows message when it is non-empty. Turning shuffle on reshuffles the
     * screen's list; the service's list is reshuffled only when hasSameTracks reports false.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean sameContent = playlist != null ? servicePlaylist.hasSameTracks(playlist) : false;
                if (!sameContent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through the
     * service's list, and it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkichksdfgh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Hands the chosen track to SetRingtoneService as a ringtone, notification or alarm sound. A
     * toast refuses the request when external storage is not mounted, there is no list or no item
     * at the index, the item is a live stream, or a ringtone is asked for on a device without
     * telephony.
     */
    private void setAsSound(int selectedIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedIndex))
                    selectedItem = playlist.getItem(selectedIndex);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        // The service gets the item itself, the playlist's folder and the
                        // RingtoneManager type.
                        setRingtoneIntent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_ITEM", selectedItem);

                        setRingtoneIntent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        setRingtoneIntent.putExtra("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already shown instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings gives the settings screen. On return the
        // grant is checked again, and a pending sound request continues to the storage permission
        // step.
        if (requestCode == 50 /* Allow change settings */) {
            if (canWriteSettings()) {

                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {

                    requestStorageForSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {

                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = loadShuffleMode();
                int id;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledLocally = false;
        switch (item.getItemId()) {
            case R.id.stop: {

                if (audioService != null) {
                    String stopAction = audioService.getStopIntentAction();
                    Intent serviceIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handledLocally = true;
                break;
            }
            // While the service has a prepared track, the subject is its now-playing text, unless
            // that is the no-track string, followed by the uri when the item shows it. Otherwise
            // the list's current item is described. An empty subject falls back to the app's
            // label.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String playerTrackTitle = getString(R.string.no_track);
                        if (!trackTitle.equals(playerTrackTitle)) {
                            subject = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    subject = describeItem(currentItem);
                }

                String body;
                if (subject.length() == 0) {
                    String playerName = AppIconHelper.getLabel(this, appLabelResId);
                    body = getString(R.string.listening_to, playerName);
                } else {
                    body = subject;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                handledLocally = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledLocally = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handledLocally = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handledLocally = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handledLocally = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledLocally = true;
                break;
            }
        }
        if (handledLocally) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int displayRotation = -1;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio94092_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id its own layout gives it. onToolbarSwatchReady looks
            // it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes to onClick; a view missing from the layout is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppIconHelper.getLabelId(this);
        boolean gettingTrackInfo = false;
        // Saved state is read before the playlist is requested, because the load's age limit
        // depends on whether track info was showing or pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                gettingTrackInfo = true;
            }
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // A load or expansion already under way is not started again; its broadcast fills the
        // list.
        if (!Audio94092_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio94092_track_types,
                    R.array.Audio94092_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // Zero is passed while the track-info dialog is shown or pending.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built from the four resource arrays and shown
                // at once, without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = "Audio94092/playlist_527281_550641_94092";
                PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio94092_track_files,
                        R.array.Audio94092_track_titles,
                        R.array.Audio94092_track_descriptions,
                        R.array.Audio94092_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {

            // On a fresh start the expandable flags are computed here; after recreation they come
            // from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(
                        this,
                        R.array.Audio94092_track_types,
                        R.array.Audio94092_track_files);
                playlistExpandable = refreshNeeded;
            }
            // A running expansion shows the refresh spinner again.
            if (Audio94092_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent(
                    "com.callevio.abdolhamidkichksdfgh.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);
            bindService(
                    serviceIntent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache records are kept by AudioCacheService, bound while this screen is started.
        bindService(new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.callevio.abdolhamidkichksdfgh.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.POSITION_CHANGED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.TRACK_CHANGED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callevio.abdolhamidkichksdfgh.Audio94092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // With no service connected this disables the bar; onServiceConnected runs it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio94092_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // With cacheService null, the download and delete menu actions fall back to intents that
        // start the cache service.
        cacheService = null;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        activityRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio94092_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(contrastColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrackInfo != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case WAIT_FOR_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog cancels the fetch, so its result cannot open the info
                // dialog afterwards.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
                        }
                    }
                };
                progress.setOnCancelListener(cancelListener);
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so the saved flag matches
                        // what is on screen.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(dialogCancelListener).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Nothing is filled unless showingTrackInfo is set, as showTrackInfo and onTrackLoaded
            // do before showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, after the dialog has laid out its
                        // text, so scrollTo is not clamped against a view that has no height yet.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == WAIT_FOR_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                // lastBadHtml holds the uri of the last live stream whose status page was missing
                // or unreadable. Opening it again skips the network and shows the dialog with the
                // empty result.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackInfo = item;
                        MetadataFetchTask.ResultListener finishListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfoResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onFailure(String uri, int errorCode) {
                                // Only NOT_SHOUTCAST and BAD_HTML keep the uri in lastBadHtml. Other
                                // codes are ignored.
                                switch (errorCode) {
                                    case MetadataFetchTask.NOT_SHOUTCAST:
                                    case MetadataFetchTask.BAD_HTML:
                                        lastBadHtml = uri;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling the wait dialog or
                        // destroying the activity can stop it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(finishListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else
                        showTrackInfo(item, TrackInfoResult.empty());
                } else {
                    pendingTrackInfo = item;
                    // Does the same steps as showTrackInfo, but directly instead of through the
                    // handler. Artist, album and year come from the read tags and are blanked when
                    // no tags came back.
                    TrackInfoListener finishListener = new TrackInfoListener() {
                        @Override
                        public void onTrackLoaded(TrackInfo trackInfo) {
                            removeDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            trackInfoTitle = item.title;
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // An asset uri is opened relative to the playlist's folder when it has one;
                    // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask info = new AssetInfoTask(finishListener);
                        trackInfoTask = info;
                        AssetFileDescriptor afd = null;
                        try {
                            String itemPath = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                itemPath = folder + "/" + itemPath;
                            }
                            // openFd needs the asset stored uncompressed; a compressed or missing
                            // asset throws IOException and lands in the catch.
                            afd = getAssets().openFd(itemPath);
                            info.execute(afd);
                        } catch (IOException x) {
                            // A missing asset shows the track's own title and description; the
                            // dialogs change through a post, after showDialog has finished
                            // preparing the wait dialog.
                            x.printStackTrace();
                            showTrackInfo(item, TrackInfoResult.empty());
                        }
                    } else {
                        ShoutcastFetchTask shoutcastInfo = new ShoutcastFetchTask(finishListener);
                        trackInfoTask = shoutcastInfo;
                        shoutcastInfo.execute(item.uri);
                    }
                }
            } else {
                // With no item pending, the wait dialog is closed in a post and a toast says the
                // info cannot be fetched.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(Audio94092.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, index,
                        Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, index,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, index,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, index,
                        Menu.NONE, R.string.audio_context_menu_share);

            // Remote files that are not live streams can be kept in the cache.
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                if (cacheService != null && cacheService.hasFile(item.uri))
                    menu.add(MENU_GROUP_DELETE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                else if (cacheService != null && cacheService.getStatus(item.uri) == CacheState.DOWNLOADING)
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledLocally = false;
        int musicIndex = item.getItemId();
        if (musicIndex != -1) {

            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Without the system-settings grant the request first goes through the
                        // settings screen. Code 1 marks a ringtone throughout, 2 a notification
                        // sound and 3 an alarm sound.
                        if (canWriteSettings()) {
                            requestStorageForSound(1, musicIndex);
                        } else {
                            requestWriteSettings(1, musicIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(2, musicIndex);
                        } else {
                            requestWriteSettings(2, musicIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(3, musicIndex);
                        } else {
                            requestWriteSettings(3, musicIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(musicIndex);
                            if (selectedItem != null) {
                                String subject = describeItem(selectedItem);
                                String body;
                                if (subject.length() == 0) {
                                    String playerName = AppIconHelper.getLabel(this, appLabelResId);
                                    body = getString(R.string.listening_to, playerName);
                                } else {
                                    body = subject;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(musicIndex);
                        if (selectedItem != null) {
                            // Setting pendingTrackInfo before showDialog is what lets
                            // onPrepareDialog start the fetch.
                            pendingTrackInfo = selectedItem;
                            showDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(musicIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The true last argument here, like AUTOPLAY true in the fallback
                                // intent, marks download and play. AudioCacheServiceReceiver plays
                                // the track when a broadcast with AUTOPLAY set arrives.
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                // While the cache service is unbound the same request is sent as
                                // an intent, which starts the service.
                                Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(musicIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(musicIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    playTrack(musicIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_RESUME: {
                    playTrack(musicIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Acts only when the row is the current track of the list the service is
                    // playing; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean currentTrackPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(musicIndex);
                        if (currentTrackPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Class<? extends AudioService> serviceClass = audioService.getClass();
                            String pauseAction = audioService.getPauseIntentAction();
                            Intent serviceIntent = new Intent(pauseAction, null, this, serviceClass);
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrackPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(musicIndex);
                        if (currentTrackPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Class<? extends AudioService> serviceClass = audioService.getClass();
                            String stopAction = audioService.getStopIntentAction();
                            Intent serviceIntent = new Intent(stopAction, null, this, serviceClass);
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Rewinds a playing track to 0 and clears the stored progress for the row's uri in
                // the cache. Without the cache service only the current track can be reset, and
                // the list is redrawn only when something was reset.
                case MENU_GROUP_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean proceed = false;
                        boolean currentTrackPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(musicIndex);
                        if (currentTrackPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(musicIndex), 0);
                            }
                            proceed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(musicIndex), 0);
                                proceed = true;
                            }
                        }
                        if (proceed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(musicIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handledLocally = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handledLocally;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int viewId;
        String playAction;
        String stopAction;
        String pauseAction;
        String nextAction;
        String previousAction;

        if (v == null)
            return;

        viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Class<? extends AudioService> serviceClass = audioService.getClass();
                playAction = audioService.getPlayIntentAction();
                intent = new Intent(playAction, null, this, serviceClass);
                // With no list, index 0 is sent.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.TRACK_INDEX", index);
                intent.putExtra("com.callevio.abdolhamidkichksdfgh.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Class<? extends AudioService> serviceClass = audioService.getClass();
                pauseAction = audioService.getPauseIntentAction();
                intent = new Intent(pauseAction, null, this, serviceClass);
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Class<? extends AudioService> serviceClass = audioService.getClass();
                stopAction = audioService.getStopIntentAction();
                intent = new Intent(stopAction, null, this, serviceClass);
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Class<? extends AudioService> serviceClass = audioService.getClass();
                previousAction = audioService.getPreviousIntentAction();
                intent = new Intent(previousAction, null, this, serviceClass);
                startService(intent);
            } else {
                if (playlist != null) {
                    // When this list is not playing, only the current position moves and nothing
                    // starts; the redraw shows the new current row.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Class<? extends AudioService> serviceClass = audioService.getClass();
                nextAction = audioService.getNextIntentAction();
                intent = new Intent(nextAction, null, this, serviceClass);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.PlaybackTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}
