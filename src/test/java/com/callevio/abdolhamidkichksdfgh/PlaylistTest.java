/*
 * Checks Playlist navigation, shuffling, saving to a file, AudioItem parceling and matching,
 * resource expandability and TimeFormatter under Robolectric. Most tests start from the same
 * three-track playlist, built from the Audio94090 resource arrays by threeTracks. Each test then
 * changes a playlist field such as repeatMode, shuffleMode or the current index and asserts what
 * moveToNext, moveToPrevious or the file and parcel round trips give back. The tests expect index
 * 2 of that playlist to be a live stream.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * playlistId is set on the expander before fromResources, so every built playlist carries the
     * id "test"; build() returns the finished Playlist.
     */
    private Playlist fromResources(int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "test";
        return expander.fromResources(app, files, titles, descriptions, types).build();
    }

    private Playlist threeTracks() {
        return fromResources(R.array.Audio94090_track_files, R.array.Audio94090_track_titles,
                R.array.Audio94090_track_descriptions, R.array.Audio94090_track_types);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // On a fresh playlist, the first manual move lands on index 0.
        assertTrue(playlist.moveToNext(Playlist.PlaybackTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, an automatic move from the last track returns false and
        // the index stays at 2.
        assertFalse(playlist.moveToNext(Playlist.PlaybackTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertTrue(playlist.moveToNext(Playlist.PlaybackTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds an automatic advance on the same track (2 stays 2), but moveToPrevious
        // still steps back from 2 to 1.
        assertTrue(playlist.moveToNext(Playlist.PlaybackTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF at index 0 there is no earlier track, so moveToPrevious returns false.
        assertFalse(playlist.moveToPrevious());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks();
        String firstTitle = playlist.getItem(0).title;
        // Shuffling starts from index 1, so the expected order begins with the current track and
        // then reaches the other two.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Set.add returns false on a repeat, so the assertion fails if any index comes up twice
        // before moveToNext returns false.
        while (playlist.moveToNext(Playlist.PlaybackTrigger.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // Item 0 keeps its title, so shuffle changes the playing order, not where the items are
        // stored.
        assertEquals(firstTitle, playlist.getItem(0).title);
    }

    @Test
    public void playlistFileRoundTripsAndRejectsOtherFiles() throws Exception {
        Playlist playlist = threeTracks();
        playlist.folder = "audio";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistFile(playlist).save(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        // lastModified is expected to be within 5000 ms of now, just after save wrote the file.
        assertTrue(Math.abs(System.currentTimeMillis() - file.lastModified) < 5000);
        Playlist loaded = file.toPlaylist(app);
        // Besides the tracks, the folder, the repeat mode, the current index and the live-stream
        // type of item 2 must all survive the save and load.
        assertTrue(loaded.matches(playlist) && loaded.hasSameTracks(playlist));
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(2).type.isLiveStream());

        try {
            // A missing file fails at load with FileNotFoundException.
            new Playlist.PlaylistFile().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 writes a private app file that holds text that is not a playlist.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        file = new Playlist.PlaylistFile();
        // load accepts the bad content; the error only shows up in toPlaylist.
        file.load(app, "bad.json");
        try {
            file.toPlaylist(app);
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void itemsSurviveParcelsAndMatchByTrackNotByUriAlone() {
        Playlist playlist = threeTracks();
        AudioItem live = playlist.getItem(2);
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", live);
        Parcel parcel = Parcel.obtain();
        // The item goes through Intent extras and a real Parcel, as it would when passed between
        // components.
        new Intent().putExtras(bundle).writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The extras class loader has to be set before the extras are read, or the Bundle cannot
        // recreate AudioItem.
        copy.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem restored = copy.getParcelableExtra("item");
        assertTrue(restored.matches(live));
        assertTrue(restored.type.isLiveStream());
        assertEquals(2, playlist.indexOfItem(restored));

        // This item has the same uri and title but a different description and type, so it is not
        // the same track. indexOfItem gives -1, while indexOfUri still finds index 2.
        AudioItem sameUri = new AudioItem(live.uri, live.title, "", TrackType.REMOTE_FILE);
        assertFalse(sameUri.matches(live));
        assertEquals(-1, playlist.indexOfItem(sameUri));
        assertEquals(2, playlist.indexOfUri(sameUri.uri));
        assertFalse(AudioItem.empty().matches(live));
        // Neither an empty item nor null matches a real track.
        assertFalse(AudioItem.isSameTrack(null, live));
    }

    @Test
    public void onlyResourcesWithARemotePlaylistAreExpandable() {
        // The Audio94089 arrays count as expandable and the Audio94090 arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio94089_track_types, R.array.Audio94089_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio94090_track_types, R.array.Audio94090_track_files));
    }

    @Test
    public void timesAreShownAsMinutesAndSeconds() {
        // Input is in milliseconds. 75000 ms is 75 s, shown as 1:15. 3723000 ms is 1 h 2 min 3 s,
        // shown as 1:02:03, with minutes and seconds padded to two digits. Hours appear only when
        // nonzero.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
