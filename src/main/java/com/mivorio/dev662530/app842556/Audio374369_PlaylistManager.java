/*
 * Loads, expands and saves playlists one intent at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. The progress status lives in a volatile field and
 * is also persisted in private SharedPreferences, so the static helpers can read it without a
 * running instance. The static current playlist is shared across intents: a load sets it, an
 * expand reads it and replaces it with the expanded one, and a save writes it out. Cancel intents
 * are handled in onStartCommand on the main thread, so they can flag the loader or expander that
 * onHandleIntent is running at that moment.
 */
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

public class Audio374369_PlaylistManager extends IntentService {

    /**
     * getPrefix returns this prefix; action and broadcast names are built from it, while extras
     * use EXTRA_PREFIX instead.
     */
    private static final String PREFIX = "com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file holding the status; getStatus reads it and
     * setStatus writes it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app842556.Audio374369.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app842556.PlaylistManager.extra.";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Action to load a playlist asynchronously
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Action to save a playlist asynchronously
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Action to expand a playlist asynchronously
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Action to cancel loading, expanding or saving
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so they reach only receivers registered inside this
     * app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Key under which setStatus stores the enum constant's name as a string.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The filename extra
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    /**
     * Maximum file age for a load; 0 or a negative value disables the age check. onHandleIntent
     * falls back to one day (86400000 ms) when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays used by an expand; NONE (0) is the default when an extra
     * is missing.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final int NONE = 0;

    /**
     * This instance's view of the status, also put into error and not-loaded broadcasts. It is
     * volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset, so later intents handled by the same instance
     * also see it.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander currently in use, kept in fields so a cancel or onDestroy on the
     * main thread can reach them; savePlaylist also replaces storage.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by every caller in the process and outlives a single intent.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio374369_PlaylistManager() {
        super("Audio374369_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result =
                new Intent(ACTION_LOAD, // action
                           null, // uri
                           context,
                           Audio374369_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    /**
     * These read the persisted status rather than the field, so they answer even when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            String status = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends goes through this manager, so it must be set before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is allowed to finish.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled one at a time on the worker thread, so a load, an expand and a
            // save never overlap within one instance.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMilliSecs);

                    // A cancellation by the flag, the loader or the expander overrides the result:
                    // the loaded playlist is dropped and CANCELLED_LOADING is broadcast instead.
                    if (!cancelled &&
                            ((storage == null) || !storage.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (loaded != null) {
                            Intent broadcast = loaded != null ? new Intent() : new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            // The loaded playlist becomes the shared current playlist only on the
                            // path that reports it as loaded.
                            currentPlaylist = loaded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // Nonexistent playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist; with none set it ends with
                // ERROR_EXPANDING and an error broadcast carrying no ids.
                Playlist source = currentPlaylist;
                String playlistId = "";
                if (source != null) {
                    playlistId = source.id;
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, NONE);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, NONE);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NONE);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NONE);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a name other than the empty string; a
                    // null name passes this check, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel received before expansion starts ends this intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build begins so that onStartCommand
                            // or onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata onto the expander before
                                // the tracks are added and the playlist is built.
                                expander.creator = source.creator;
                                expander.info = source.info;
                                expander.annotation = source.annotation;
                                expander.image = source.image;
                                // addTracks takes the four arrays side by side, and build produces
                                // the new playlist.
                                expanded = expander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if build returned a playlist, which is then
                    // discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The expanded playlist is saved after the expanded broadcast, so the
                        // status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared current playlist is when this intent is handled; if it
                // is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag the work
        // onHandleIntent is doing right now. The intent is still passed to super, which queues it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service no matter which intents are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the field first, then persists the name with commit, which writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns non-null only when loading neither failed nor was cancelled and the age check
     * passes. The outcome is recorded as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // load started.
                long currentTimeMs = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long lastUpdatedMs = storage.timestamp;
                    long ageMs = currentTimeMs - lastUpdatedMs;
                    // Example: with maxAgeMs 86400000, a file stamped 90000000 ms earlier is
                    // STALE. A maxAgeMs of 0 accepts any age. A timestamp in the future gives a
                    // negative age and counts as stale whenever a limit applies.
                    if ((maxAgeMs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMs))) {
                        result = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so a load cancelled after this point has still been
                        // reported to it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // File too old
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader and writes it to fileName, broadcasting SAVED on success.
     * A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces storage, so a cancel during the save targets this loader; onDestroy leaves
            // it running while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    // Cleared only after save returns without throwing.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // Broadcasts the current status as an error, with the file name and
    // playlist id when they are given
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast =  new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the field value, so callers set the error status before calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
