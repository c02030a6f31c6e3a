/*
 * Runs the same scenarios against each of four playlist manager services, one per screen name,
 * found by reflection from that name. Each test drives a manager only with start intents built by
 * action and watches its broadcasts through a Broadcasts listener, reading and setting the
 * manager's static current playlist through reflection. Saving and loading use one file named
 * after the screen in the app's files directory, so a test's save feeds its own later load.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/** The four playlist managers, each its own code, started as Android starts a service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.callevio.abdolhamidkichksdfgh.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each screen name maps to a class named screen + _PlaylistManager and to that screen's
        // action and broadcast prefix.
        return Arrays.asList(new Object[][] {{"Audio94089"}, {"Audio94090"}, {"Audio94091"}, {"Audio94092"}});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String file;
    private StationServer station;

    public PlaylistManagersTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // Construction fails with ClassNotFoundException when a screen has no manager class, and
        // asSubclass fails if the class is not an IntentService.
        this.manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        this.file = screen + "_playlist.json";
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    private String broadcast(String name) {
        return "com.callevio.abdolhamidkichksdfgh." + screen + ".PlaylistManager.broadcast." + name;
    }

    private Broadcasts listen() {
        return new Broadcasts(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("PLAYLIST_EXPANDED"),
                broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    private Intent action(String name) {
        return new Intent("com.callevio.abdolhamidkichksdfgh." + screen + ".PlaylistManager.action." + name, null, app, manager);
    }

    private void start(Intent intent) {
        app.startService(intent);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * setAccessible allows the call even when the setter is not public; invoking with a null
     * target requires the method to be static.
     */
    private void setCurrent(Playlist playlist) throws Exception {
        Method setter = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
    }

    /**
     * A playlist with no tracks but an id, class name and SHUFFLE mode, so the expansion test can
     * check that these settings survive.
     */
    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = screen + "/playlist";
        expander.className = screen;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return expander.build();
    }

    /**
     * Always uses the Audio94089 arrays, whatever the screen, so every manager expands the same
     * tracks; save asks for a PLAYLIST_SAVED after expanding.
     */
    private Intent expand(boolean save) {
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio94089_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio94089_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio94089_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio94089_track_types);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private Intent load() {
        return action("LOAD").putExtra(EXTRA + "FILENAME", file);
    }

    @Test
    public void expandsFromTheStationThenSavesAndLoadsTheSavedCopy() throws Exception {
        station = Station.start();
        Broadcasts broadcasts = listen();
        // The template's id, class name and shuffle mode must carry through to the expanded
        // playlist, as checked below.
        setCurrent(template());
        start(expand(true));
        broadcasts.await(broadcast("PLAYLIST_SAVED"));
        assertTrue(broadcasts.find(broadcast("PLAYLIST_EXPANDED")) != null);
        Playlist expanded = current();
        // The remote M3U entry is replaced by the three tracks it lists.
        assertEquals(5, expanded.size());
        assertEquals("Morning News", expanded.getItem(1).title);
        assertEquals(Station.url("morning-news.wav"), expanded.getItem(1).uri);
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals(screen + "/playlist", expanded.playlistId);
        assertEquals(screen, expanded.className);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertTrue(app.getFileStreamPath(file).exists());

        // Clearing the current playlist means whatever current() returns next can only come from
        // the load.
        setCurrent(null);
        start(load());
        broadcasts.await(broadcast("PLAYLIST_LOADED"));
        assertTrue(current().matches(expanded));
        assertTrue(current().hasSameTracks(expanded));
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        Broadcasts broadcasts = listen();
        // No file has been written yet in this test, so the load reports NOT_FOUND.
        start(load());
        assertEquals("NOT_FOUND", broadcasts.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        setCurrent(new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio94090_track_files,
                R.array.Audio94090_track_titles, R.array.Audio94090_track_descriptions, R.array.Audio94090_track_types).build());
        start(action("SAVE").putExtra(EXTRA + "FILENAME", file));
        broadcasts.await(broadcast("PLAYLIST_SAVED"));
        File saved = app.getFileStreamPath(file);
        // Dates the file 25 hours back, 25 * 3,600,000 = 90,000,000 ms, which the next load must
        // report as STALE.
        saved.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // Cleared so await finds the new PLAYLIST_NOT_LOADED rather than the earlier NOT_FOUND
        // one.
        broadcasts.received.clear();
        start(load());
        assertEquals("STALE", broadcasts.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aServerThatIsDownEndsInErrorExpanding() throws Exception {
        // No station is started here, so the remote entry cannot be fetched; expansion must end in
        // ERROR_EXPANDING with no EXPANDED broadcast.
        Broadcasts broadcasts = listen();
        setCurrent(template());
        start(expand(true));
        assertEquals("ERROR_EXPANDING", broadcasts.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.find(broadcast("PLAYLIST_EXPANDED")));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        try (Station.Silent silent = new Station.Silent()) {
            Broadcasts broadcasts = listen();
            setCurrent(template());
            start(expand(false));
            // Idling delivers the start command, and CANCEL follows 300 ms later while the
            // expansion is still running.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
            start(action("CANCEL"));
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
            assertNull(broadcasts.find(broadcast("PLAYLIST_EXPANDED")));
        }

        // A cancel that comes before the expansion starts is reported once, as cancelled.
        IntentService service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);
        Broadcasts errors = new Broadcasts(broadcast("ERROR"));
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expand(false));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one error is expected, so the early cancel is not reported a second time.
        assertEquals(1, errors.received.size());
        assertEquals("CANCELLED_EXPANDING", errors.received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
