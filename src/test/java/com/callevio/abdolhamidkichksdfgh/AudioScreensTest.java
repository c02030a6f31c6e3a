/*
 * Parameterized Robolectric tests that run the same checks on four audio screens. Each run starts
 * a local StationServer, opens the screen through ScreenDriver and waits until its tracks are
 * listed. Tests then click views and pick options and track-menu entries, and wait on view text,
 * dialogs, toasts and cache or ringtone broadcasts. Waits poll through Broadcasts.waitFor, and
 * close idles the main looper so dialog callbacks run before the next assertion.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/**
 * The jobs of each audio screen, started from its launcher entry, with the stand-in station on
 * this machine. Robolectric stands in for the decoder: every track lasts 5 s.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AudioScreensTest {
    /**
     * Prefix shared by the screen class names and by the broadcast actions the tests watch.
     */
    private static final String NS = "com.callevio.abdolhamidkichksdfgh.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the screen class, how many tracks it lists and whether it has a refresh
        // option; for example, Audio94090 lists 3 tracks and has no refresh option.
        return Arrays.asList(new Object[][] {{"Audio94089", 5, true}, {"Audio94090", 3, false}, {"Audio94091", 4, true}, {"Audio94092", 3, false}});
    }

    private final Class<? extends AndromoActivity> type;
    private final int tracks;
    private final boolean expandable;
    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer station;
    private ScreenDriver screen;

    /**
     * Class.forName and asSubclass throw for a name that is not an AndromoActivity subclass in
     * this package, so a bad row fails at construction.
     */
    public AudioScreensTest(String name, int tracks, boolean expandable) throws ClassNotFoundException {
        this.type = Class.forName(NS + name).asSubclass(AndromoActivity.class);
        this.tracks = tracks;
        this.expandable = expandable;
    }

    @Before
    public void setUp() throws Exception {
        // Every media source reports 5000 ms with a 100 ms preparation delay, which is why the
        // total reads "0:05" and the seek bar maximum is 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        station = Station.start();
        screen = new ScreenDriver(type);
        // Waiting here means every test starts with all its rows present.
        screen.awaitTracks(tracks);
    }

    @After
    public void tearDown() {
        // The refresh test sets station to null after stopping it, hence the check.
        if (station != null) {
            station.stop();
        }
    }

    private Activity activity() {
        return screen.activity();
    }

    private boolean shown(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The old activity is paused, stopped and destroyed first, so the new screen can show only
     * what was stored, not state held in memory.
     */
    private ScreenDriver restart() {
        screen.controller.pause().stop().destroy();
        screen = new ScreenDriver(type);
        screen.awaitTracks(tracks);
        return screen;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Matches only an appcompat AlertDialog that is showing, so a dialog of another kind that is
     * still the latest while the lookup runs does not end the wait.
     */
    private Dialog awaitInfoDialog() {
        Broadcasts.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), "the track info dialog");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click lets the dismissal and any work it posts finish
     * before the next step.
     */
    private static void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksAndRefreshesAnExpandablePlaylist() {
        View first = screen.row(0);
        assertEquals(screen.item(0).title, ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        MenuItem refresh = screen.options().findItem(R.id.refresh);
        if (expandable) {
            screen.option(R.id.refresh);
            assertNotNull(MenuItemCompat.getActionView(refresh));
            Broadcasts.waitFor(() -> MenuItemCompat.getActionView(refresh) == null, "the end of the refresh");
            assertEquals(tracks, screen.list().getAdapter().getItemCount());
            // Without the station the saved copy is listed.
            station.stop();
            station = null;
            // restart waits for the same track count, so the saved copy listed without the station
            // must hold every track.
            restart();
        } else {
            assertNull(refresh);
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() {
        int remote = screen.first(TrackType.REMOTE_FILE);
        screen.row(remote).performClick();
        screen.awaitText(R.id.track_title, screen.item(remote).title);
        screen.awaitText(R.id.time_total, "0:05");
        Broadcasts.waitFor(() -> shown(R.id.pause) && !shown(R.id.play), "the pause button");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.awaitText(R.id.time_current, "0:02");

        SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        assertEquals("0:04", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        Broadcasts.waitFor(() -> shown(R.id.play) && !shown(R.id.pause), "the play button");
        screen.click(R.id.play);
        Broadcasts.waitFor(() -> shown(R.id.pause), "playing again");
        // next and prev move between the first remote row and the row after it, so each screen
        // needs a track after its first remote file.
        screen.click(R.id.next);
        screen.awaitText(R.id.track_title, screen.item(remote + 1).title);
        screen.click(R.id.prev);
        screen.awaitText(R.id.track_title, screen.item(remote).title);
        screen.option(R.id.stop);
        Broadcasts.waitFor(() -> shown(R.id.play) && !shown(R.id.pause), "the stop");
        // Stopping from the options menu must leave the service stopped, not just show the play
        // button.
        assertTrue(ServiceHost.get(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() {
        ImageView shuffle = (ImageView) activity().findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) activity().findViewById(R.id.play);
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) activity().findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // Both modes come back after a restart as checked menu items, and turning them off
        // survives a second restart.
        restart();
        assertTrue(screen.options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.options().findItem(R.id.repeat_mode_all).isChecked());
        screen.option(R.id.repeat_mode_off);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        restart();
        assertTrue(screen.options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(screen.options().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsForEveryKindOfTrack() throws Exception {
        AudioItem asset = screen.item(screen.first(TrackType.ASSET));
        DataSource assetSource;
        try (AssetFileDescriptor file = app.getAssets().openFd(asset.uri)) {
            // The asset's metadata is keyed by its start offset in the package. The descriptor
            // transform turns the descriptor the screen opens into the same key, so addMetadata
            // applies to it.
            assetSource = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        screen.chooseFromTrackMenu(screen.first(TrackType.ASSET), "Track info");
        Dialog info = awaitInfoDialog();
        assertEquals(asset.title, dialogText(R.id.title_text));
        assertEquals("Station Band", dialogText(R.id.artist_text));
        close(info);

        AudioItem remote = screen.item(screen.first(TrackType.REMOTE_FILE));
        // The key is the uri with an empty header map, the same pair that ShoutcastFetchTask
        // passes to setDataSource.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote.uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen.chooseFromTrackMenu(screen.first(TrackType.REMOTE_FILE), "Track info");
        info = awaitInfoDialog();
        assertEquals("2024", dialogText(R.id.year_text));
        close(info);

        screen.chooseFromTrackMenu(screen.first(TrackType.LIVE_STREAM), "Track info");
        awaitInfoDialog();
        // The live stream text must report the stream online and at 64 kbps, as the station serves
        // it.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 64 kbps"));

        // A lookup with nothing to look up closes the progress dialog with a toast.
        activity().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndStops() {
        int remote = screen.first(TrackType.REMOTE_FILE);
        AudioItem item = screen.item(remote);
        screen.chooseFromTrackMenu(remote, "Share");
        Intent shared = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + item.title + " " + item.uri, shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.option(R.id.share);
        assertEquals("Listening to Audio Player", shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.row(remote).performClick();
        Broadcasts.waitFor(() -> shown(R.id.pause), "playing");
        screen.option(R.id.share);
        assertEquals("Listening to " + item.title + " " + item.uri, shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.option(R.id.stop);
        Broadcasts.waitFor(() -> shown(R.id.play), "the stop");
    }

    @Test
    public void setsATrackAsAlarmSoundThroughThePermissionSteps() {
        // Mounted external storage lets SetRingtoneService copy the sound into public storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Broadcasts broadcasts = new Broadcasts(NS + "SetRingtoneService.RINGTONE_SET");
        screen.chooseFromTrackMenu(screen.first(TrackType.ASSET), "Set as alarm sound");
        close(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED. Only then does the service run and broadcast
        // RINGTONE_SET, after which the alarm default is no longer null.
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        broadcasts.await(NS + "SetRingtoneService.RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsCancelsAndDeletesThroughTheCache() throws Exception {
        Broadcasts cache = new Broadcasts(NS + "AudioCache.broadcast.DOWNLOADED", NS + "AudioCache.broadcast.DELETED",
                NS + "AudioCache.broadcast.STATUS_CHANGE");
        int remote = screen.first(TrackType.REMOTE_FILE);
        screen.chooseFromTrackMenu(remote, "Download");
        cache.await(NS + "AudioCache.broadcast.DOWNLOADED");
        screen.chooseFromTrackMenu(remote, "Delete downloaded file");
        cache.await(NS + "AudioCache.broadcast.DELETED");

        // A server that never answers keeps the download running until it is cancelled.
        station.stop();
        station = null;
        // Silent is closed by try-with-resources even when a wait fails.
        try (Station.Silent silent = new Station.Silent()) {
            screen.chooseFromTrackMenu(remote, "Download");
            // The track menu offers "Cancel download" only while a download runs; the menu dialog
            // is dismissed before it is opened again to choose from it.
            Broadcasts.waitFor(() -> screen.trackMenu(remote).contains("Cancel download"), "a running download");
            ShadowDialog.getLatestDialog().dismiss();
            screen.chooseFromTrackMenu(remote, "Cancel download");
            // The cancel is confirmed by a STATUS_CHANGE broadcast whose status is CANCELLED.
            Broadcasts.waitFor(() -> cache.received.stream().anyMatch(intent -> "CANCELLED".equals(intent.getStringExtra(NS + "extra.STATUS"))),
                    "the cancelled download");
        }
    }

    @Test
    public void opensPreferencesAndKeepsItsStateWhenRecreated() {
        // The preferences option starts PodcastPreferences.
        screen.option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());

        // Playback of a remote track and an open info dialog for the asset must both carry over a
        // recreate.
        int remote = screen.first(TrackType.REMOTE_FILE);
        String title = screen.item(remote).title;
        screen.row(remote).performClick();
        screen.awaitText(R.id.track_title, title);
        screen.chooseFromTrackMenu(screen.first(TrackType.ASSET), "Track info");
        awaitInfoDialog();
        String infoTitle = dialogText(R.id.title_text);

        // The recreated screen may still be reloading its playlist; the title comes back at once.
        screen.controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, screen.text(R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(infoTitle, dialogText(R.id.title_text));
    }
}
