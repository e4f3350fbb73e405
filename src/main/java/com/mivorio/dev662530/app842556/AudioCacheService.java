/*
 * Runs an Android service that keeps a map of cached audio files keyed by source URL, and works
 * alongside separate loader, saver, downloader and updater services that it starts with intents
 * and hears back from through app-local broadcasts. The current map is tied to currentFileName.
 * Maps are handed to other services by name through the static cacheMaps registry. lastUpdateTime
 * and lastSaveTime decide whether the map needs saving. activeDownloads keeps the service in the
 * foreground until every counted download has finished, been cancelled or failed. The receivers
 * are registered in onCreate, so results from the helper services are handled only while an
 * instance is alive.
 */
package com.mivorio.dev662530.app842556;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Registry of maps by cache file name, shared by every instance because it is static; it is
	 * created lazily by the first putCacheMap, so getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
	 * they stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Count of downloads holding the foreground notification. startDownload raises it and the
	 * receivers lower it; when it reaches zero it is clamped to zero, the map is saved if dirty
	 * and the foreground state is dropped.
	 */
	private int activeDownloads;
	/**
	 * Name of the file whose save is in flight, or empty when none is. saveCache skips a second
	 * request for the same name, and the saver receiver accepts results only for this name.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is in flight, or empty when none is. loadFile ignores repeat
	 * requests for it, and loader results for other names are not treated as the pending load.
	 */
	private String loadingFileName;
	/**
	 * Empty until a file is chosen. setCurrentFile uses the empty value to decide that the
	 * existing map should be copied into the first file named.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty, this file is loaded as soon as the in-flight save ends, whether the save
	 * succeeded, was cancelled or failed.
	 */
	private String queuedFileName = "";

	/**
	 * The map counts as changed while lastUpdateTime is later than lastSaveTime; see isDirty.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	private StatusListener callback;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URLs whose downloads this service started or has seen begin. The set is reset to null
	 * whenever it becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * A null map removes the entry, so one call can both register and unregister. For example,
	 * putCacheMap("a", null) deletes "a". Null or empty names are ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null)
		{
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, for a name that was never registered, and before
	 * anything has been registered at all.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(filename);
	}

	/**
	 * Turns the map's file-removed callback into a DELETED broadcast on success, or an ERROR
	 * broadcast carrying a localized message naming the path on failure.
	 */
	private AudioCacheMap.FileRemovedListener mapListener = new AudioCacheMap.FileRemovedListener()
	{
		@Override public void onFileRemoved(String fromUri, String toPath, boolean success)
		{
			if (success)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * This initial map is replaced by switchCurrentFile, by the loader receiver's merge branch,
	 * and in onCreate if it is missing or EMPTY. onDestroy sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Each status change stamps lastUpdateTime, which makes isDirty true. It then broadcasts
	 * STATUS_CHANGE with the enum name and file, and forwards the change to callback when one is
	 * set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override public void onStatusChanged(String fileName, CacheItem.CacheState status)
		{
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev662530.app842556.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev662530.app842556.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);
			if (callback != null)
				callback.onStatusChanged(fileName, status);
		}
	};

	/**
	 * Strict comparison: with an update at 1000 and a save at 900 this is true. Once the SAVED
	 * broadcast stamps a later save time it is false, and equal times also count as clean.
	 */
	private boolean isDirty()
	{
		return (lastUpdateTime > lastSaveTime);
	}

	/**
	 * Builds the builder once and reuses it for the start notification and every progress update.
	 * The "audio_cache" channel id matches the channel that onCreate creates on Android O and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saving is asynchronous through the saver service, so the dirty state clears only when the
	 * saver's SAVED broadcast stamps lastSaveTime.
	 */
	private void persistCurrentMap()
	{
		if (isDirty())
		{
			System.currentTimeMillis();
			saveCache(currentFileName, cacheMap);
		}
	}

	/**
	 * Releases one download slot. The clamp keeps extra releases from driving the count negative.
	 * The last release saves the current map if it changed and removes the ongoing notification
	 * with stopForeground(true).
	 */
	private void releaseDownloadSlot()
	{
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			persistCurrentMap();
			stopForeground(true);
		}
	}

	/**
	 * Stores a "notfound_" + name flag in this service's private preferences; mergeCache reads it
	 * and skips such names instead of asking the loader again. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	// Hand the map to the saver service, which writes it to the given file
	private void saveCache(String fileName, AudioCacheMap map)
	{
		// Rejects empty names, null maps and a name already being saved. The map is registered
		// under the name first so the saver can find it by that name, and ContextCompat starts it
		// as a foreground service on Android O and later.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, map);
			intent.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveFile(String fileName)
	{
		saveCache(fileName, cacheMap);
	}

	/**
	 * Registry miss: with merge, the current map object is kept and renamed, keeping its entries;
	 * otherwise a fresh map is made. It is then registered and the file is loaded in the
	 * background. Registry hit: the registered map gets this service's listeners, absorbs the
	 * current map's entries when merging, and becomes current. For example, switching from "a" to
	 * "b" with merge and no "b" entry reuses the map from "a" under "b".
	 */
	private void switchCurrentFile(String fileName, boolean merge)
	{
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null)
		{
			if (!merge || cacheMap == null)
				cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(fileName, cacheMap);
			// The loaded contents arrive later through the loader receiver's LOADED branch, which
			// merges them with whatever was added in the meantime.
			loadFile(fileName);
		}
		else
		{
			map.fileRemovedListener = mapListener;
			map.statusListener = statusListener;
			if (merge && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * ArraySet ignores duplicates, so starting or seeing the same URL twice still leaves one
	 * entry.
	 */
	private void addPendingDownload(String url)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(url);
	}

	/**
	 * A repeat request for the name already loading is dropped. Starting the queued file also
	 * clears the queue so the saver receiver does not load it a second time.
	 */
	final void loadFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(queuedFileName))
					queuedFileName = "";
			}
		}
	}

	/**
	 * Carries an empty FILE extra and no message, for failures that have no specific text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The cancelled and loaded broadcasts put the name in the FILENAME extra, while the error
	 * broadcasts use the FILE extra.
	 */
	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Deleted and downloaded broadcasts carry both the source URI and the local path so listeners
	 * can match either one.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev662530.app842556.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-tolerant membership test. Receivers call it before removing a URL, because after
	 * removal it returns false.
	 */
	final boolean isPending(String fileName)
	{
		return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
	}

	// Copy items from the specified file/cache map into the current map (and delete that file/map)
	public final void mergeCache(String fileName)
	{
		// Only non-empty names proceed. Names flagged "notfound_" in preferences, and the current
		// file itself, are skipped. Any other name is sent to the loader with MERGE_AND_DELETE,
		// and the loader receiver folds the result into the current map and deletes the file.
		if (fileName.length() > 0)
		{
			boolean isMissing = false;
			int len = fileName.length();
			if (len > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
					isMissing = prefs.getBoolean("notfound_" + fileName, false);
			}
			if (!(isMissing || fileName.equals(currentFileName)))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", fileName);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Selecting the current name again does nothing. With a named current file, that map is
	 * registered and saved before switching without merge. With no name yet, the unnamed map's
	 * entries are carried into the new file. With no map at all, the switch goes ahead without
	 * saving.
	 */
	public final void setCurrentFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFileName))
					return;
				if (currentFileName != null && currentFileName.length() > 0)
				{
					putCacheMap(currentFileName, cacheMap);
					saveFile(currentFileName);
				}
				else
				{
					// currentFileName is not initialized, so copy the cache to this new file
					switchCurrentFile(fileName, true);
					return;
				}
			}
			switchCurrentFile(fileName, false);
		}
	}

	// --- Downloading ---

	public final boolean startDownload(String sourceUrl, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
	{
		// A URL already pending reports success without taking another slot, so a duplicate
		// request never raises the count.
		if (isPending(sourceUrl))
			return true;
		Notification notification = getNotificationBuilder().setContentText("").build();
		// The slot is counted and the foreground notification shown before any checks run. Because
		// of that, every path that does not hand the work to the downloader must call
		// releaseDownloadSlot.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0)
		{
			// This shortcut needs both the map's availability flag and an existing file. If the
			// file has vanished from disk, execution falls through and the file is downloaded
			// again.
			if (!overwrite && cacheMap.isAvailable(sourceUrl))
			{
				String toPath = cacheMap.getPath(sourceUrl);
				File fsource = new File(toPath);
				if (fsource.exists())
				{
					cacheMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", sourceUrl);
					intent.putExtra("com.mivorio.dev662530.app842556.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					releaseDownloadSlot();
					return true;
				}
			}
			// When CachePolicy.isAllowed() returns false, nothing is queued; the slot is released
			// below and false is returned.
			if (CachePolicy.isAllowed())
			{
				cacheMap.setStatus(sourceUrl, CacheItem.CacheState.QUEUED);
				// Creates the cache directory before the downloader writes into it; the return
				// value of mkdirs is not checked.
				File fcache = new File(cacheMap.getDirectory());
				fcache.mkdirs();
				// The generated path is stored in the map before the intent is built, so TO_PATH
				// is read back from the map and matches what later lookups return.
				String tempPath = cacheMap.generatePath(sourceUrl);
				cacheMap.setPath(sourceUrl, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", sourceUrl);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.TO_PATH", cacheMap.getPath(sourceUrl));
				intent.putExtra("com.mivorio.dev662530.app842556.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", autoPlay);
				// Tags the job with the cache file that is current now. The receivers compare the
				// tag with currentFileName to choose between updating this map and forwarding the
				// result to the updater service.
				intent.putExtra("com.mivorio.dev662530.app842556.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always told not to overwrite. The overwrite argument only
				// decides whether the already-cached check above is skipped.
				intent.putExtra("com.mivorio.dev662530.app842556.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Responses typed text/html are listed as unacceptable so that an error page is
				// not stored as audio.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev662530.app842556.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				startService(intent);

				// Returning true means the download was queued, not finished. The slot stays held
				// until a DOWNLOADED, CANCELLED or ERROR broadcast releases it.
				addPendingDownload(sourceUrl);
				return true;
			}
		}
		// Reached when there is no map, the URL is empty, or caching is not allowed.
		releaseDownloadSlot();
		return false;
	}

	public final boolean downloadFile(String sourceUrl)
	{
		return startDownload(sourceUrl, false, false, null);
	}
	
	/**
	 * A cancel request is sent only while the item is QUEUED or DOWNLOADING. The downloader's
	 * CANCELLED broadcast then sets the status and releases the slot.
	 */
	public final void cancelDownload(String sourceUrl)
	{
		if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0)
		{
			CacheItem.CacheState status = cacheMap.getStatus(sourceUrl);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev662530.app842556.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", sourceUrl);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev662530.app842556.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	// --- Cache management ---

	public final boolean deleteCachedFile(final String sourceUrl)
	{
		// Returns true whenever the item was available, even if its path is empty or the file is
		// already gone; false means there was nothing to delete or caching is not allowed.
		if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0 && CachePolicy.isAllowed())
		{
			if (cacheMap.isAvailable(sourceUrl))
			{
				final String path = cacheMap.getPath(sourceUrl);
				if (path != null && path.length() > 0)
				{
					File fCache = new File(path);
					if (fCache.exists())
					{
						// Deletion runs as an asynchronous task. Only its callback clears
						// availability, resets the status to READY and broadcasts DELETED or an
						// error, so the return value does not mean the delete has finished.
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
						{
							@Override public void onDeleteResult(boolean result)
							{
								if (result)
								{
									cacheMap.setAvailable(sourceUrl, false);
									cacheMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
									broadcastDeleted(sourceUrl, path);
								}
								else
									broadcastErrorMessage(sourceUrl, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						// When the file is already missing, the map is corrected at once and no
						// broadcast is sent.
						cacheMap.setAvailable(sourceUrl, false);
						cacheMap.setStatus(sourceUrl, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * These accessors delegate to the current map. Before creation or after destroy they fall back
	 * to false, an empty path or CacheItem.empty(); the setters do nothing.
	 */
	public final boolean isTracked(String sourceUrl)
	{
		return (cacheMap == null) ? false : cacheMap.isTracked(sourceUrl);
	}

	public final boolean isAvailable(String sourceUrl)
	{
		return (cacheMap == null) ? false : cacheMap.isAvailable(sourceUrl);
	}

	public final String getPath(String sourceUrl)
	{
		return (cacheMap == null) ? "" : cacheMap.getPath(sourceUrl);
	}

	public final CacheItem getItem(String sourceUrl)
	{
		return (cacheMap == null) ? CacheItem.empty() : cacheMap.getItem(sourceUrl);
	}

	public final void setAvailable(String sourceUrl, boolean available)
	{
		if (cacheMap != null)
			cacheMap.setAvailable(sourceUrl, available);
	}

	public final void setStatus(String sourceUrl, CacheItem.CacheState status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(sourceUrl, status);
	}

	public final void setProgress(String sourceUrl, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(sourceUrl, progress);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands clients a binder wrapping this instance, so bound callers use the
		// AudioCacheControl methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only on Android O and later, and the builder's "audio_cache" id must
		// match this one. Low importance with no lights, vibration or badge keeps download notices
		// quiet, and they are hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// AudioCacheMap.EMPTY is replaced by a private map so status changes on it reach this
		// instance's listener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only once per instance. Registering the saver and loader
		// receivers also resets the in-flight names, so a name left from before cannot block a new
		// save or load.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev662530.app842556.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev662530.app842556.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev662530.app842556.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app842556.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so that no late broadcast acts on a map that is about
		// to be detached.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Any unsaved change is handed to the saver service before the map is released.
		persistCurrentMap();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.fileRemovedListener = null;
		}
		// Registered maps outlive this instance because the registry is static. Listeners that
		// still point at this instance are cleared so those maps stop calling into a destroyed
		// service.
		if (cacheMaps != null)
		{
			for (AudioCacheMap map : cacheMaps.values())
			{
				if (map.statusListener == statusListener)
					map.statusListener = null;
				if (map.fileRemovedListener == mapListener)
					map.fileRemovedListener = null;
			}
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string. START and SET_ITEM do nothing beyond keeping the
		// service started.
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev662530.app842556.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (action.equals("com.mivorio.dev662530.app842556.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. With ONLY_IF_CHANGED
			// set, the save runs only when isDirty is true; otherwise it always runs.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.ONLY_IF_CHANGED", false);
			boolean wasChanged = onlyIfChanged ? isDirty() : true;
			if (wasChanged)
				saveFile(fileName);
		}
		else if (action.equals("com.mivorio.dev662530.app842556.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			loadFile(fileName);
		}
		else if (action.equals("com.mivorio.dev662530.app842556.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD"))
		{
			String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.OVERWRITE", false);
			boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT");
			startDownload(sourceUrl, overwrite, isAutoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev662530.app842556.AudioCache.action.DELETE"))
		{
			String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
			deleteCachedFile(sourceUrl);
		}

		// Tells the system not to recreate the service after it is killed unless a new start
		// request arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Handles loader results. A LOADED result is either a merge of another file into the current
	 * map or the completion of a normal load of the current file. Cancel, not-found and error
	 * results are reported only for the in-flight load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean isMerge = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.MERGE_AND_DELETE", false);
					// Merge branch: the map registered under the loaded name absorbs the current
					// map's entries, becomes current and is re-registered under currentFileName.
					// The merged file is then deleted from app storage, flagged "notfound_" so it
					// is not merged again, and dropped from the registry.
					if (isMerge)
					{
						boolean merged = false;
						if (fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap loadedMap = getCacheMap(fileName);
							if (loadedMap != null)
							{
								if (loadedMap != null)
								{
									loadedMap.fileRemovedListener = mapListener;
									loadedMap.statusListener = statusListener;
									if (loadedMap != cacheMap && cacheMap != null)
										loadedMap.merge(cacheMap);
									cacheMap = loadedMap;
									putCacheMap(currentFileName, cacheMap);
								}
								// getFileStreamPath resolves the bare name inside the app's
								// private files directory, where the cache files are kept.
								File fFile = getFileStreamPath(fileName);
								String toPath = fFile.getAbsolutePath();
								if (fFile.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override public void onDeleteResult(boolean result)
										{
											// The result of deleting the merged file is ignored
										}
									});
									// The delete result is not checked; the not-found flag set
									// next already stops further merge attempts for this name.
									deleteTask.execute(toPath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0 && cacheMaps != null)
									cacheMaps.remove(fileName);
								merged = true;
							}
						}
						if (merged)
						{
							// Stamping lastUpdateTime marks the combined map dirty, so the next
							// persist writes it out.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// A plain load is accepted only if it is still the current file. Merging
						// folds any entries added during the load into the loaded map.
						switchCurrentFile(fileName, true);
						if (fileName.equals(queuedFileName))
							queuedFileName = "";
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				// Cancellation is reported only for the load this service is waiting on.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only recorded, so later mergeCache calls skip
				// it. A missing file during a plain load is reported as an error.
				if (isMerge)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are not broadcast; only the in-flight plain load reports
				// them.
				if (!isMerge && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles saver results for the in-flight save name only. Each outcome clears savingFileName
	 * and then starts any queued load, which keeps a load from overlapping a save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ---------- Cache handling ----------
			if ("com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// A save time later than lastUpdateTime makes isDirty false until the next
					// status change.
					lastSaveTime = System.currentTimeMillis();
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent2);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader events. A result for the current cache file, or for a URL the current map
	 * tracks, updates the map, and only downloads counted as current or pending release a slot.
	 * DOWNLOADED results for other cache files are forwarded to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean decrementActive;
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.AUDIO_CACHE_FILENAME");
			// Compares the cache file recorded when the download started with the current one; a
			// switch in between makes this false.
			boolean isCurrentCache = (fileName != null && fileName.equals(currentFileName));

			if ("com.mivorio.dev662530.app842556.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					if (isCurrentCache || cacheMap.isTracked(sourceUrl))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.TO_PATH");
						cacheMap.setStatus(sourceUrl, CacheItem.CacheState.DOWNLOADING);
						// Recording the URL as pending ensures a later DOWNLOADED, CANCELLED or
						// ERROR for it releases a slot.
						addPendingDownload(sourceUrl);
						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev662530.app842556.AudioCache.broadcast.DOWNLOADING");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", sourceUrl);
						intent2.putExtra("com.mivorio.dev662530.app842556.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			}
			if ("com.mivorio.dev662530.app842556.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					if (isCurrentCache || cacheMap.isTracked(sourceUrl))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.TO_PATH");
						cacheMap.setAvailable(sourceUrl, true);
						cacheMap.setStatus(sourceUrl, CacheItem.CacheState.DOWNLOADED);
						boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
						if (isAutoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Computed before the URL leaves the pending set, because isPending would
						// return false afterwards and the slot would never be released.
						decrementActive = isCurrentCache || isPending(sourceUrl);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(sourceUrl, toPath);
						if (decrementActive)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								persistCurrentMap();
								stopForeground(true);
							}
						}
					}
					// A job tagged with another cache file is recorded in that file by the updater
					// service. If the URL is also tracked here, both blocks run; the pending entry
					// is already removed, so the updater's SAVED branch does not release a second
					// slot.
					if (!isCurrentCache)
					{
						// Ask the updater service, running in the foreground, to record the downloaded file
						// in the specified audio cache
						String toPath = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && sourceUrl != null && !sourceUrl.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent intent2 = new Intent("com.mivorio.dev662530.app842556.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								intent2.putExtras(intent.getExtras());
							intent2.putExtra("com.mivorio.dev662530.app842556.extra.AUDIO_CACHE_FILENAME", fileName);
							intent2.putExtra("com.mivorio.dev662530.app842556.extra.KEY", sourceUrl);
							intent2.putExtra("com.mivorio.dev662530.app842556.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, intent2);
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					if (isCurrentCache || cacheMap.isTracked(sourceUrl))
					{
						long completed = intent.getLongExtra("com.mivorio.dev662530.app842556.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.mivorio.dev662530.app842556.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.TO_PATH");
						String toFile = "";
						if (toPath != null)
						{
							// Takes the text after the last '/', or after the last '\' if there is
							// no '/'. For example, "/cache/x/a.mp3" gives "a.mp3", and a path with
							// no separator is shown whole.
							int slash_index = toPath.lastIndexOf('/');
							if (slash_index < 0)
								slash_index = toPath.lastIndexOf('\\');
							if (slash_index >= 0)
								toFile = toPath.substring(slash_index + 1);
							else
								toFile = toPath;
						}
						// The byte counts are cast to int for the progress bar, and the
						// notification id is the one given to startForeground, so this updates the
						// ongoing notification in place.
						Notification notification = getNotificationBuilder()
								.setContentText(toFile)
								.setProgress((int)max, (int)completed, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					if (isCurrentCache || cacheMap.isTracked(sourceUrl))
					{
						// The status is updated for any matching event, but a slot is released
						// only for downloads counted as current or pending.
						cacheMap.setStatus(sourceUrl, CacheItem.CacheState.CANCELLED);
						if (isCurrentCache || isPending(sourceUrl))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(sourceUrl);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								persistCurrentMap();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.FileDownloader.broadcast.ERROR".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					if (isCurrentCache || cacheMap.isTracked(sourceUrl))
					{
						cacheMap.setStatus(sourceUrl, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
						// The downloader's own message is forwarded when present; otherwise the
						// generic error with an empty file is sent.
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastErrorMessage(sourceUrl, errorMessage);
						else
							broadcastError();
						if (isCurrentCache || isPending(sourceUrl))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(sourceUrl);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								persistCurrentMap();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads recorded in another cache file. A SAVED result fires
	 * any autoplay intent and always broadcasts DOWNLOADED. Every result releases a slot only
	 * while the URL is still pending, which avoids counting it twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.KEY");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// A cancelled pending intent is ignored; the download is still
								// reported below.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					if (isPending(sourceUrl))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(sourceUrl, toPath);

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCurrentMap();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(sourceUrl, toPath);
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.KEY");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					// Cancellation and error from the updater send no broadcast; they only release
					// the pending slot.
					if (isPending(sourceUrl))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCurrentMap();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String sourceUrl = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.KEY");
				if (sourceUrl != null && sourceUrl.length() > 0)
				{
					if (isPending(sourceUrl))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCurrentMap();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
