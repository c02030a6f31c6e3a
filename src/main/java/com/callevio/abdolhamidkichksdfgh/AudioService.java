/*
 * Holds at most one MediaPlayer at a time. Starting a track releases the old player, sets
 * Preparing, announces the title and prepares asynchronously. onPrepared then seeks to
 * startPosition, starts, and sets Playing. Every state change goes through setState, which also
 * copies the state into the playlist. Completion asks the playlist for the next track or stops.
 * While Playing, a handler loop broadcasts the position once a second, and releasePlayer cancels
 * it and resets prepared and duration.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer: asset tracks from the app's assets, remote
 * tracks from the audio cache when their file is there and otherwise streamed, live streams from
 * their server. Screens bind to it and drive it with intents; it reports by broadcast. The state
 * is kept in volatile fields, because screens read it from worker threads too.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String NS = "com.callevio.abdolhamidkichksdfgh.";

    /** Where in milliseconds the next started track begins. */
    public int startPosition;

    /**
     * Created on the thread that builds the service, the main thread, so the position loop runs
     * there.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private boolean resumePlayback;
    private int playerType;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile int duration = -1;

    /**
     * Stops rescheduling itself once the state is no longer Playing, so a pause ends the loop
     * without removing callbacks.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendBroadcast(broadcast("POSITION_CHANGED").putExtra(NS + "extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, because each comparison
        // calls equals on the constant.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayIntentAction().equals(action)) {
            // The player type is kept from earlier when the extra is absent, and it is echoed in
            // every state broadcast.
            playerType = intent.getIntExtra(NS + "extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra(NS + "extra.TRACK_INDEX", 0));
        } else if (getPauseIntentAction().equals(action)) {
            pause();
        } else if (getStopIntentAction().equals(action)) {
            stopPlayback();
            // stopSelf ends the started service; clients still bound keep it alive until they
            // unbind.
            stopSelf();
        } else if (getPreviousIntentAction().equals(action)) {
            // Previous and next act only when the playlist agrees to move. A manual next is marked
            // apart from the automatic one used at completion.
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextIntentAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.PlaybackTrigger.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayIntentAction() {
        return NS + "audio.action.PLAY";
    }

    public String getPauseIntentAction() {
        return NS + "audio.action.PAUSE";
    }

    public String getStopIntentAction() {
        return NS + "audio.action.STOP";
    }

    public String getPreviousIntentAction() {
        return NS + "audio.action.PREVIOUS";
    }

    public String getNextIntentAction() {
        return NS + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Every screen turns it off: a started track then begins at startPosition. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** In milliseconds; -1 while unknown. */
    public int getDuration() {
        // Example: duration stays -1 from startTrack until onPrepared stores it, and reads as -1
        // again once releasePlayer clears prepared.
        return prepared ? duration : -1;
    }

    /** In milliseconds; -1 while unknown. */
    public int getCurrentPosition() {
        MediaPlayer current = player;
        return prepared && current != null ? current.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared && player != null) {
            player.seekTo(position);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(NS + "extra.SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        // Once stopped, this shows the no-track text even if a current item is still remembered.
        return item != null && state != PlaybackState.Stopped ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index, or resumes it when it is the paused one; -1 means the first. */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null || current.size() == 0) {
            return;
        }
        // The index is clamped into range. -1 and other negatives become 0, and an index past the
        // end becomes the last; with 5 tracks, 9 plays index 4.
        index = Math.max(0, Math.min(index, current.size() - 1));
        // Resumes only when paused on the same track; a different track or any other state goes
        // through startTrack.
        if (state == PlaybackState.Paused && player != null && current.getItem(index).matches(currentItem)) {
            current.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            handler.post(positionUpdater);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first cancels the position loop and clears prepared, so no old position is
        // reported while the new track prepares.
        releasePlayer();
        // Assumes a playlist is set; every caller checks this first.
        Playlist current = playlist;
        current.setCurrentIndex(index);
        AudioItem item = current.getItem(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(NS + "extra.NOW_PLAYING_TEXT", item.title));
        sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = current.folder;
                // An asset opens under the playlist's folder when one is set: folder music with
                // uri a.mp3 opens music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                // The cache path is computed from the uri alone, so no loaded cache map is needed.
                // A live stream, or a track whose file is missing, streams from the uri.
                File cached = new File(new AudioCacheMap().createPath(item.uri));
                streaming = item.type.isLiveStream() || !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the track or to set the data source ends in Stopped with an error
            // broadcast naming the track.
            fail(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        duration = mediaPlayer.getDuration();
        // startPosition serves one track only: it is reset to 0 after use, so later tracks start
        // at the beginning unless it is set again.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    /** At the end of a track playback moves on as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current != null && current.moveToNext(Playlist.PlaybackTrigger.AUTOMATIC)) {
            startTrack(current.getCurrentIndex());
        } else {
            // When the playlist does not move on, playback stops and the stopped now-playing text
            // is broadcast.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.unable_to_play, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(NS + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        // Does nothing unless the state is Playing, so a pause during Preparing has no effect.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(NS + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        // prepared is cleared first, so from here on the position and duration getters fall back
        // to -1.
        prepared = false;
        duration = -1;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            // The playlist keeps its own copy of the state for code that holds only the playlist.
            current.playbackState = newState;
        }
        // currentItem is parcelled into every state broadcast and may be null before any track has
        // started.
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(NS + "extra.STATE", newState.name())
                .putExtra(NS + "extra.PLAYER_TYPE", playerType).putExtra(NS + "extra.CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(NS + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
