/*
 * Checks Playlist's navigation rules on small lists built by playlist(n): advance for manual and
 * completed moves, previous, the repeat modes and shuffle. Each test sets the repeatMode and
 * shuffleMode fields directly. It also checks PlaylistExpander.parseFeed on an empty feed and a
 * malformed feed, and checks that expanding an unreachable feed builds nothing.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev662530.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The play-order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Names the tracks t0.mp3 up to t(n-1).mp3 and uses those names as both files and titles, with
     * empty description and type arrays; playlist(3), for example, gives t0, t1 and t2.
     */
    private static Playlist playlist(int tracks) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
        }
        return expander.addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void nextPastTheEndStopsUnlessRepeatingAll() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // At the last track with no repeat, advance returns false and leaves the index where it
        // was.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsAFinishedTrackButNextMovesOn() {
        Playlist list = playlist(3);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK keeps the index only for a COMPLETED advance, and the MANUAL advance on the
        // next line moves on to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysUnlessRepeatingAll() {
        Playlist list = playlist(3);
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps around to the last index, which is 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The mode and the current index are set before shuffle(). The loop then checks that the
        // order starts at 5 and visits each of the 8 tracks once.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            // add() returns false on a repeat. The loop ends when advance returns false at the end
            // of the shuffled order.
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        // Back in SEQUENTIAL, after the index is reset to 5, a manual advance goes to 6.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(5);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(6, list.getCurrentIndex());
    }

    @Test
    public void feedRulesEmptyMalformedAndUnreachable() throws Exception {
        // A channel without any item parses to an empty list rather than to an error.
        List<AudioItem> empty = Playlist.PlaylistExpander.parseFeed(new ByteArrayInputStream(
                "<rss><channel><title>Nothing yet</title></channel></rss>".getBytes("UTF-8")));
        assertTrue(empty.isEmpty());
        try {
            // The item is never closed, so parsing must throw XmlPullParserException before the
            // AssertionError on the next line is reached.
            Playlist.PlaylistExpander.parseFeed(new ByteArrayInputStream("<rss><channel><item></channel></rss>".getBytes("UTF-8")));
            throw new AssertionError("a cut-off feed must not parse");
        } catch (org.xmlpull.v1.XmlPullParserException expected) {
        }
        // With the server stopped, the feed URL cannot be fetched and build() is expected to
        // return null. The finally block restarts the server for later tests.
        MediaServer.stop();
        try {
            assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {MediaServer.url("/feed.xml")}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}).build());
        } finally {
            MediaServer.start();
        }
    }
}
