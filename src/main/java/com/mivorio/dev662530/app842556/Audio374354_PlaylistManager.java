/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * handled at once in onStartCommand by flagging the active loader or expander. Each step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so the static getters can report it
 * from other components, and each result goes out as a local broadcast carrying that status name.
 * The static loadedPlaylist is the shared hand-off: LOAD sets it, EXPAND reads and replaces it,
 * and SAVE writes it out, so EXPAND and SAVE need a prior LOAD or setLoadedPlaylist.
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

public class Audio374354_PlaylistManager extends IntentService {
	/**
	 * Set only by CANCEL on the main thread and read by the worker; no shown code resets it, and a
	 * new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives service instances and stays reachable through the static
	 * accessors.
	 */
	private static Playlist loadedPlaylist;

	public Audio374354_PlaylistManager() {
		super("Audio374354_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save's loader is not marked cancelled during
		// teardown.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored rather than treated as an unknown action.
		if (intent == null) {return;}
		final String action = intent.getAction();
		if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME");
			// Defaults to 24 hours when the extra is absent; createLoadIntent passes 0, which
			// turns the age check off in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			// A null or empty filename ends the request with ERROR_LOADING; a null filename is
			// left out of the error broadcast.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading finishes, so a playlist loaded while CANCEL arrived is dropped
			// and reported as CANCELLED_LOADING.
			if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else {
				if (playlist != null) {
					onPlaylistLoaded(filename, playlist);
				}
				else {
					// The status extra tells why no playlist came back: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
				}
			}
		}
		else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on a playlist already stored by a previous LOAD or
			// setLoadedPlaylist.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// All four resource ids are required; the default 0 is not a valid resource id, and
			// getStringArray throws for it.
			int filesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME");
			// True only when the flag is set and the filename is not empty; a null filename passes
			// this test, but savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) ? intent.getBooleanExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				if (playlist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Stored in the field so CANCEL or onDestroy can cancel the expander while
						// addTracks and build run.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Picks up a cancel that landed during addTracks or build, even though a playlist may
			// have been built.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is notified with the expanded playlist before onPlaylistExpanded
				// stores it in loadedPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				onPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					// Saves the expanded result directly, which onPlaylistExpanded has also stored
					// in loadedPlaylist.
					savePlaylist(expandedPlaylist, saveFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME");
			// A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING plus an error
			// broadcast.
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread so it takes effect while a queued job is still
			// running; the CANCEL intent still goes to super and later reaches onHandleIntent,
			// which does nothing with it.
			if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			// Kept in the field so onStartCommand and onDestroy can reach the active loader.
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// The time is taken before load, so time spent loading does not count toward the
				// playlist's age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long age = currentTimeMillisecs - playlistLoader.timestamp; 
				// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, which
				// is STALE, and null is returned; a timestamp in the future is also stale, and
				// maxAge 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only of fresh loads; loadedPlaylist is set later by
					// onPlaylistLoaded.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works without a live service; it returns
	 * UNKNOWN if none is stored, and valueOf throws for a stored name the enum lacks.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The prefix shared by every action and broadcast name used here.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev662530.app842556.Audio374354.PlaylistManager."; 
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.LOAD", null, context, Audio374354_PlaylistManager.class);
		i.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    private void onPlaylistLoaded(String filename, Playlist playlist) {
    	if (playlist != null) {
			Intent intent2 = new Intent();
			intent2.setAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast is sent, so receivers that call getLoadedPlaylist see
			// the new playlist.
			loadedPlaylist = playlist;
			intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
			intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent2);
		}
    }
    
    private void onPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
			Intent intent2 = new Intent();
			intent2.setAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as onPlaylistLoaded: store first, then broadcast.
			loadedPlaylist = playlist;
			intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent2);
		}
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A SAVING status keeps onDestroy from marking this loader cancelled.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent2 = new Intent();
				intent2.setAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent2);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on the worker thread, so getStatus calls from
				// other components see the new status as soon as this returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which step failed or
		// was cancelled.
		intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", filename);}
		if (playlistId != null) {intent2.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		broadcastManager.sendBroadcast(intent2);
	}
}
