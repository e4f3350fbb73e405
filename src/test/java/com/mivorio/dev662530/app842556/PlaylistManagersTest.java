/*
 * Runs one scenario against each of five playlist manager service classes, which it loads by
 * reflection from a name stem. Setup starts the media server and the app host, then registers a
 * local broadcast receiver for the manager's reply actions, which appends every reply to the
 * replies list. Each step sends an intent through startService and pumps the host, then reads the
 * replies. The manager's static playlist is read and replaced through its private get and set
 * methods. The steps build on each other in a fixed order: expand and save a seed playlist, reload
 * it while fresh, find it stale, miss a file, and fail on a corrupt file.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every playlist manager, sent its intents: expand and save, load fresh or stale, missing file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every extra key starts with this. It always names the shared PlaylistManager, while prefix()
     * puts the screen's stem into the action and broadcast names.
     */
    private static final String EXTRA = "com.mivorio.dev662530.app842556.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is a class-name stem. start() appends "_PlaylistManager" to it to load the
        // class, and prefix() builds the manager's action namespace from it.
        return Arrays.asList(new Object[][] {{"Audio374354"}, {"Audio374357"}, {"Audio374359"}, {"Audio374362"}, {"Audio374364"}});
    }

    private final String name;
    private Class<?> manager;
    /**
     * The receiver registered in start() fills this list in broadcast order. send() clears it
     * first, so each call sees only its own replies.
     */
    private final List<Intent> replies = new ArrayList<>();
    private Application app;

    public PlaylistManagersTest(String name) {
        this.name = name;
    }

    @Before
    public void start() throws Exception {
        MediaServer.start();
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName("com.mivorio.dev662530.app842556." + name + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + action);
        }
        // A filter rejects any intent that carries a category the filter lacks, so adding the
        // default category lets replies that carry CATEGORY_DEFAULT still match.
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

    private String prefix() {
        return "com.mivorio.dev662530.app842556." + name + ".PlaylistManager.";
    }

    /**
     * The resource extras always point at the Audio374354 arrays, whichever manager is under test,
     * so every manager expands the same tracks. The method returns the first reply, or null if
     * there was none; later replies are read from the list directly.
     */
    private Intent send(String action, String file, long maxAge) {
        replies.clear();
        Intent intent = new Intent(prefix() + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio374354_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio374354_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio374354_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio374354_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
        // Replies are read only after the pump, so the list holds the broadcasts that the pump let
        // the service send.
        AppHost.pump();
        return replies.isEmpty() ? null : replies.get(0);
    }

    /**
     * Returns the first declared method whose name starts with prefix and ends with "Playlist";
     * for example, "set" finds a set...Playlist method. If no method matches, it throws an
     * AssertionError that names the prefix.
     */
    private Method staticMethod(String prefix) {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith(prefix) && method.getName().endsWith("Playlist")) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(prefix);
    }

    @Test
    public void expandsSavesAndLoadsFreshButNotStaleOrMissing() throws Exception {
        // The receiver is null because the method is static. Before expansion, the seed playlist
        // has the id "seed" and no tracks.
        staticMethod("set").invoke(null, new Playlist.PlaylistExpander("seed", "Seed").build());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", send("EXPAND", "test.json", 0).getAction());
        // SAVE_AFTER_EXPANDING is true, so a SAVED reply must follow the EXPANDED reply as the
        // second broadcast.
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", replies.get(1).getAction());
        Playlist expanded = (Playlist) staticMethod("get").invoke(null);
        // The feed entry stands for its two episodes.
        assertEquals(app.getResources().getStringArray(R.array.Audio374354_track_files).length + 1, expanded.size());
        assertEquals("seed", expanded.id);

        // Clearing the playlist forces LOAD to read test.json. The cast makes varargs pass a
        // one-element array that holds null, instead of a null argument array.
        staticMethod("set").invoke(null, (Playlist) null);
        // A max age of 86400000 ms, which is one day, keeps the file saved a moment ago fresh.
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", send("LOAD", "test.json", 86400000L).getAction());
        Playlist loaded = (Playlist) staticMethod("get").invoke(null);
        assertTrue(loaded.matches(expanded));
        // "First episode" is the title of the feed's first item, so that episode lands at index 3
        // of the loaded list.
        assertEquals("First episode", loaded.getItem(3).title);

        // Sleeping 5 ms guarantees that the file is older than the 1 ms max age used on the next
        // LOAD.
        Thread.sleep(5);
        Intent stale = send("LOAD", "test.json", 1);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        Intent missing = send("LOAD", "missing.json", 0);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An unreadable file ends the load as an error rather than leaving it LOADING.
        try (FileOutputStream out = app.openFileOutput("test.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // The status expected here is ERROR_LOADING, not STALE, so this test expects a max age of
        // 0 not to mark the file stale.
        Intent unreadable = send("LOAD", "test.json", 0);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
    }
}
