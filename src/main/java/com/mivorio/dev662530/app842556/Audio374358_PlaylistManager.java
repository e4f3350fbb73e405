package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves a {@link com.mivorio.dev662530.app842556.Playlist}
 * in the background and reports the results by local broadcasts.
 */
public class Audio374358_PlaylistManager extends IntentService {
    /**
     * Action prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.";

    /**
     * Prefix of the extras.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app842556.PlaylistManager.";

    /**
     * Load a playlist.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Create and load a new, expanded playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Save the current playlist.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel the current process.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The file name from which to load the playlist or the file name to
     * which to save the playlist.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * A boolean indicating whether the current (expanded) playlist should be
     * saved after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The maximum age of a playlist in milliseconds.
     *
     * @see android.text.format.DateUtils
     */
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * A resource ID which references the array of file URIs in the playlist
     * to expand.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * A resource ID which references the array of titles for the file URIs
     * in the playlist to expand.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";


    /**
     * A resource ID which references the array of descriptions for the file URIs in the playlist
     * to expand.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * A resource ID which references the array of track types in the playlist
     * to expand.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    /**
     * The ID of the playlist, sent with the loaded and expanded broadcasts and with error
     * broadcasts when one is known.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * An extra containing the current status.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The action to use when the playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The action to use when the playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The action to use when the playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The action to use when the playlist could not be loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action to use when an operation failed or was cancelled.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * Name of the shared preferences.
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev662530.app842556.Audio374358.PlaylistManager";

    /**
     * The status.
     */
    private static final String STATUS = "STATUS";


    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Controls the current PlaylistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Controls the current PlaylistExpander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Local Broadcast Manager for broadcasting the results.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancel flag
     */
    private volatile boolean cancelled;

    /**
     * Creates the intent to load a playlist given by fileName.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        // The explicit component makes sure only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio374358_PlaylistManager.class);
        // Tell PlaylistManager the name of the file from which to load the playlist
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Tell PlaylistManager to not use a maximum age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        // A maximum age of 0 turns the age check in loadPlaylist off. Without this extra,
        // onHandleIntent would use one day.
        return intent;
    }

    /**
     * Creator.
     */
    public Audio374358_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio374358_PlaylistManager.class.getSimpleName());
    }

    /**
     * Called when this service is to load a playlist from file.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Kept in a field so onStartCommand and onDestroy can cancel the read from the main
        // thread.
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            boolean notFound = false;
            boolean errLoading = false;
            try {
                // Taken before reading, so the time spent reading does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // If the task was cancelled or failed...
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // only need to exit.
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, with maxAge one day (86,400,000 ms), a playlist written 90,000,000
                // ms ago is stale. A negative age means the timestamp lies in the future, and that
                // also counts as stale.
                long age = now - playlistStore.timestamp;
                // If the playlist is older than the maximum age...
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    // No load error status is set, so the not-loaded broadcast carries STALE.
                    return null;
                }
                playlist = playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Send the current playlist to the AudioService instance...
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This must be caught before IOException because it is a subclass of it. A missing
                // file then reports NOT_FOUND, not ERROR_LOADING.
                notFound = true;
            } catch (IOException e) {
                e.printStackTrace();
                errLoading = true;
            }

            if (notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } else if (errLoading) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of this manager.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the stored status, so other components can query it without a service instance.
        // The result is UNKNOWN if no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of the actions and broadcasts of this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Static, so the playlist outlives each IntentService instance within the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /*
     * Save the playlist.
     */
    private void savePlaylist(Playlist list, String fileName) {
        // A null list, or a null or empty file name, falls through to ERROR_SAVING and an error
        // broadcast.
        if (list != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(list);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Let the receiver know that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments and after an IOException from writeFile.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the status of this manager.
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field serves this instance. The preference serves readStatus in other
        // components.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so the stored status is up to date before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }


    /**
     * Sends an error broadcast with the given parameters.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Carries the current status, so callers must call setStatus before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the status of the manager is {@link com.mivorio.dev662530.app842556.PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status of the manager is {@link com.mivorio.dev662530.app842556.PlaylistStatus#LOADING} or is {@link com.mivorio.dev662530.app842556.PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status of the manager is {@link com.mivorio.dev662530.app842556.PlaylistStatus#SAVING} or is {@link com.mivorio.dev662530.app842556.PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Initialisation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any pending or running work before the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // If a PlaylistStore object exists...
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            // A save in progress is not cancelled, so a file being written is not interrupted.
            // This runs on the main thread while the worker may still be using the loader.
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                // Cancel the file access task.
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // If a PlaylistExpander object exists
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called in the service thread, to process an intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age defaults to one day. createLoadIntent passes 0,
                // which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // If this service has not been instructed to stop...
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent ii = new Intent();
                                ii.setAction(BROADCAST_PLAYLIST_LOADED);
                                ii.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the loaded playlist current.
                                currentPlaylist = playlist;
                                ii.putExtra(EXTRA_FILENAME, fileName);
                                ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(ii);
                            }
                        } else {
                            Intent ii = new Intent();
                            ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            ii.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            ii.putExtra(EXTRA_STATUS, status.name());
                            ii.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(ii);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as a load error without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a concurrent setCurrentPlaylist cannot change the base during
                // expansion.
                Playlist base = currentPlaylist;
                String id = null;
                if (base != null) {
                    id = base.id;
                    int resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes;
                    String fileName;
                    // All four IDs must be supplied. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, such as the
                    // default 0.
                    resourceFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resourceTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resourceDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resourceTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean andSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If this service has been instructed to stop...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] files, titles, descriptions, trackTypes;
                            // Stored in the field so a cancel request on the main thread can stop
                            // it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (this.playlistExpander != null) {
                                files = res.getStringArray(resourceFiles);
                                titles = res.getStringArray(resourceTitles);
                                descriptions = res.getStringArray(resourceDescriptions);
                                trackTypes = res.getStringArray(resourceTrackTypes);
                                // Copy the settings of the base playlist...
                                playlistExpander.creator = base.creator;
                                playlistExpander.info = base.info;
                                playlistExpander.annotation = base.annotation;
                                playlistExpander.image = base.image;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancelled expansion neither replaces the
                    // current playlist nor sends the expanded broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send the expanded playlist to the AudioService instance...
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent ii = new Intent();
                            ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            ii.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(ii);
                        }
                        if (andSave) {
                            // Saving runs after the expanded broadcast. The status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }


            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called when the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is valid...
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so this reaches work that onHandleIntent is
            // running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every later intent handled by this instance sees the
                // cancellation.
                this.cancelled = true;
                // If a PlaylistStore object exists...
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
