/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static readStatus helpers can
 * answer from any component. It then reports the outcome as a local broadcast carrying the
 * filename, playlist id or status. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so EXPAND needs a prior LOAD or a call to
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * instance and cancels the running loader or expander.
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

public class Audio374363_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of this service and by callers of setCurrentPlaylist; LOAD and a
     * successful EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read on the worker, hence volatile. Nothing
     * clears it, so once it is set every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the status last written to preferences; broadcastError and the not-loaded broadcast
     * read it, so callers set it before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio374363_PlaylistManager() {
        super("Audio374363_PlaylistManager");
    }

    /**
     * A max age of 0 replaces the one-day default read in onHandleIntent, so a load started
     * through this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio374363_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio374363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null with status set to the reason (NOT_FOUND,
     * STALE or ERROR_LOADING), which onHandleIntent then reports in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long currentTimeMillis = System.currentTimeMillis();
            this.fileLoader.load(this, filename);
            // A cancelled load returns null without changing status, so it stays LOADING; a failed
            // one sets ERROR_LOADING.
            if (this.fileLoader.isCancelled() || this.fileLoader.isFailed()) {
                if (this.fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With a max age of 86400000, a file saved 2 hours earlier (7200000 ms) loads as FRESH
            // and one saved 25 hours earlier becomes STALE; a saved time later than now fails the
            // age test.
            long savedTime = this.fileLoader.timestamp;
            // A non-positive max age accepts a saved playlist of any age.
            if (maxAgeMillis <= 0 || (currentTimeMillis - savedTime >= 0 && currentTimeMillis - savedTime <= maxAgeMillis)) {
                Playlist playlist = this.fileLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works without a running service and reflects the last
     * status written by any instance; it returns UNKNOWN if nothing was stored. A stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            newStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING, and an
     * IOException from save also falls through to it. On success a PLAYLIST_SAVED broadcast
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Audio374363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is already visible to readStatus when the
     * broadcast that follows is received.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharePrefs = getSharedPreferences("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager", 0);
        if (sharePrefs != null) {
            SharedPreferences.Editor editor = sharePrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field as the error kind, so callers must call setStatus first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playListId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
        }
        if (playListId != null) {
            intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio374363_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read preferences rather than the field, so other components can call them; a
     * status persisted by an earlier run still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audio374363_PlaylistManager.readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audio374363_PlaylistManager.readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone. Otherwise a pending or running loader is marked cancelled,
        // which loadPlaylist and onHandleIntent check after load returns.
        if (!(status == PlaylistStatus.SAVING || fileLoader == null || (!fileLoader.isPending() && !fileLoader.isRunning()))) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a load cancelled from
                    // onStartCommand reports CANCELLED_LOADING even though loadPlaylist left the
                    // status at LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio374363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // A null result that was not cancelled reaches here; the STATUS extra
                        // tells receivers why, e.g. STALE for a file older than the max age or
                        // NOT_FOUND for a missing one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio374363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playListId = playlist.id;
                    // Each of the four ids must name a string array resource; getStringArray
                    // throws Resources.NotFoundException for one that does not, including the
                    // default 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME");
                    Playlist expandedPlaylist = null;
                    // True only when SAVE_AFTER_EXPANDING is set and filename is not empty; a null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(filename) || !intent.getBooleanExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources rs = getResources();
                        if (rs != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = rs.getStringArray(filesResId);
                                String[] titles = rs.getStringArray(titlesResId);
                                String[] descriptions = rs.getStringArray(descriptionsResId);
                                String[] types = rs.getStringArray(trackTypesResId);
                                // The expander takes the id and title. The rest of the metadata is
                                // copied so the expanded playlist keeps the source's details.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built result. With no expander (null
                    // resources) or a null build, the outcome is ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playListId);
                            return;
                        }
                        // The status is EXPANDED before the optional save, which then moves it to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio374363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                        return;
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes currentPlaylist; if no playlist was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME");
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one by one on its worker, so a queued CANCEL would run
        // only after the work it is meant to stop; catching it here acts at once. The CANCEL
        // intent still goes to super and is ignored later by onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
