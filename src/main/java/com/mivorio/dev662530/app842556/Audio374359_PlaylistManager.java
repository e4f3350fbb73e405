package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio374359_PlaylistManager extends IntentService {

    /**
     * Defines the prefix used for all action and broadcast declarations used by this class.
     */
    public static String getPrefix() {
        // Every ACTION_ string is built from this prefix, so changing it changes the action names
        // that senders and local broadcast receivers must match. The EXTRA_ keys do not use it.
        return "com.mivorio.dev662530.app842556.Audio374359.PlaylistManager.";
    }

    /**
     * The given playlist has been successfully loaded.
     */
    public static String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The given playlist has been expanded and is ready to play.
     */
    public static String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The given playlist has been successfully saved. The file name is in extra.FILENAME.
     */
    public static String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The given playlist has not been loaded, because it was missing, stale or could not be read.
     */
    public static String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An error has occurred, or an operation was cancelled.
     */
    public static String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * The name of the playlist file.
     */
    public static String EXTRA_FILENAME = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME";

    /**
     * Default maximum age of a stored playlist.
     */
    private static long DEFAULT_TIMEOUT = 24 * 60 * 60 * 1000L; // one day, in milliseconds

    /**
     * The ID of the playlist.
     */
    public static String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name of the current status of the playlist manager.
     */
    public static String EXTRA_STATUS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS";

    /**
     * The array resource ID of the files of the playlist.
     */
    public static String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The array resource ID of the titles of the files of the playlist.
     */
    public static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The array resource ID of the descriptions of the files of the playlist.
     */
    public static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The array resource ID of the track types of the files of the playlist.
     */
    public static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether the expanded playlist is saved to the file named in extra.FILENAME.
     * If the filename is empty, the playlist will not be saved.
     */
    public static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The maximum age in milliseconds of a stored playlist that is accepted when loading.
     * A value of 0 or less accepts a playlist of any age.
     */
    public static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // status message
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // method to read latest status
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the status that setStatus persisted, so other components can read it without a
        // reference to the service. It returns UNKNOWN if no status has ever been written. The
        // preferences name and key must match the ones setStatus uses.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusStr = null;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev662530.app842556.Audio374359.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                statusStr = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                // The stored text is a PlaylistStatus constant name written by setStatus, so
                // renaming a constant affects values already stored.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    // convenience method to see if we're expanding a playlist
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    // convenience method to see if we're loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // The stored value is the last step written, so a finished or failed run reads as neither
        // loading nor expanding.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    // convenience method to see if we're saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Defines the loader used to read or write the playlist file
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Defines the object used to expand the requested playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    // Defines the latest expanded playlist
    private static Playlist currentPlaylist;

    // defines if the current playlist should be abandoned
    private volatile boolean cancelled;

    /**
     * local broadcaster
     */
    private LocalBroadcastManager broadcaster;

    public Audio374359_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent. Intents are handled
        // there one at a time, in the order received.
        super("Audio374359_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist stored in the given file.
     *
     * @param context  The context to use to load playlist
     * @param filename The name of the file containing the playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Creates the LOAD intent. Because the maximum age is 0, the stale check is skipped; that
        // check applies only when the extra is set to a positive value.
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audio374359_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 accepts the stored playlist whatever its age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // action intent to load the current playlist
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    // action intent to save the current playlist
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // action intent to cancel the running work
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // action intent to expand the currently loaded playlist
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Loads the playlist stored in the given file. Returns null if the stored playlist
     * is older than the given maximum age.
     *
     * @param filename      The name of the file to load.
     * @param maxAgeInMilli The maximum age in milliseconds of the stored playlist; 0 or less accepts any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilli) {
        // A new loader is made for each load and kept in the field so onDestroy and ACTION_CANCEL
        // can mark it cancelled while it reads.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so time spent reading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the loader was cancelled or reports an error without throwing, the status is
                // set to ERROR_LOADING and null is returned.
                if (!playlistStore.isCancelled() &&
                        !playlistStore.isFailed()) {
                    // Example: with a timestamp one hour old, age is 3,600,000, which is within
                    // the one-day 86,400,000 limit, so the playlist is accepted. A timestamp in
                    // the future gives a negative age and counts as stale unless the maximum is 0
                    // or less.
                    long age = now - playlistStore.timestamp;
                    if ((maxAgeInMilli <= 0) || ((age >= 0) && (age <= maxAgeInMilli))) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // pass the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
                e.printStackTrace();
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name fails before any write and sends ACTION_ERROR with status
        // ERROR_SAVING.
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // wrap the playlist in a loader to write it
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                // write the playlist to the file
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast carries the file name so receivers can tell which save
                // finished.
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // return the file name
                i.putExtra(EXTRA_FILENAME, filename);

                // send the broadcast
                broadcaster.sendBroadcast(i);
                // Returning here skips the error status and broadcast below, which run only when
                // writing throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it for readStatus. commit blocks until the value
     * is written, which is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newstatus) {
        // save the status
        status = newstatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app842556.Audio374359.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String statusStr = status.name();
                editor.putString("STATUS", statusStr);
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus first. The file
     * name and playlist ID extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // send the broadcast
        broadcaster.sendBroadcast(i);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The current playlist is static, so it outlives a single service run. EXPAND and SAVE act on
     * it, which means a LOAD must complete first.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        if (currentPlaylist != newPlaylist) {
            currentPlaylist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the playlist loader unless it is saving
        if (status != PlaylistStatus.SAVING) {
            // Setting the loader state to CANCELLED lets a read in progress stop. A save in
            // progress is left running.
            if ((playlistStore != null) &&
                    (playlistStore.isPending() ||
                            playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // if the expander is still working, quit it
        if ((expander != null) &&
                (expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent has no maximum-age extra, a stored playlist is accepted for up to
                // one day. Intents from createLoadIntent always set 0.
                final long timeoutInMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_TIMEOUT);
                if ((filename == null) ||
                        ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                Playlist playlist = loadPlaylist(filename, timeoutInMilli);
                // Cancellation is checked after loading and takes precedence over a loaded result.
                // loadPlaylist has already passed a fresh playlist to AudioService by this point.
                if ((cancelled) ||
                        ((playlistStore != null) && (playlistStore.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra gives the reason the playlist was not loaded: NOT_FOUND, STALE
                // or ERROR_LOADING.
                if (playlist == null) {
                    // the playlist was not loaded, so do something about it
                    // maybe it was missing, stale or unreadable
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // return the status and the file name
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    // send the broadcast
                    broadcaster.sendBroadcast(i);
                } else {
                    if (playlist != null) {
                        // send a broadcast to alert that a playlist has been loaded
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // always make the new playlists the current playlist
                        setCurrentPlaylist(playlist);

                        // always broadcast the playlist file name and id
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // send the broadcast
                        broadcaster.sendBroadcast(i);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist from an earlier LOAD. If there is none,
                // ERROR_EXPANDING is broadcast with no file name or ID.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // get the data from the playlist
                    final String playlistId = playlist.id;
                    Playlist newPlaylist = null;

                    // get the relevant extras to expand the playlist
                    final int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty file name. A null file name passes
                    // this test but is rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // create the expander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileIds);
                                String[] titles = resources.getStringArray(titleIds);
                                String[] descriptions = resources.getStringArray(descriptionIds);
                                String[] types = resources.getStringArray(trackTypeIds);
                                // Tracks in the expanded playlist inherit these defaults from the
                                // loaded playlist.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled run reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                    }

                    if (newPlaylist != null) {
                        // send a broadcast to alert that a playlist has been expanded
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // always make the new playlists the current playlist
                        setCurrentPlaylist(newPlaylist);

                        // always return the new playlist ID
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        // send the broadcast
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving runs after the expanded broadcast, and its SAVING, SAVED or
                    // ERROR_SAVING status replaces EXPANDED in the stored status.
                    if (saveAfterExpanding) {
                        // save the expanded playlist
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved, whichever way it was last set.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
        // waiting behind the work being handled. The flag is volatile because the worker thread
        // reads it.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            // cancel the loader if it's busy
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            // if the expander is still working, quit it
            if (expander != null) {
                expander.cancel();
            }
            // hit the kill switch here
            stopSelf();
        }
        // CANCEL is still queued by the superclass, but onHandleIntent has no branch for it, so
        // nothing further happens there.
        return super.onStartCommand(intent, flags, startId);
    }
}
