/*
 * A playlist service that loads, expands and saves a playlist in response to its four action
 * intents. Results are reported as local broadcasts whose actions share one public prefix.
 * onHandleIntent drives loadPlaylist and savePlaylist and builds expansions itself, keeping the
 * result in the static currentPlaylist. Each step records a PlaylistStatus through setStatus into
 * shared preferences, and the static is... helpers read it from there without a service instance.
 * A load must come before an expand or save, because both of those work on currentPlaylist.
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

public class Audio374364_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string starts with this prefix, which getActionPrefix exposes so
	 * receivers can match the private broadcast actions.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev662530.app842556.Audio374364.PlaylistManager.";	

	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	// Extras use a different prefix from the actions and broadcasts
	private static final String EXTRA_BASE = "com.mivorio.dev662530.app842556.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age, one day, used when a load intent has no max-age extra.
	 */
	private static final long DAY_MILLISECS = 86400000L;

	private final static String PREFS_FILE = "com.mivorio.dev662530.app842556.Audio374364.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the last loaded or expanded playlist stays available after this service instance
	 * is destroyed, as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
	 * by onHandleIntent on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio374364_PlaylistManager() {
		super("Audio374364_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it returns the last status
	 * that setStatus committed, whichever instance or context wrote it.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			boolean hasStatus = prefs.contains(PREFS_KEY_STATUS);
		
			if (hasStatus) {
				String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}	

	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}	
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audio374364_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * The current status name goes into the broadcast so receivers can tell which step failed.
	 * Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}		
	
	/**
	 * Returns null unless the load finished uncancelled, without error and fresh enough. Status
	 * becomes STALE, NOT_FOUND or ERROR_LOADING, or stays as the caller set it when the loader
	 * reports a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// With the default one-day limit, a playlist 10 hours old (36,000,000 ms) is
					// fresh and one 2 days old is stale. A timestamp in the future gives a
					// negative age, which counts as stale unless maxAgeMillis <= 0.
					if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
						result = playlistLoader.createPlaylist(this);
					
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation or sets currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		// An empty or missing filename, or no playlist, fails at once with ERROR_SAVING and an
		// error broadcast.
		if ((toSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader(toSave);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);		
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * commit writes synchronously, so once this returns, readStatus in any component sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus toSet) {
		this.status = toSet;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edtr = prefs.edit();
			if (edtr != null) {
				edtr.putString(PREFS_KEY_STATUS, toSet.name());
				edtr.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
			// true from the moment handling starts.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents from createLoadIntent carry 0 here; any other sender gets the one-day limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist toLoad = loadPlaylist(filename, maxAgeMillis);
			// A cancel from any source (the flag, the loader or the expander) turns even a
			// successful load into CANCELLED_LOADING, and currentPlaylist is left unchanged.
			if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
				if (toLoad != null) {
					if (toLoad != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = toLoad;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, toLoad.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so a
					// receiver can tell why nothing was loaded.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the playlist held in currentPlaylist. Without a prior
			// load this is null and the expand ends in ERROR_EXPANDING.
			Playlist toExpand = currentPlaylist;
			Playlist result = null;
			String expandedId = null;
			boolean save = false;
			String filename = null;
			if (toExpand != null) {
				expandedId = toExpand.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename with the save flag set still gives save = true, and savePlaylist
				// then rejects it with ERROR_SAVING. An empty filename disables saving.
				save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else 	if (toExpand != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
						if (playlistExpander != null) {
							String [] files = res.getStringArray(filesResId);
							String [] titles = res.getStringArray(titlesResId);
							String [] descriptions = res.getStringArray(descriptionsResId);
							String [] trackTypes = res.getStringArray(trackTypesResId);
							
							// Shuffle, repeat and the current index are copied so the expanded
							// playlist keeps the current playback position and modes.
							playlistExpander.shuffleMode = toExpand.shuffleMode;
							playlistExpander.repeatMode = toExpand.repeatMode;
							playlistExpander.currentIndex = toExpand.getCurrentIndex();
							
							result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Cancellation is checked again after build, since a cancel can arrive while addTracks
			// runs.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedId);
			} else {
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets result, the expanded playlist; currentPlaylist
					// becomes result just below.
					AudioService.onPlaylistExpanded(result);
					
					if (result != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						i.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(i);
					}
					
					if (save) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
				}
			}				
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here as well as in savePlaylist, so it is recorded before the filename
			// is read.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
