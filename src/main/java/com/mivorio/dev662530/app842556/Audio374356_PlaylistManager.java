/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by ACTION_ intents, and reports each outcome through local broadcasts carrying the
 * status, filename or playlist id. Every step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so getStatus and the is… helpers can read progress from other
 * components. A loaded or expanded playlist becomes the static current playlist, which a later
 * expand or save works on, so a load must come first. ACTION_CANCEL is caught in onStartCommand on
 * the main thread, where it flags the running loader or expander.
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

public class Audio374356_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.mivorio.dev662530.app842556.Audio374356.PlaylistManager";
	/**
	 * Action and broadcast names are getPrefix() plus a suffix; the EXTRA_ keys spell out a
	 * different prefix in full, so the two sets must not be mixed up.
	 */
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with the package-level
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it is never cleared for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio374356_PlaylistManager() 
	{
		super("Audio374356_PlaylistManager");
	}

	/**
	 * Returns the last status persisted by setStatus, or UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPrefix()
	{
		return "com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
     * onHandleIntent falls back to one day (1000 * 60 * 60 * 24 = 86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio374356_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    @Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While saving, the loader is left untouched so a save in progress is not marked
		// cancelled; an expander still gets cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				
				if( (filename == null) || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancel wins even if the load
					// finished, and the current playlist is not replaced.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							notification.putExtra(EXTRA_FILENAME, filename);
							notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notification);
						}
					}
					else
					{
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader that neither
						// failed nor cancelled; the status extra tells receivers which.
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						notification.putExtra(EXTRA_STATUS, status.name());
						notification.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notification);
					}
				}
			} 
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist result = null;
				String playlistId = null;
				String saveFilename = null;
				boolean saveAfterExpanding = false;

				if(basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else
					{
						if(basePlaylist != null)	
						{
							final Resources res = this.getResources();
							if(res != null)
							{
								// Stored in the field before building so that onStartCommand can
								// cancel it mid-expansion; the new playlist keeps the base id,
								// title and metadata.
								builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if(builder != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									builder.creator = basePlaylist.creator;
									builder.info = basePlaylist.info;
									builder.annotation = basePlaylist.annotation;
									builder.image = basePlaylist.image;
									Playlist.PlaylistExpander playlistBuilder = builder.addTracks(files, titles, descriptions, trackTypes);
									result = playlistBuilder.build();
								}
							}
						}
					}
				}
			
				if(basePlaylist != null && builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told before the current playlist changes and before
					// receivers are notified.
					AudioService.onPlaylistExpanded(result);
	
					if(result != null)
					{
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						notification.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(notification);
					}
					
					// Only saved when the caller asked for it
					if(saveAfterExpanding)
						savePlaylist(result, saveFilename);
				}
				else if(status != PlaylistStatus.CANCELLED_EXPANDING)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))	
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			// Shadows the field; it is only used to pass the exception outcome to setStatus.
			PlaylistStatus status;
			try 
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// Example: with maxAge 86,400,000 and a file timestamped two days earlier, age
					// is 172,800,000, which exceeds maxAge, so the playlist is reported STALE; a
					// timestamp ahead of now gives a negative age and is also stale.
					long age = now - loader.timestamp;
					// A maxAge of zero or less accepts a playlist of any age
					if( (maxAge > 0) && ((age < 0) || (age > maxAge)) )
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			catch (FileNotFoundException e) 
			{
				status = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if( (playlist == null) || (filename == null) || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving now reaches this save loader instead
			// of an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent notification = new Intent();
					notification.setAction(BROADCAST_PLAYLIST_SAVED);
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notification);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
		Intent notification = new Intent();
		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			notification.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(notification);
	}

	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
