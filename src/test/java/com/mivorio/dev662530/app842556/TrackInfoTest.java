/*
 * For each audio screen, opens the track info dialog from a track's menu and reads its text views;
 * text() turns any view that isn't VISIBLE into "". The tests cover the tags of a bundled and a
 * remote track, and the status lines a stream shows from /7.html. They also cover a track without
 * tags, and a failed status fetch that the screen does not repeat when the dialog is opened again.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev662530.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/** The track info dialog of every audio screen, opened from a track's menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AudioScreenRule.screens();
    }

    private final AudioScreenRule audio;

    public TrackInfoTest(String screen) {
        audio = new AudioScreenRule(screen);
    }

    @Before
    public void open() throws Exception {
        audio.open();
    }

    @After
    public void end() {
        AppHost.stop();
    }

    /** The info dialog shown after choosing Track info on the track. */
    private Dialog info(int position) throws InterruptedException {
        // Resetting first keeps a dialog from an earlier call from counting. waitFor then waits
        // until a new dialog is showing and its title view exists.
        ShadowDialog.reset();
        audio.chooseFromTrackMenu(position, R.string.audio_context_menu_track_info);
        audio.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden or gone view counts as empty, so absent fields compare equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        int position = audio.position("asset", 0);
        Dialog dialog = info(position);
        assertEquals(audio.tracks("_track_titles").get(position), text(dialog, R.id.title_text));
        assertEquals("Mivorio Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        Dialog dialog = info(audio.position("remote", 0));
        assertEquals("Remote Artist", text(dialog, R.id.artist_text));
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertEquals("2023", text(dialog, R.id.year_text));
    }

    @Test
    public void streamShowsItsStatusLines() throws Exception {
        int position = audio.position("stream", 0);
        Dialog dialog = info(position);
        // The lines follow from the ON_AIR fields in order: 12 current listeners and 8 unique give
        // "Listeners: 12 (8 unique)", status 1 gives "On the air", 30 is the peak, 100 the maximum
        // and 128 the bitrate.
        assertTrue(text(dialog, R.id.title_text).endsWith("Tone Radio - Evening Show"));
        String status = text(dialog, R.id.shoutcast_text);
        for (String line : new String[] {"On the air", "Listeners: 12 (8 unique)", "Peak listeners: 30", "Maximum listeners: 100", "Bitrate: 128 kbps"}) {
            assertTrue(status, status.contains(line));
        }
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        int position = audio.position("asset", 1);
        Dialog dialog = info(position);
        assertEquals(audio.tracks("_track_titles").get(position), text(dialog, R.id.title_text));
        assertEquals(audio.tracks("_track_descriptions").get(position), text(dialog, R.id.description_text));
        // The artist heading being GONE shows that the whole tag row is hidden, and not merely
        // left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("", text(dialog, R.id.album_text) + text(dialog, R.id.year_text) + text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failingFetchSaysSoAndTheStreamIsNotAskedAgain() throws Exception {
        int position = audio.position("stream", 0);
        // This page has none of the comma-separated fields. Because statusPage is static, the
        // finally block restores ON_AIR for later tests.
        MediaServer.setStatusPage("<html><body>Server busy</body></html>");
        try {
            // A baseline is taken because the request tally keeps its counts across tests.
            int asked = MediaServer.requests("/7.html");
            audio.chooseFromTrackMenu(position, R.string.audio_context_menu_track_info);
            audio.waitFor(() -> audio.screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(asked + 1, MediaServer.requests("/7.html"));

            Dialog dialog = info(position);
            // Opening the dialog again must not ask /7.html again, and it then shows the plain
            // title with no status text.
            assertEquals(asked + 1, MediaServer.requests("/7.html"));
            assertEquals(audio.tracks("_track_titles").get(position), text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.shoutcast_text));
        } finally {
            MediaServer.setStatusPage(MediaServer.ON_AIR);
        }
    }
}
