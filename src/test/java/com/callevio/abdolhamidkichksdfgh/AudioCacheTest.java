/*
 * Robolectric tests that drive AudioCacheService in two ways: by intents sent through start or
 * startService, and by direct calls on the instance that bind returns. Results are checked through
 * the broadcasts the service sends, read back from the received list, and through the files it
 * leaves on disk. Network tests run against a local StationServer from Station.start, which is
 * stopped after each test.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String NS = "com.callevio.abdolhamidkichksdfgh.";
    /**
     * All action and extra names share NS; CACHE narrows it to the cache's broadcast actions.
     */
    private static final String CACHE = NS + "AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built together with the test object, ahead of every intent the test sends; statuses and the
     * error scan read its received list in list order.
     */
    private final Broadcasts broadcasts = new Broadcasts(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "DELETED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED");
    private StationServer station;

    /**
     * Only the tests that call Station.start set station, hence the null check.
     */
    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    /**
     * The one-element array lets the anonymous connection hand the service out, and waitFor polls
     * until onServiceConnected has filled it. The cast assumes the service's binder is a
     * ServiceBinder that holds the service.
     */
    private AudioCacheService bind() {
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Broadcasts.waitFor(() -> bound[0] != null, "the cache service");
        return bound[0];
    }

    /**
     * Builds the action from its short name, so "DELETE" becomes NS + "AudioCache.action.DELETE",
     * and sends the uri as extra.FROM_URI.
     */
    private void start(String action, String uri) {
        app.startService(new Intent(NS + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(NS + "extra.FROM_URI", uri));
    }

    /**
     * Collects, in list order, the extra.STATUS of each STATUS_CHANGE broadcast whose extra.FILE
     * equals uri, so one file's progress can be compared as a whole sequence.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(NS + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(NS + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private void awaitStatus(String uri, String status) {
        Broadcasts.waitFor(() -> statuses(uri).contains(status), status + " of " + uri);
    }

    @Test
    public void downloadsARemoteFileOnce() throws Exception {
        station = Station.start();
        AudioCacheService cache = bind();
        String uri = Station.url("night-talk.wav");
        app.startService(new Intent(NS + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(NS + "extra.FROM_URI", uri).putExtra(NS + "extra.AUTOPLAY", true));
        Intent downloaded = broadcasts.await(CACHE + "DOWNLOADED");
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        assertEquals(uri, downloaded.getStringExtra(NS + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(NS + "extra.AUTOPLAY", false));
        String path = downloaded.getStringExtra(NS + "extra.TO_PATH");
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/files/night-talk.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.hasFile(uri));

        // A second request for a cached uri still returns true, but it answers with
        // ALREADY_IN_CACHE pointing at the same path rather than downloading again.
        assertTrue(cache.download(uri, false, false));
        assertEquals(path, broadcasts.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(NS + "extra.TO_PATH"));
    }

    @Test
    public void htmlAndServerErrorsFailAndACancelLeavesNoFile() throws Exception {
        station = Station.start();
        AudioCacheService cache = bind();
        String page = Station.url("7.html");
        String missing = Station.url("missing.wav");
        String live = Station.url("live");
        // Both downloads start before either is awaited, so the two failures may arrive in either
        // order.
        start("DOWNLOAD", page);
        start("DOWNLOAD", missing);
        awaitStatus(page, "ERROR");
        awaitStatus(missing, "ERROR");
        assertFalse(new File(cache.getPath(page)).exists());
        List<String> failed = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(CACHE + "ERROR") && intent.getStringExtra(NS + "extra.ERROR_MESSAGE") != null) {
                failed.add(intent.getStringExtra(NS + "extra.FILE"));
            }
        }
        assertTrue(failed.contains(page) && failed.contains(missing));

        // The live uri does not end on its own, so the download stays in DOWNLOADING; the pause
        // lets some data arrive before the cancel.
        start("DOWNLOAD", live);
        awaitStatus(live, "DOWNLOADING");
        Thread.sleep(300);
        cache.cancelDownload(live);
        awaitStatus(live, "CANCELLED");
        // After a cancel, neither the finished file nor the partial file with the ".part" suffix
        // may remain.
        assertFalse(cache.hasFile(live));
        assertFalse(new File(cache.getPath(live)).exists());
        assertFalse(new File(cache.getPath(live) + ".part").exists());
    }

    @Test
    public void deletesTheCachedFileOrReportsWhyNot() throws Exception {
        station = Station.start();
        AudioCacheService cache = bind();
        String uri = Station.url("night-talk.wav");
        start("DOWNLOAD", uri);
        String path = broadcasts.await(CACHE + "DOWNLOADED").getStringExtra(NS + "extra.TO_PATH");
        // Deleting broadcasts DELETED with the same path and removes both the file and the cache
        // entry.
        start("DELETE", uri);
        assertEquals(path, broadcasts.await(CACHE + "DELETED").getStringExtra(NS + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(uri));

        // A non-empty directory cannot be deleted as a file.
        File stuck = new File(cache.getDirectory(), "stuck");
        new File(stuck, "inside").mkdirs();
        // The entry is created by hand and points at the directory. deleteFile still returns true,
        // but the failure arrives as an ERROR broadcast and the entry stays.
        cache.setPath("stuck", stuck.getPath());
        cache.setDownloaded("stuck", true);
        assertTrue(cache.deleteFile("stuck"));
        assertEquals("Unable to delete " + stuck.getPath(), broadcasts.await(CACHE + "ERROR").getStringExtra(NS + "extra.ERROR_MESSAGE"));
        assertTrue(cache.hasFile("stuck"));
    }

    @Test
    public void cacheFilesRoundTripAndSwitch() {
        AudioCacheService cache = bind();
        cache.queueLoad("a.dat");
        assertEquals("a.dat", broadcasts.await(CACHE + "LOADED").getStringExtra(NS + "extra.FILENAME"));
        assertFalse(cache.contains("x"));
        cache.setPath("x", "/music/x.wav");
        cache.setDownloaded("x", true);
        cache.setProgress("x", 1234);
        // SAVE_CACHE writes the current entries to the file named by extra.FILENAME.
        app.startService(new Intent(NS + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(NS + "extra.FILENAME", "a.dat"));
        broadcasts.await(CACHE + "SAVED");

        // Cleared before each load so that await cannot return the LOADED broadcast of an earlier
        // load.
        broadcasts.received.clear();
        cache.queueLoad("b.dat");
        assertEquals("b.dat", broadcasts.await(CACHE + "LOADED").getStringExtra(NS + "extra.FILENAME"));
        assertFalse(cache.contains("x"));

        broadcasts.received.clear();
        cache.queueLoad("a.dat");
        broadcasts.await(CACHE + "LOADED");
        assertTrue(cache.hasFile("x"));
        assertEquals("/music/x.wav", cache.getPath("x"));
        assertEquals(1234, cache.getItem("x").progress);
    }
}
