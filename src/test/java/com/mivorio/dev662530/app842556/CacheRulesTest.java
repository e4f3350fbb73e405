/*
 * Runs FileDownloader as a started service against the stub media server and checks the reply it
 * broadcasts, then exercises AudioCacheMap directly without any service. Each test first starts
 * the media server and the app host, and registers one local receiver that collects every
 * downloaded or error reply. The download helper sends one request and returns the newest reply
 * collected. The first three tests use that helper, and the last two build maps in memory and
 * compare their items.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev662530.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of FileDownloader (overwrite, folder or file target, refused types) and of the cache map. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Filled by the receiver registered in start() and cleared by every download() call, so its
     * last element is always the reply to the latest request.
     */
    private final List<Intent> replies = new ArrayList<>();
    private Application app;
    private File folder;

    @Before
    public void start() throws Exception {
        MediaServer.start();
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // An intent filter matches only if it lists every category the broadcast carries, so
        // adding DEFAULT also lets replies that carry that category reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void end() {
        AppHost.stop();
    }

    /**
     * An empty refusedTypes list refuses no MIME type. With overwrite false, an existing target
     * file is kept.
     */
    private Intent download(String path, File target, boolean overwrite, String... refusedTypes) {
        replies.clear();
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, MediaServer.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList(refusedTypes)));
        app.startService(intent);
        AppHost.pump();
        // If no reply arrived, get(-1) throws, and that fails the test instead of returning a
        // stale reply.
        return replies.get(replies.size() - 1);
    }

    @Test
    public void folderTargetTakesTheNameFromTheAddress() {
        // The target here is a folder, so the reply names the file after the last path segment of
        // the address, for example folder/episode1.mp3. A length over 1000 bytes shows real
        // content was written.
        Intent reply = download("/audio/episode1.mp3", folder, true);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, reply.getAction());
        assertEquals(new File(folder, "episode1.mp3").getPath(), reply.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(new File(folder, "episode1.mp3").length() > 1000);
    }

    @Test
    public void existingFileIsKeptWithoutFetchUnlessOverwriting() throws Exception {
        File target = new File(folder, "kept.mp3");
        // Three known bytes make any overwrite visible: the length stays 3 only if the file was
        // left alone.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(new byte[] {1, 2, 3});
        }
        int fetched = MediaServer.requests("/audio/episode2.mp3");
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, download("/audio/episode2.mp3", target, false).getAction());
        assertEquals(3, target.length());
        // An unchanged request count on the server proves the kept file was reported as downloaded
        // without any fetch.
        assertEquals(fetched, MediaServer.requests("/audio/episode2.mp3"));
        download("/audio/episode2.mp3", target, true);
        assertTrue(target.length() > 1000);
    }

    @Test
    public void refusedTypeOrMissingFileIsAnErrorAndLeavesNoFile() {
        File page = new File(folder, "page.mp3");
        // The page is refused by its served type even though the target name ends in .mp3.
        assertEquals(FileDownloader.BROADCAST_ERROR, download("/7.html", page, true, "text/html").getAction());
        File missing = new File(folder, "missing.mp3");
        assertEquals(FileDownloader.BROADCAST_ERROR, download("/audio/missing.mp3", missing, true).getAction());
        // An empty folder shows that neither failure left a whole or partial file behind.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void mapStatesAndPaths() {
        // With a null constructor argument, state changes still reach statusListener. An unknown
        // URL maps to the shared empty item and the NONE state.
        AudioCacheMap map = new AudioCacheMap(null);
        final List<CacheItem.CacheState> heard = new ArrayList<>();
        map.statusListener = (url, state) -> heard.add(state);
        assertSame(CacheItem.empty(), map.getItem("http://a/x.mp3"));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("http://a/x.mp3"));
        map.setStatus("http://a/x.mp3", CacheItem.CacheState.QUEUED);
        String path = map.generatePath("http://a/x.mp3");
        map.setPath("http://a/x.mp3", path);
        assertTrue(map.isTracked("http://a/x.mp3"));
        assertFalse(map.isAvailable("http://a/x.mp3"));
        assertEquals(path, map.getPath("http://a/x.mp3"));
        // getPath also accepts the item's bare fileName and resolves it to the same full path.
        assertEquals(new File(path).getPath(), map.getPath(map.getItem("http://a/x.mp3").fileName));
        // Only setStatus is heard; setPath adds no event, so the list holds just QUEUED.
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED), heard);
        assertTrue(path.endsWith("x.mp3"));
        // Generated paths keep the file name from the URL but differ by host, so x.mp3 from two
        // hosts does not collide.
        assertFalse(path.equals(map.generatePath("http://b/x.mp3")));
    }

    @Test
    public void mergeKeepsTheAvailableCopyAndRemovesADuplicate() throws Exception {
        final List<String> removed = new ArrayList<>();
        // The constructor's callback is told about each file removed during merge, as "path
        // success".
        AudioCacheMap mine = new AudioCacheMap((url, path, success) -> removed.add(path + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        mine.setPath("http://a/1.mp3", mine.getDirectory() + "/old1.mp3");
        theirs.setPath("http://a/1.mp3", mine.getDirectory() + "/new1.mp3");
        theirs.setAvailable("http://a/1.mp3", true);
        theirs.setPath("http://a/2.mp3", mine.getDirectory() + "/two.mp3");
        mine.setPath("http://a/3.mp3", mine.getDirectory() + "/mine3.mp3");
        mine.setAvailable("http://a/3.mp3", true);
        theirs.setPath("http://a/3.mp3", mine.getDirectory() + "/theirs3.mp3");
        theirs.setAvailable("http://a/3.mp3", true);
        // The folder and an empty theirs3.mp3 are created so that its deletion by merge can be
        // observed.
        new File(mine.getDirectory()).mkdirs();
        new FileOutputStream(mine.getDirectory() + "/theirs3.mp3").close();

        // There are three cases. For 1, only theirs is available, so its new1.mp3 wins. URL 2
        // exists only in theirs and is added. For 3, both copies are available, so mine3.mp3 is
        // kept, theirs3.mp3 is deleted, and that deletion is reported once, with true.
        mine.merge(theirs);
        assertEquals("new1.mp3", mine.getItem("http://a/1.mp3").fileName);
        assertTrue(mine.isTracked("http://a/2.mp3"));
        assertEquals("mine3.mp3", mine.getItem("http://a/3.mp3").fileName);
        assertFalse(new File(mine.getDirectory(), "theirs3.mp3").exists());
        assertEquals(Arrays.asList(mine.getDirectory() + "/theirs3.mp3 true"), removed);
    }
}
