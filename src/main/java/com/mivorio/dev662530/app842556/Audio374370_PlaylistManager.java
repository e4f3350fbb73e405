/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. onHandleIntent takes one action at a time. It calls loadPlaylist or
 * savePlaylist, or it builds an expanded playlist from string-array resources. Each step records
 * its state with setStatus, which writes it both to a volatile field and to shared preferences, so
 * the static helpers can read it from any context. The most recent loaded or expanded playlist is
 * held in a static field that persists across service instances. onStartCommand raises a cancel
 * flag that the worker checks after its long-running steps.
 */
package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio374370_PlaylistManager extends IntentService {
    private static final String PackageName = "com.mivorio.dev662530.app842556.Audio374370";
    private static final String PreferencesName = PackageName + ".PlaylistManager";
    private static final String ActionPrefix = PackageName+".PlaylistManager.";
    private static final String FilenameExtra = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME";

    private static final String MaxAgeExtra = "com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening to long. It is used only
     * when a LOAD intent carries no max-age extra.
     */
    private static final long DefaultMaxAgeMillisecs = 24 * 60 * 60 * 1000;
    private static final String PlaylistIdExtra = "com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID";
    private static final String StatusExtra = "com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = ActionPrefix+"action.LOAD";
    private static final String ACTION_EXPAND = ActionPrefix+"action.EXPAND";
    private static final String ACTION_SAVE = ActionPrefix+"action.SAVE";
    private static final String ACTION_CANCEL = ActionPrefix+"action.CANCEL";

    /**
     * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
     * Nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance; AudioService and other callers reach
     * it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public static final String BROADCAST_PLAYLIST_LOADED = ActionPrefix+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ActionPrefix+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ActionPrefix+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ActionPrefix+"broadcast.ERROR";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query progress without binding
     * to the service. If the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(PreferencesName, 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static public String getActionPrefix() {
        return ActionPrefix;
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 turns off the staleness
     * test in loadPlaylist, because that test only applies when maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String assetFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, com.mivorio.dev662530.app842556.Audio374370_PlaylistManager.class);
        intent.putExtra(FilenameExtra, assetFilename);
        intent.putExtra(MaxAgeExtra, 0L);
        return intent;
    }

    public Audio374370_PlaylistManager() {
        super("Audio374370_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not flagged when the service is destroyed, while a pending or running
        // load is marked CANCELLED so that loadPlaylist stops.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Uses commit rather than apply, so the preference is written before this returns and a later
     * getStatus call sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPrefs = this.getSharedPreferences(PreferencesName, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded and is fresh enough. Every other outcome
     * returns null and leaves the reason in status: STALE, ERROR_LOADING or NOT_FOUND. A cancelled
     * load leaves LOADING in place for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus loadStatus;
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null here without changing the status; a failed one sets
                // ERROR_LOADING.
                // onHandleIntent then decides what to broadcast.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms ago, the age
                    // exceeds the limit and the result is STALE. A negative age, meaning a
                    // timestamp in the future, is treated as stale too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // stale, not loaded
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast. In
     * that broadcast the filename extra is left out when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so a cancel request during the save targets this
        // saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSaved = new Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(FilenameExtra, filename);
            broadcaster.sendBroadcast(playlistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlist-id extras are
     * added only when they are non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError;
        broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(StatusExtra, status.name());
        if (filename != null)
            broadcastError.putExtra(FilenameExtra, filename);
        if (playlistId != null)
            broadcastError.putExtra(PlaylistIdExtra, playlistId);
        broadcaster.sendBroadcast(broadcastError);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load, including the validation below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FilenameExtra);
                final long maxAgeMillisecs = intent.getLongExtra(MaxAgeExtra, DefaultMaxAgeMillisecs);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading because a cancel can arrive while the load runs. Any
                // cancel signal overrides the result, even a successfully loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast current playlist status
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(FilenameExtra, filename);
                        playlistLoaded.putExtra(PlaylistIdExtra, playlist.id);
                        broadcaster.sendBroadcast(playlistLoaded);
                    }
                    return;
                }
                // Broadcast status
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(StatusExtra, status.name());
                statusIntent.putExtra(FilenameExtra, filename);
                broadcaster.sendBroadcast(statusIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a change to currentPlaylist during expansion does not affect this
                // run.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                String playlistId = original.id;
                // The four resource IDs default to 0 when absent. Their arrays are passed together
                // to addTracks.
                final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String expandedFilename = intent.getStringExtra(FilenameExtra);
                // A null filename also passes this test because "".equals(null) is false.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(expandedFilename))
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Each new expander replaces the field so that onStartCommand and
                        // onDestroy can cancel the one that is running. The original's creator,
                        // info, annotation and image are copied onto it before the tracks are
                        // added.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            final String[] expandFilenames = resources.getStringArray(filesResId);
                            final String[] expandTitles = resources.getStringArray(titlesResId);
                            final String[] expandDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = original.creator;
                            expander.info = original.info;
                            expander.annotation = original.annotation;
                            expander.image = original.image;

                            expanded = expander.addTracks(expandFilenames, expandTitles, expandDescriptions, expandTrackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is detected here and reported instead of the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // replaced and EXPANDED is broadcast. A requested save runs only after that
                    // broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    // Broadcast current playlist status
                    if (expanded != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        playlistExpanded.putExtra(PlaylistIdExtra, expanded.id);
                        broadcaster.sendBroadcast(playlistExpanded);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, expandedFilename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; invalid input switches the
                // status straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FilenameExtra);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while the worker is busy, instead of waiting behind earlier intents. The
        // cancel intent is still passed to super and reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
