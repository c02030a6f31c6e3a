/*
 * Drives the audio service and the ringtone service end to end inside Robolectric, where every
 * media source opens as a fake 5-second track. setUp installs the media-info provider, which also
 * logs each data source the player opens into sources, and builds a playlist from the Audio94090
 * resource arrays. Each test binds through bind(), which hands that playlist to the service, then
 * steers it only with start intents sent by send(). Progress is watched from outside: broadcasts
 * records state, position and error broadcasts, states() pulls the state names out in arrival
 * order, and awaitState runs the main looper until a given state has been seen a given number of
 * times.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/** AudioService and SetRingtoneService; Robolectric stands in for the decoder with 5 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used here; names are built by
     * concatenation, so a misspelt one shows up only as a timeout in Broadcasts.waitFor.
     */
    private static final String NS = "com.callevio.abdolhamidkichksdfgh.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registers itself on construction, so it collects from the first step of each test; one list
     * for both services keeps their broadcasts in the order they arrived.
     */
    private final Broadcasts broadcasts = new Broadcasts(NS + "broadcast.STATE_CHANGED", NS + "broadcast.POSITION_CHANGED",
            NS + "broadcast.ERROR", NS + "SetRingtoneService.RINGTONE_SET", NS + "SetRingtoneService.ERROR");
    /**
     * Every data source the fake player was asked to open, in order; the cache test uses it to
     * tell whether the local file or the remote URI was played.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private Playlist playlist;
    private ServiceConnection connection;
    /**
     * Set only by the cache test; tearDown stops it when present.
     */
    private StationServer station;

    @Before
    public void setUp() {
        // Robolectric asks this provider for each source the player opens; MediaInfo(5000, 100)
        // gives every track a 5000 ms duration and a 100 ms preparation delay, which the repeat
        // test relies on when it moves the clock 6 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 100);
        });
        // Per the assertions below, index 0 is titled Station Jingle, index 1 is a remote track
        // titled Morning News, and index 2 exists, so the playlist has three tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "test";
        playlist = expander.fromResources(app, R.array.Audio94090_track_files, R.array.Audio94090_track_titles,
                R.array.Audio94090_track_descriptions, R.array.Audio94090_track_types).build();
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    /**
     * Returns the live service object rather than a proxy: the binder holds a reference to the
     * service, which the callback unwraps. The connection is delivered on the main looper, so
     * waitFor must run that looper before bound[0] is filled. The playlist is handed over here
     * because send() only carries an index into it.
     */
    private AudioService bind() {
        // A one-element array lets the anonymous callback store a result that a plain local, which
        // must be effectively final, could not.
        final AudioService[] bound = new AudioService[1];
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(NS + "audio.action.START", null, app, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        Broadcasts.waitFor(() -> bound[0] != null, "the audio service");
        bound[0].setPlaylist(playlist);
        return bound[0];
    }

    /**
     * Every command goes through startService with a track-index extra; tests pass 0 where the
     * action needs no track.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(NS + "extra.TRACK_INDEX", index));
    }

    /**
     * Rebuilt from the whole broadcast log on each call, so counts include earlier states;
     * awaitState therefore asks for the Nth occurrence, such as the second Playing after a resume.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(NS + "extra.STATE"));
            }
        }
        return states;
    }

    private void awaitState(AudioService.PlaybackState state, int count) {
        // The failure message appends the states seen so far, for example Paused[Preparing,
        // Playing].
        Broadcasts.waitFor(() -> states().stream().filter(state.name()::equals).count() >= count, state.name() + states());
    }

    @Test
    public void playsPausesResumesAndStops() {
        AudioService service = bind();
        // The helper's receiver is registered and armed so that the pause below can be checked
        // against track 0.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.awaitingPausedItem = true;
        send(service.getPlayIntentAction(), 0);
        awaitState(AudioService.PlaybackState.Playing, 1);
        assertEquals(5000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals("Station Jingle", service.getNowPlayingText());
        // Waits for a position broadcast before pausing, so the pause comes after playback has
        // reported progress.
        broadcasts.await(NS + "broadcast.POSITION_CHANGED");

        send(service.getPauseIntentAction(), 0);
        awaitState(AudioService.PlaybackState.Paused, 1);
        assertTrue(InterstitialHelperBase.pausedItem.matches(playlist.getItem(0)));
        int pausedAt = service.getCurrentPosition();
        send(service.getPlayIntentAction(), 0);
        awaitState(AudioService.PlaybackState.Playing, 2);
        // The full sequence shows that a resume goes straight back to Playing with no second
        // Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        // At least, not equal, since the looper clock may move between the pause and this read.
        assertTrue(service.getCurrentPosition() >= pausedAt);

        // Picking another index while playing switches tracks; index 1 is remote, so the service
        // now reports streaming.
        send(service.getPlayIntentAction(), 1);
        awaitState(AudioService.PlaybackState.Playing, 3);
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());

        // Once unbound, the started command is all that keeps the service alive, so stop is
        // expected to destroy it; idling the main looper lets that teardown run before ServiceHost
        // is checked.
        app.unbindService(connection);
        send(service.getStopIntentAction(), 0);
        awaitState(AudioService.PlaybackState.Stopped, 1);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ServiceHost.get(AudioService.class));
    }

    @Test
    public void followsRepeatModesAndReportsFailures() {
        AudioService service = bind();
        // With ALL_TRACKS, next and previous wrap on this three-track list: next from 2 goes to 0,
        // and previous from 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayIntentAction(), 2);
        awaitState(AudioService.PlaybackState.Playing, 1);
        send(service.getNextIntentAction(), 0);
        awaitState(AudioService.PlaybackState.Playing, 2);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousIntentAction(), 0);
        awaitState(AudioService.PlaybackState.Playing, 3);
        assertEquals(2, playlist.getCurrentIndex());

        // At the end of the track ONE_TRACK plays it again; OFF stops after the last one.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Moving the looper clock 6 s carries a 5 s track past its end so completion runs;
        // changing the mode between steps is enough, since completion happens after the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        awaitState(AudioService.PlaybackState.Playing, 4);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        awaitState(AudioService.PlaybackState.Stopped, 1);
        assertEquals(2, playlist.getCurrentIndex());

        // Robolectric throws this IOException when the player is given that source, so playing
        // index 1 fails; the service must broadcast an error naming the track title and end up
        // stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("no decoder"));
        send(service.getPlayIntentAction(), 1);
        assertEquals("Unable to play Morning News", broadcasts.await(NS + "broadcast.ERROR").getStringExtra(NS + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aCachedRemoteTrackPlaysFromItsFile() throws Exception {
        // The local station server answers the remote track's URI so the download can complete.
        station = Station.start();
        String uri = playlist.getItem(1).uri;
        Broadcasts downloads = new Broadcasts(NS + "AudioCache.broadcast.DOWNLOADED");
        // The DOWNLOADED broadcast carries the local path the cache service wrote the track to.
        app.startService(new Intent(NS + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(NS + "extra.FROM_URI", uri));
        String path = downloads.await(NS + "AudioCache.broadcast.DOWNLOADED").getStringExtra(NS + "extra.TO_PATH");

        AudioService service = bind();
        send(service.getPlayIntentAction(), 1);
        awaitState(AudioService.PlaybackState.Playing, 1);
        assertFalse(service.isStreaming());
        // The player opened the cached file rather than the URI, which is why the service does not
        // count this as streaming.
        assertTrue(sources.contains(DataSource.toDataSource(path)));

        // With the cached file deleted, playing track 1 again after track 2 must fall back to the
        // remote URI, and the service reports streaming.
        new File(path).delete();
        send(service.getPlayIntentAction(), 2);
        awaitState(AudioService.PlaybackState.Playing, 2);
        send(service.getPlayIntentAction(), 1);
        awaitState(AudioService.PlaybackState.Playing, 3);
        assertTrue(service.isStreaming());
        assertTrue(sources.contains(DataSource.toDataSource(uri)));
    }

    @Test
    public void setsAnAssetAsTheAlarmSound() throws Exception {
        // Addressed by class with no action; the audio item travels whole as an extra, with the
        // ringtone type beside it.
        Intent request = new Intent(app, SetRingtoneService.class)
                .putExtra(NS + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(NS + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(request);
        broadcasts.await(NS + "SetRingtoneService.RINGTONE_SET");
        // Reads the URI the system now holds for the alarm sound and compares its bytes with the
        // asset, so the test proves the full content arrived, not only that a broadcast was sent.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream set = app.getContentResolver().openInputStream(alarm); InputStream asset = app.getAssets().open(playlist.getItem(0).uri)) {
            assertArrayEquals(ByteStreams.toByteArray(asset), ByteStreams.toByteArray(set));
        }

        // An ASSET item whose path is not among the assets; new Intent(request) keeps the alarm
        // type and swaps only the item.
        AudioItem missing = new AudioItem("audio/missing.wav", "Missing", "", TrackType.ASSET);
        app.startService(new Intent(request).putExtra(NS + "SetRingtoneService.AUDIO_ITEM", missing));
        assertEquals("Unable to set the alarm sound.", broadcasts.await(NS + "SetRingtoneService.ERROR").getStringExtra(NS + "SetRingtoneService.ERROR_MESSAGE"));
    }
}
