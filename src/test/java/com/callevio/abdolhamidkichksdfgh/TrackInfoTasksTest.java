/*
 * Tests the live lookup, MetadataFetchTask, and the asset lookup, AssetInfoTask, through one
 * Outcome object that implements both listeners. The live tests point the lookup at a
 * StationServer, at a plain HTML server, or at nothing on the station's port. The asset test
 * registers tags with Robolectric's ShadowMediaMetadataRetriever. Each test starts a task and
 * polls done with Broadcasts.waitFor, then reads what the listener methods stored.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** What a live lookup reported, in order. */
    static final class Outcome implements MetadataFetchTask.ResultListener, TrackInfoListener {
        /**
         * Only onResult and onTrackLoaded set done; onFailure records its values without ending
         * the wait. The failure tests therefore also need onResult to arrive. A code of 0 means
         * onFailure was never called.
         */
        String failedUri;
        int code;
        TrackInfoResult result;
        TrackInfo info;
        boolean done;

        @Override
        public void onResult(TrackInfoResult result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(String uri, int code) {
            failedUri = uri;
            this.code = code;
        }

        @Override
        public void onTrackLoaded(TrackInfo trackInfo) {
            info = trackInfo;
            done = true;
        }
    }

    private static Outcome lookUpLive(String uri) {
        Outcome outcome = new Outcome();
        new MetadataFetchTask(outcome).execute(uri);
        Broadcasts.waitFor(() -> outcome.done, "the live lookup");
        return outcome;
    }

    private static InputStream listen(String uri) throws Exception {
        InputStream stream = new URL(uri).openStream();
        // Reading up to 100 bytes makes sure the connection is open and counted as a listener. The
        // caller keeps the stream open.
        stream.read(new byte[100]);
        return stream;
    }

    @Test
    public void liveLookupReportsTheStationsOwnState() throws Exception {
        StationServer station = Station.start();
        // Two open streams give the currentListeners value of 2 expected below. try-with-resources
        // closes them after the asserts, before the station stops in finally.
        try (InputStream first = listen(Station.url("live")); InputStream second = listen(Station.url("live"))) {
            String titleBefore = station.currentTitle();
            Outcome outcome = lookUpLive(Station.url("live"));
            TrackInfoResult result = outcome.result;
            assertEquals(0, outcome.code);
            assertEquals(1, result.online);
            assertEquals(2, result.currentListeners);
            assertEquals(station.peakListeners(), result.peakListeners);
            assertEquals(station.uniqueListeners(), result.uniqueListeners);
            assertEquals(station.maxListeners(), result.maxListeners);
            assertEquals(station.bitrate(), result.bitrate);
            // The station may change its title during the lookup, so either the title before or
            // the one after is accepted.
            assertTrue(result.getSongTitle().equals(titleBefore) || result.getSongTitle().equals(station.currentTitle()));
        } finally {
            station.stop();
        }
    }

    @Test
    public void otherServersOrNoneGiveAFailureCodeAndAnEmptyResult() throws Exception {
        String uri = Station.url("live");
        // Nothing listens on the port here, so the lookup reports NO_CONNECTION for this uri.
        Outcome nothing = lookUpLive(uri);
        assertEquals(uri, nothing.failedUri);
        assertEquals(MetadataFetchTask.NO_CONNECTION, nothing.code);
        // assertSame requires the exact instance that TrackInfoResult.empty() returns, not just an
        // equal one.
        assertSame(TrackInfoResult.empty(), nothing.result);

        // A backlog of 0 leaves the queue length to the system default. The server answers every
        // path with a 200 HTML page, which the lookup reports as BAD_HTML.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Station.port()), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome to my homepage</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            Outcome page = lookUpLive(uri);
            assertEquals(uri, page.failedUri);
            assertEquals(MetadataFetchTask.BAD_HTML, page.code);
            assertSame(TrackInfoResult.empty(), page.result);
        } finally {
            // stop(0) closes at once without waiting, so the port is free for the next test.
            other.stop(0);
        }
    }

    @Test
    public void assetLookupReadsTheTagsTheHostReports() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/welcome.wav");
        // Registered metadata is keyed on the data source, so these values are only found if the
        // task reads the same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Greetings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Outcome outcome = new Outcome();
        new AssetInfoTask(outcome).execute(tagged);
        Broadcasts.waitFor(() -> outcome.done, "the asset lookup");
        assertEquals("Station Band", outcome.info.artist);
        assertEquals("Greetings", outcome.info.album);
        assertEquals("2024", outcome.info.year);

        Outcome untagged = new Outcome();
        // No tags are registered for this asset, so artist, album and year are expected to come
        // back as empty strings rather than null.
        new AssetInfoTask(untagged).execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio/station-jingle.wav"));
        Broadcasts.waitFor(() -> untagged.done, "the asset lookup");
        assertEquals("", untagged.info.artist);
        assertEquals("", untagged.info.album);
        assertEquals("", untagged.info.year);
    }
}
