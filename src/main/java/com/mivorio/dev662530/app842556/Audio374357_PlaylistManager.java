/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks the work by
 * action: load reads a file through a PlaylistLoader and rejects it if too old, expand builds a
 * new playlist from the current one plus four string-array resources, and save writes the current
 * playlist. The loaded or expanded playlist is held in a static field that other code reads
 * through getCurrentPlaylist. Each step records its status both in a volatile field and in private
 * SharedPreferences, so getStatus and the is... helpers can read it from any context. Cancel
 * intents act at once in onStartCommand on the main thread, setting flags the worker checks after
 * loading and around expansion; expand needs a prior load or setCurrentPlaylist to have filled the
 * static playlist.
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

public class Audio374357_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file holding the last status, so getStatus can read it without a running service
	 * instance.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev662530.app842556.Audio374357.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PLAYLIST_ACTION_PREFIX = "com.mivorio.dev662530.app842556.Audio374357.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_BROADCAST_PREFIX = ACTION_PLAYLIST_ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PLAYLIST_BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send this field's
	 * name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy write or read these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared with other classes through the static accessors and outlives any one
	 * service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio374357_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio374357_PlaylistManager() {
		super("Audio374357_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
		// reaches the loader or expander that is in flight; super still queues the intent, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			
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
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		if (workIntent == null) {
			
			return;
		}
		
		String action = workIntent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Falls back to one day, 1000*60*60*24 = 86,400,000 ms, when the extra is absent.
			long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// A cancel arriving during loadPlaylist discards its result here, overwriting any
			// FRESH status with CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status name tells receivers why nothing loaded, such as NOT_FOUND, STALE or
			// ERROR_LOADING.
			if (playlist == null) {
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			else {
				
				if (playlist != null) {
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so receivers that call getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept so error broadcasts can still name the playlist when expansion fails.
			String oldPlaylistId = playlist.id;
			// Callers must supply all four array ids; 0 is not a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = workIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			boolean save = false;
			// A null filename passes this test, so save can be true; savePlaylist then rejects the
			// null and broadcasts ERROR_SAVING.
			if (!"".equals(filename)) {
				
				save = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist expandedPlaylist = null;
			
			// A cancelled expansion reports the cancel and returns without expanding.
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			else {
				
				Resources resources = getResources();
				if (resources != null) {
					
					// Stored in the field before building, so a cancel arriving during addTracks
					// or build can reach it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					if (expander != null) {
						
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(trackTypesResId);
						
						// Copies the source playlist's metadata so the expanded playlist keeps its
						// creator, info, annotation and image.
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.image = playlist.image;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			
			// A cancel during building discards the built playlist instead of publishing it.
			if ((expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				// Receives expandedPlaylist. currentPlaylist still holds the loaded playlist at
				// this point.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending, so receivers of the expanded broadcast read the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;
					intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent);
				}
				
				// Saving changes the status from EXPANDED to SAVING, then to SAVED or
				// ERROR_SAVING.
				if (save) {
					
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever currentPlaylist holds; a null playlist or filename leads to
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = workIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			//Handled in onStartCommand.
		}
	}
	
	/**
	 * Returns null when loading fails, is cancelled, finds no file or finds the file too old,
	 * leaving the status to say which; only success sets FRESH and notifies AudioService before
	 * the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			
			return playlist;
		}
		
		try {
			
			// Taken before loading, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// A max age of zero or less never treats the playlist as stale.
			long age = now - loader.timestamp;
			// With a one-day max of 86,400,000 ms, a timestamp 25 hours back gives age 90,000,000
			// and is STALE; a timestamp ahead of now gives a negative age and is STALE too.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				
				setStatus(PlaylistStatus.STALE);
				playlist = null;
				return playlist;
			}
			
			playlist = loader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException exception) {
			
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception) {
			
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Replaces the loader with one wrapping the playlist; onDestroy leaves the loader alone while
	 * the status is SAVING. Only a completed save broadcasts SAVED and returns; every other path
	 * ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				
				return;
			}
			
			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException exception) {
				
				exception.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
			context.getSharedPreferences(Audio374357_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = Enum.valueOf(PlaylistStatus.class, preferences.getString(PREF_STATUS, status.name()));
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so the status is on disk before the following broadcast and any
	 * reader of getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences =
			getSharedPreferences(Audio374357_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences == null) {
			
			return;
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			
			return;
		}
		
		editor.putString(PREF_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Sends the current status field's name, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		
		// Stops work still pending or running when the service is destroyed, except a loader used
		// for saving.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {

			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Null until a load succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Broadcast actions share this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix() {
		
		return ACTION_PLAYLIST_ACTION_PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return Audio374357_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio374357_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio374357_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
}
