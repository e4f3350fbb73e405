/*
 * An IntentService that loads a playlist from a file, expands it with tracks from string-array
 * resources, and saves it back, handling one intent at a time on its worker thread. Results go out
 * as local broadcasts. The working playlist is kept in a static field, so a load (or
 * setCurrentPlaylist) must come before an expand or save. Each status change is also written to
 * shared preferences, which the static readStatus helpers read from any context. A cancel intent
 * is caught in onStartCommand on the main thread and sets flags that the worker checks after each
 * step.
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

public class Audio374360_PlaylistManager extends IntentService
{
	static final String ACTION_LOAD = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS";
	static final String ACTION_SAVE = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.CANCEL";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.ERROR";
	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is used only when a load intent carries no
	 * max-age extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;

	private static String prefix = "com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.";
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it is never cleared for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;

	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio374360_PlaylistManager()
    {
        super("Audio374360_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
    }

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio374360_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist result = null;
				// A null or empty filename skips loading and reports ERROR_LOADING in an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The expander check can only trip on an expander left over from an earlier expand
				// in this instance.
				if (cancelled || (fileTask != null && fileTask.isCancelled())
					|| (expander != null && expander.isCancelled()))  {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						Intent load = new Intent();
						load.setAction(BROADCAST_PLAYLIST_LOADED);
						load.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed or stale load
						// keeps the previous playlist.
						currentPlaylist = result;
						load.putExtra(EXTRA_FILENAME, filename);
						load.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(load);
					}
				}
				else {
					Intent load = new Intent();
					load.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					load.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the read was cancelled.
					load.putExtra(EXTRA_STATUS, status.name());
					load.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(load);
				}
            }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so that a concurrent setCurrentPlaylist cannot
				// swap the playlist midway through the expand.
				Playlist underlyingPlaylist = currentPlaylist;

				if (underlyingPlaylist != null) {
					String playlistId = underlyingPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each id defaults to 0 when absent, so callers must supply all four array
					// resource ids for getStringArray to find them.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, underlyingPlaylist.id);
						return;
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the original id and title and copies
							// creator, info, annotation and image, so receivers can match it by
							// EXTRA_PLAYLIST_ID.
							expander = new Playlist.PlaylistExpander(underlyingPlaylist.id, underlyingPlaylist.title);
							if (expander != null) {
								final String[] filesArray = res.getStringArray(files);
								final String[] titlesArray = res.getStringArray(titles);
								final String[] descriptionsArray = res.getStringArray(descriptions);
								final String[] trackTypesArray = res.getStringArray(trackTypes);
								expander.creator = underlyingPlaylist.creator;
								expander.info = underlyingPlaylist.info;
								expander.annotation = underlyingPlaylist.annotation;
								expander.image = underlyingPlaylist.image;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Catches a cancel that arrived while addTracks or build was running.
					if (expander != null &&
						expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before any broadcast
						// goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// The save runs within the same intent, so the stored status moves on from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} 
        }
    }
	
	public static String getPrefix()
	{
		return prefix;
	}
	/**
	 * Reads the same preferences file and key that setStatus writes, returning UNKNOWN until a
	 * status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	/**
	 * Because the status persists in preferences, these checks reflect the last status written
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads are marked cancelled, by setting the state
		// directly. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null &&
					(fileTask.isPending() || fileTask.isRunning()))
			{
				fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (fileTask != null) {
						fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the preferences are both updated. commit writes synchronously, so the stored
	 * value is in place before the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// Stored by enum name so that readStatus can rebuild it with valueOf.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filenameArg, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed, for example ERROR_LOADING versus
		// CANCELLED_LOADING.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filenameArg != null) {
			error.putExtra(EXTRA_FILENAME, filenameArg);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * error stays true unless save returns normally and the saved broadcast is sent. A missing
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameArg) {
		boolean error = true;
		if (playlistToSave != null &&
			filenameArg != null && 
			!"".equals(filenameArg)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask with this saver is what onDestroy checks, through the SAVING
			// status, before leaving a task alone.
			fileTask = new Playlist.PlaylistLoader(playlistToSave);
			if (fileTask != null) {
				try
				{
					fileTask.save(this, filenameArg);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filenameArg);
					broadcastManager.sendBroadcast(saved);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameArg, null);
		}
	}

	/**
	 * Returns a playlist only when the file reads fully and is fresh enough; otherwise it returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filenameArg, long maxAgeMilliSecs) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			long thisReadTimeMilliSecs = 0;
			try {
				// The time is taken before the read, so slow I/O does not add to the measured age.
				thisReadTimeMilliSecs = System.currentTimeMillis();
				long loadTimeMilliSecs = 0;
				fileTask.load(this, filenameArg);
				// A cancelled read returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
						// Age is the read start minus the timestamp from the file. With a max age
						// of 86,400,000, a timestamp 90,000,000 ms old gives 90,000,000 >
						// 86,400,000, so the status is STALE and the result is null.
						loadTimeMilliSecs = thisReadTimeMilliSecs - fileTask.timestamp;
						if (maxAgeMilliSecs > 0 && 
							(loadTimeMilliSecs < 0 || loadTimeMilliSecs > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							result = fileTask.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
				}
				else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
}
