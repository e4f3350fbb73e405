/*
 * Runs the same playback tests once for each audio screen that AudioScreenRule lists. Before each
 * test the rule opens the screen and the test reads the track titles in list order. Each test then
 * taps rows, clicks controls or picks menu items, and checks both the service's state and what the
 * screen shows. AppHost.stop runs after every test, so no worker or broadcast carries into the
 * next one.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/** The playing jobs of every audio screen, each opened from the start screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * The name pattern puts each screen's name into the test names. Each row from screens()
     * supplies the constructor's one String.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AudioScreenRule.screens();
    }

    private final AudioScreenRule audio;
    private List<String> titles;

    public AudioPlaybackTest(String screen) {
        audio = new AudioScreenRule(screen);
    }

    @Before
    public void open() throws Exception {
        audio.open();
        // Indexes into titles are used as adapter positions throughout.
        titles = audio.tracks("_track_titles");
    }

    @After
    public void end() {
        AppHost.stop();
    }

    @Test
    public void listShowsEveryTrackTitle() {
        assertEquals(titles.size(), audio.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.size(); i++) {
            // RecyclerView returns no view holder for a row that isn't laid out. Each row is
            // scrolled to and idled before it is looked up.
            audio.list().scrollToPosition(i);
            audio.idleFor(0);
            View row = audio.list().findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles.get(i), ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysIt() {
        audio.tapTrack(1);
        assertTrue(audio.service.isPlaying());
        assertEquals(titles.get(1), audio.text(R.id.track_title));
        assertEquals(View.VISIBLE, audio.screen.findViewById(R.id.pause).getVisibility());
        // After idling, the seek bar must have moved at least 2000 ms. The current-time label must
        // match the exact progress, so 2500 would read 0:02.
        audio.idleFor(3);
        int progress = ((SeekBar) audio.screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000);
        assertEquals(TimeFormatter.format(progress), audio.text(R.id.time_current));
        // format gives "2:00" for any total from 120000 to 120999 ms.
        assertEquals("2:00", audio.text(R.id.time_total));
    }

    @Test
    public void pausePlayStopNextPreviousAndSeek() {
        audio.tapTrack(0);
        audio.click(R.id.pause);
        assertTrue(audio.service.isPaused());
        assertEquals(View.VISIBLE, audio.screen.findViewById(R.id.play).getVisibility());
        audio.click(R.id.play);
        assertTrue(audio.service.isPlaying());

        // Next and then previous must bring playback back to track 0.
        audio.click(R.id.next);
        assertEquals(titles.get(1), audio.service.getCurrentItem().title);
        audio.click(R.id.prev);
        assertEquals(titles.get(0), audio.service.getCurrentItem().title);
        // Paused, a tap on another row plays that row's track from its start.
        audio.click(R.id.pause);
        audio.tapTrack(3);
        assertEquals(titles.get(3), audio.service.getCurrentItem().title);
        assertTrue(audio.service.isPlaying());
        assertEquals(titles.get(3), audio.text(R.id.track_title));
        // A position under 1000 ms shows that the track started from its beginning rather than
        // resuming.
        assertTrue(audio.service.getPosition() < 1000);

        SeekBar seekBar = (SeekBar) audio.screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true. The label changes at once,
        // since 65 seconds is 1 minute 5 seconds, and the idle that follows lets the seek reach
        // the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        assertEquals("1:05", audio.text(R.id.time_current));
        audio.idleFor(0);
        assertTrue(audio.service.getPosition() >= 65000);

        // The stop item is picked through the menu, then pump delivers its work before the
        // service's state and the reset label are checked.
        shadowOf(audio.screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertTrue(audio.service.isStopped());
        assertEquals("0:00", audio.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModesAndIndicators() {
        audio.tapTrack(0);
        audio.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.service.getShuffleMode());
        assertEquals(audio.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        audio.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.service.getShuffleMode());

        // The arrays run in parallel: the first three clicks step OFF to ONE_TRACK to ALL_TRACKS
        // and back to OFF, each with its own toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            audio.click(R.id.indicator_repeat);
            assertEquals(modes[i], audio.service.getRepeatMode());
            assertEquals(audio.screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        // Repeat all: past the last track playback goes on with the first.
        audio.click(R.id.indicator_repeat);
        // The loop left the mode at OFF, so this second click lands on ALL_TRACKS.
        audio.click(R.id.indicator_repeat);
        audio.tapTrack(titles.size() - 1);
        audio.click(R.id.next);
        assertEquals(titles.get(0), audio.service.getCurrentItem().title);
    }

    @Test
    public void gotoCurrentTrackScrollsToIt() {
        // With nothing played yet, the menu item only shows the no_current_track toast.
        shadowOf(audio.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(audio.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = titles.size() - 1;
        audio.tapTrack(last);
        // The list is moved back to the top and the toasts are cleared. The jump must then bring
        // the last row into view, and a null latest toast shows that none was shown.
        audio.list().scrollToPosition(0);
        audio.idleFor(0);
        ShadowToast.reset();
        shadowOf(audio.screen).clickMenuItem(R.id.goto_current_track);
        audio.idleFor(0);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(((LinearLayoutManager) audio.list().getLayoutManager()).findLastVisibleItemPosition() >= last);
    }

    @Test
    public void shareSendsTitleAndLink() {
        // The row comes from the rule's lookup for "remote". Both its title and its file address
        // from _track_files must appear in the shared text.
        int remote = audio.position("remote");
        audio.tapTrack(remote);
        audio.screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(audio.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(titles.get(remote)));
        assertTrue(text, text.contains(audio.tracks("_track_files").get(remote)));
    }

    @Test
    public void trackThatCannotPlayReportsAndScreenStaysUsable() {
        int remote = audio.position("remote");
        // The shadow player throws IOException when given this data source, so the tap cannot
        // start playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio.tracks("_track_files").get(remote)), new IOException("unreachable"));
        audio.tapTrack(remote);
        assertTrue(audio.service.isStopped());
        assertEquals(audio.screen.getString(R.string.error_unable_to_play, titles.get(remote)), audio.text(R.id.track_title));
        // Playing another row must still work and must replace the error text.
        audio.tapTrack(0);
        assertTrue(audio.service.isPlaying());
        assertNotEquals(audio.screen.getString(R.string.error_unable_to_play, titles.get(remote)), audio.text(R.id.track_title));
    }

    @Test
    public void stateSurvivesRotation() {
        audio.tapTrack(1);
        audio.click(R.id.indicator_repeat);
        // recreate builds a new activity, so screen is read again. pump lets the new screen get
        // the service's state before the playing track, the pause button and the repeat mode are
        // checked.
        audio.controller.recreate();
        audio.screen = audio.controller.get();
        AppHost.pump();
        assertTrue(audio.service.isPlaying());
        assertEquals(titles.get(1), audio.text(R.id.track_title));
        assertEquals(View.VISIBLE, audio.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.service.getRepeatMode());
        assertFalse(audio.screen.isFinishing());
    }
}
