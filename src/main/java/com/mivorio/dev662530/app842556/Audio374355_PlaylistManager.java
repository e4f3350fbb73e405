/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome to listeners through local broadcasts. onHandleIntent branches on the intent action.
 * LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a larger
 * playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, optionally saving it afterwards. SAVE writes the current playlist.
 * Each step records its state through setStatus, which also persists it so the static readStatus
 * helpers can answer without a service instance. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after it loads or expands.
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

public class Audio374355_PlaylistManager extends IntentService {
	// Actions handled by this service
	private static final String ACTION_CANCEL = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.EXPAND";

	private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * These keys are public so callers can build intents and read broadcasts; EXTRA_STATUS carries
	 * a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS";

	/**
	 * Name of the shared preferences file that stores the status; it is also the base of
	 * getPrefsPrefix.
	 */
	private static final String PREFS = "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Unique prefix based on this manager's preferences name.
	 * 
	 * @return Unique prefix.
	 */
	public static String getPrefsPrefix() {
		return PREFS + ".";
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Get the stored playlist manager status.
	 *
	 * @return The playlist manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when the preferences are unavailable or no status has been stored
		// yet.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/**
	 * Reads the persisted status rather than the instance field, so code without a service
	 * reference can query it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = readStatus(contextWrapper);
		return (myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = readStatus(contextWrapper);
		return (myStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = readStatus(contextWrapper);
		return (myStatus == PlaylistStatus.SAVING
				|| myStatus == PlaylistStatus.EXPANDING);
	}

	// Playlist currently loaded
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change this
	 * loader's state while the worker thread uses it; savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public Audio374355_PlaylistManager() {
		super("Audio374355_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio374355_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier LOAD or EXPAND is still running. The cancel intent is still passed to super,
		// and onHandleIntent does nothing for it.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel immediately - don't wait for our thread to be free
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (null != expander)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when loading succeeded and the file is fresh enough; otherwise it
	 * returns null, with the reason left in the status. For example, with maxAge 86,400,000 and a
	 * file saved 25 hours ago, fileAge is 90,000,000, so the status becomes STALE and null is
	 * returned. A timestamp in the future gives a negative age, which is also STALE unless maxAge
	 * is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and returns null; onHandleIntent detects
				// the cancellation afterwards.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller makes the playlist current and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the currently loaded playlist.
	 *
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a loader to reuse its save routine, and on success broadcasts PLAYLIST_SAVED
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, then commits synchronously, so readStatus called from other threads
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Optional extras are added only when non-null, so receivers must handle a missing filename or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			i.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, because the shared loader field may hold the save
		// wrapper; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence: even if a playlist came back, it is not made
					// current, and an error broadcast is sent with CANCELLED_LOADING.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// If all OK, tell listeners that the playlist has been loaded
						if (null != playlist) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells listeners why nothing was loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = currentPlaylist;
				if (null != original) {
					String id = original.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing extra gives null, which counts as a filename here; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean hasFilename = !"".equals(filename);
					boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					boolean saveAfterExpanding = hasFilename && saveRequested;
					Playlist playlist = null;
					// A cancel received before expansion starts ends the request here, without
					// touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (null != original) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the original's id, title and metadata, so the
							// expanded playlist keeps them; the tracks come from four parallel
							// resource arrays.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.creator = original.creator;
								expander.info = original.info;
								expander.annotation = original.annotation;
								expander.image = original.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during the build is checked before the result, so a partly
					// built playlist is never published.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						// currentPlaylist switches to the expanded one only below.
						AudioService.onPlaylistExpanded(playlist);

						// If all OK, tell listeners that the playlist has been expanded
						if (null != playlist) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// Runs after the broadcast on the same worker thread, so the status moves
						// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever LOAD, EXPAND or setCurrentPlaylist last stored; null leads to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
}
