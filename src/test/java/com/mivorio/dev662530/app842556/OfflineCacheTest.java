/*
 * Runs every test once for each audio screen listed by AudioScreenRule.screens(). Before each test
 * it clears the cache folder and the saved cache map, opens the screen and picks the first remote
 * track and its URL. Saving, deleting and cancelling go through the track's context menu. Results
 * are read from the row's cache_status text, the cache service's foreground notification and the
 * shared AudioCacheMap.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev662530.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collection;

/** Saving a remote track for offline play on every audio screen, from the track's menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OfflineCacheTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AudioScreenRule.screens();
    }

    private final AudioScreenRule audio;
    private int remote;
    private String url;

    public OfflineCacheTest(String screen) {
        audio = new AudioScreenRule(screen);
    }

    /** A fresh install: no cached file and no cache map from an earlier test. */
    @Before
    public void open() throws Exception {
        AppHost.start();
        // A throwaway map is built only to find the cache folder. listFiles returns null when the
        // folder does not exist yet, hence the empty fallback.
        File[] cached = new File(new AudioCacheMap(null).getDirectory()).listFiles();
        for (File file : cached != null ? cached : new File[0]) {
            file.delete();
        }
        // Removing the saved map file stops a map written by an earlier test from being loaded on
        // open.
        RuntimeEnvironment.getApplication().deleteFile(AudioCacheMap.SHARED_FILE);
        audio.open();
        remote = audio.position("remote", 0);
        url = audio.tracks("_track_files").get(remote);
    }

    @After
    public void end() {
        AppHost.stop();
    }

    /**
     * Scrolling and idling binds the row's holder before it is read. A hidden status counts as "",
     * which is how the delete and cancel tests see that the mark is gone.
     */
    private String rowStatus() {
        audio.list().scrollToPosition(remote);
        audio.idleFor(0);
        TextView status = (TextView) audio.list().findViewHolderForAdapterPosition(remote).itemView.findViewById(R.id.cache_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private File cachedFile() {
        return new File(AudioCacheMap.shared().getPath(url));
    }

    /**
     * Returns as soon as the row stops showing downloading, whether the result is saved or failed,
     * so the failure test can reuse it.
     */
    private void save() throws InterruptedException {
        audio.chooseFromTrackMenu(remote, R.string.save_for_offline);
        audio.waitFor(() -> !rowStatus().equals(audio.screen.getString(R.string.cache_status_downloading)));
    }

    /** No file of the track is in the cache folder, whole or partial. */
    private void assertNoFile() {
        File[] files = new File(AudioCacheMap.shared().getDirectory()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            assertFalse(file.getName(), file.getName().contains("remote.mp3"));
        }
    }

    @Test
    public void saveForOfflineDownloadsWithProgressAndMarksTheRow() throws Exception {
        MediaServer.hold("/audio/remote.mp3");
        // The request is held on the server, so the downloading row text and the progress
        // notification can be checked while the download is still running.
        audio.chooseFromTrackMenu(remote, R.string.save_for_offline);
        MediaServer.awaitRequest();
        audio.idleFor(0);
        assertEquals(audio.screen.getString(R.string.cache_status_downloading), rowStatus());
        Notification progress = shadowOf(AppHost.service(AudioCacheService.class)).getLastForegroundNotification();
        assertEquals(audio.screen.getString(R.string.status_downloading), shadowOf(progress).getContentTitle());
        MediaServer.release();
        audio.waitFor(() -> rowStatus().equals(audio.screen.getString(R.string.cache_status_saved)));
        assertTrue(cachedFile().length() > 1000);
    }

    @Test
    public void playingASavedTrackPlaysTheCachedFile() throws Exception {
        save();
        audio.tapTrack(remote);
        assertTrue(audio.service.isPlaying());
        assertFalse(audio.service.isStreaming());
    }

    @Test
    public void cacheIsSavedAndLoadedOnTheNextStart() throws Exception {
        save();
        // The screen is destroyed and opened again, and the saved mark must come back from the
        // stored map.
        audio.controller.pause().stop().destroy();
        AppHost.pump();
        audio.open();
        audio.waitFor(() -> rowStatus().equals(audio.screen.getString(R.string.cache_status_saved)));
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() throws Exception {
        save();
        File file = cachedFile();
        audio.chooseFromTrackMenu(remote, R.string.delete_offline_copy);
        audio.waitFor(() -> rowStatus().isEmpty());
        assertFalse(file.exists());
        // Choosing save again must find the menu item, or chooseFromTrackMenu fails, so after
        // deletion the track offers saving once more.
        audio.chooseFromTrackMenu(remote, R.string.save_for_offline);
    }

    @Test
    public void failedDownloadIsReportedAndLeavesNoFile() throws Exception {
        MediaServer.stop();
        try {
            save();
            assertEquals(audio.screen.getString(R.string.cache_status_failed), rowStatus());
            assertNoFile();
        } finally {
            // The server is restarted even when an assertion fails, so later tests can still reach
            // it.
            MediaServer.start();
        }
    }

    @Test
    public void saveWithoutStorageLeavesNoDownloadNotification() throws Exception {
        // With shared storage removed, the save request must end without a foreground download
        // notification and leave no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        audio.chooseFromTrackMenu(remote, R.string.save_for_offline);
        assertTrue(shadowOf(AppHost.service(AudioCacheService.class)).isForegroundStopped());
        assertNoFile();
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        MediaServer.hold("/audio/remote.mp3");
        audio.chooseFromTrackMenu(remote, R.string.save_for_offline);
        MediaServer.awaitRequest();
        audio.chooseFromTrackMenu(remote, R.string.cancel_download);
        AppHost.deliver();
        // The held response is released only after the cancel has been delivered, so the download
        // is still running when it is cancelled. It must end CANCELLED, with no partial file and
        // no row mark.
        MediaServer.release();
        AppHost.pump();
        audio.waitFor(() -> AudioCacheMap.shared().getStatus(url) == CacheItem.CacheState.CANCELLED);
        assertNoFile();
        assertEquals("", rowStatus());
    }
}
