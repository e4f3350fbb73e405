/*
 * Drives each audio screen's playlist through its manager, with AudioScreenRule opening the
 * screen. Each test compares the list adapter's item count with the screen's track titles and
 * checks the status the manager stores in shared preferences. Feed fetches are counted through
 * MediaServer's per-path request tally. The server is stopped to force an expand error, or held to
 * cancel an expand in the middle of its fetch.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.mivorio.dev662530.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** An audio screen's playlist through its playlist manager: expand, save, load, refresh, errors. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistRefreshTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AudioScreenRule.screens();
    }

    private final AudioScreenRule audio;

    public PlaylistRefreshTest(String screen) {
        audio = new AudioScreenRule(screen);
    }

    @Before
    public void open() throws Exception {
        MediaServer.start();
        audio.open();
    }

    @After
    public void end() {
        AppHost.stop();
    }

    /**
     * The tally is static and never reset across tests, so tests compare before and after values
     * rather than absolute counts.
     */
    private int feedRequests() {
        return MediaServer.requests("/feed.xml");
    }

    /**
     * Reads the STATUS string that the manager keeps in a preferences file named after the screen.
     * If the key is absent, "UNKNOWN" is passed to valueOf.
     */
    private PlaylistStatus status() {
        String name = audio.screen.getSharedPreferences("com.mivorio.dev662530.app842556." + audio.name + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN");
        return PlaylistStatus.valueOf(name);
    }

    /**
     * The pump lets the refetch and the save run before the caller asserts.
     */
    private void refresh() {
        shadowOf(audio.screen).clickMenuItem(R.id.refresh);
        AppHost.pump();
    }

    @Test
    public void feedEntryExpandsIntoItsTracksAndIsSaved() {
        assertEquals(audio.tracks("_track_titles").size(), audio.list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void savedPlaylistLoadsAgainWithoutAFetchWhileFresh() throws Exception {
        int fetched = feedRequests();
        // Takes the screen through pause, stop and destroy, then reopens it. An unchanged request
        // count then shows that the list came from the saved file.
        audio.controller.pause().stop().destroy();
        AppHost.pump();
        audio.open();
        assertEquals(fetched, feedRequests());
        assertEquals(audio.tracks("_track_titles").size(), audio.list().getAdapter().getItemCount());
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        int fetched = feedRequests();
        refresh();
        assertEquals(fetched + 1, feedRequests());
        assertEquals(PlaylistStatus.SAVED, status());
        MenuItem item = shadowOf(audio.screen).getOptionsMenu().findItem(R.id.refresh);
        // A collapsed action view on the refresh item is the sign that the refresh has ended.
        assertFalse(item.isActionViewExpanded());
    }

    @Test
    public void serverDownKeepsTheTracksAndEndsTheRefresh() throws Exception {
        // The server lives in a static field, so the finally block restarts it for the later tests
        // in the same run.
        MediaServer.stop();
        try {
            refresh();
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
            assertEquals(audio.tracks("_track_titles").size(), audio.list().getAdapter().getItemCount());
            assertFalse(shadowOf(audio.screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        } finally {
            MediaServer.start();
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        MediaServer.hold("/feed.xml");
        shadowOf(audio.screen).clickMenuItem(R.id.refresh);
        // Only the click is delivered here. awaitRequest then blocks, for up to 30 seconds, until
        // the feed request is parked on the server's hold, so the cancel arrives while the expand
        // is still fetching.
        AppHost.deliver();
        MediaServer.awaitRequest();
        String manager = "com.mivorio.dev662530.app842556." + audio.name + "_PlaylistManager";
        audio.screen.startService(new Intent("com.mivorio.dev662530.app842556." + audio.name + ".PlaylistManager.action.CANCEL",
                null, audio.screen, Class.forName(manager)));
        AppHost.deliver();
        // The held response is released only after the cancel has been delivered, and the pump
        // then lets the expand finish into its cancelled state.
        MediaServer.release();
        AppHost.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(audio.tracks("_track_titles").size(), audio.list().getAdapter().getItemCount());
    }
}
