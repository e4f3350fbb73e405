/*
 * Shows one fixed set of audio tracks as a list and controls playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is built in onCreate from
 * string-array resources, or, when it is expandable, it is loaded, expanded and saved by the
 * playlist manager service. That service's local broadcasts reach PlaylistManagerReceiver, which
 * replaces the playlist field, passes it to the player and refreshes the adapter. onStart binds
 * both services and registers three receivers, and onStop unbinds and unregisters them. Player
 * broadcasts drive the seek bar, time labels, title and play/pause buttons only while the player's
 * playlist matches this screen's. Shuffle and repeat modes live in shared preferences and are
 * copied to both the local and the player's playlist.
 */
package com.mivorio.dev662530.app842556;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the bottom control buttons and as the adapter's row-tap and
 * row-menu listener; updateAdapter passes this activity in for those roles when it builds the
 * PlaylistAdapter.
 */
public class Audio374370 extends MivorioActivity 
implements View.OnClickListener,  PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener 
{

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}



	/**
	 * Receives the intent broadcasts from Audio service These intents signal
	 * that something has changed.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is checked against the same strings that onStart adds to this receiver's
			// IntentFilter. Broadcasts that arrive while this screen's list is not the one in the
			// player are dropped before any branch runs.
			final String action = intent.getAction();

			// Not our playlist active
			if (!isPlayingThisPlaylist())
				return;

			// A null or empty text becomes the no-track string. For a real title, while the
			// service reports Stopped and the label shows anything other than the no-track string,
			// the title is replaced by an empty string, so a stopped player does not keep showing
			// the last track name.
			if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");

				if (trackTitle == null) {
					trackTitle = getString(R.string.no_track);
				} else if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null) {
							if (!statusText
									.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}

				setTrackTitle(trackTitle);

			} else if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the STATE extra is missing or is not the exact name of a
				// PlayerState constant, so the service must send the constant name unchanged.
				AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);

				switch (playbackState) {
				// The seek bar is looked up again here because onStop nulls the cached reference.
				// Progress and the time label go back to zero, and the title is blanked unless it
				// already shows the no-track text.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					startBlink();
					if (statusText != null) {
						if (!statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				// refreshPlaybackUi re-reads duration, position and title from the service and may
				// schedule progressUpdater. startBlink then stops any paused-state blinking and
				// leaves the time label visible.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startBlink();
					break;

				// Paused is the one state that starts blinkTicker, which toggles the current-time
				// label on each tick; the other states stop it through startBlink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTicker != null) {
						blinkTicker.start();
					}
					break;

				// While preparing, the title comes straight from the service, the pause button is
				// shown as if playing, and the position display is reset to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);		
					}
					setCurrentTime("0:00");
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the adapter can reflect which track
				// is playing, paused or stopped.
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The same SEEK_POSITION value feeds both the seek bar, whose maximum
				// refreshPlaybackUi sets from getDuration, and the formatted time label. Without a
				// seek bar the broadcast is ignored.
				if (seekBar != null) {

					int pos = intent
							.getIntExtra(
									"com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);

					setCurrentTime(TimeFormatter.format(pos));
				}

			} else if ("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)) {

			}

			else if ("com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title slot. setTrackTitle also stores the text in
				// statusText, so the later now-playing and Stopped handling compare against it.
				String status = intent
						.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");

				if (status != null)
				{
					setTrackTitle(status);
				}
			}

		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist, replacing this screen's playlist with the
	 * manager's current one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Are we playing this activity's playlist?
				boolean playingThisActivity = true;

				// Because && binds tighter than ||, this reads as: no service, or a service
				// holding a non-null playlist that does not match ours. A service whose playlist
				// is still null therefore counts as playing this screen's list and receives the
				// loaded list below.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					playingThisActivity = false;
				}

				// The saved repeat and shuffle modes are read before the playlist field is
				// replaced and are then stamped onto the loaded list, so the preferences win over
				// whatever modes the file carried.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Keep the Activity's playlist in synch with the service's one
				final Playlist playlistFromManager = Audio374370_PlaylistManager
						.getCurrentPlaylist();

				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is handed the new list first. updateAdapter then points the rows
					// at it and may start autoPlayTrack, and savePlaylist writes the loaded list
					// back through the manager.
					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();

					// audioService is non-null here because playingThisActivity is false whenever
					// the service is null.
					if (playingThisActivity) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

					}

					// The UI refresh stops blinking through startBlink, so a player paused on this
					// list gets its blink restarted afterwards.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (blinkTicker != null) {
									blinkTicker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Attempt to expand playlist
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Are we playing this activity's playlist?
				boolean playingCurrentActivity = true;
				// Same reconciliation as the LOADED branch, except that the list is not saved
				// here, since the EXPAND intent already asks the manager to save after expanding.
				// The refresh spinner is stopped whether or not the manager produced a list.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					playingCurrentActivity = false;
				}

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Keep the Activity's playlist in synch with the service's one
				final Playlist playlistFromManager = Audio374370_PlaylistManager
						.getCurrentPlaylist();

				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (playingCurrentActivity) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name. Only an expansion
				// failure changes the UI, by stopping the spinner that expandPlaylist started.
				String status = intent
						.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistManagerStatus = PlaylistStatus
							.valueOf(status);

					switch (playlistManagerStatus) {
					case ERROR_SAVING:

						break;
					case ERROR_LOADING:

						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR"
					.equals(action)) {

			}

		}

	}

	/**
	 * Background pass that reconciles the cache service's records for the tracks of owner's
	 * playlist with the files on disk and with the player's state, returning whether any record
	 * changed. owner must be assigned before execute, and owner.playlist and owner.cacheService
	 * must both be set for any work to happen.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio374370 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = owner.playlist;
			boolean changed = false;
			if (currentPlaylist != null && owner.cacheService != null)
			{
				// Both policy flags are read once per run, so a change made during a run takes
				// effect on the next pass.
				boolean storageAvailable = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// When another playlist is playing, currentItem is the empty item. The
					// playingThis checks below then keep any track of this list from being treated
					// as the current one.
					boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.matches(currentItem);
							if (owner.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A deleted file takes two runs to settle. A record that is
								// available but whose file is gone, or whose cache storage is off,
								// is first marked unavailable. On the next run it is unavailable
								// with state DOWNLOADED, so it is reset to NONE, unless the file
								// is back, in which case it is marked available again.
								if (cacheItem.available)
								{
									if (!(storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)))
									{
										owner.cacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName))
										owner.cacheService.setAvailable(uri, true);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued tracks start downloading unless
								// they are not downloadable or are live streams. Otherwise a
								// record still marked PLAYING or STREAMING that is not the current
								// track of this playing list is moved to STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
										owner.cacheService.downloadFile(track.uri);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent))
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of this list gets its record set to STREAMING,
							// PLAYING or PAUSED from the player, whether or not isTracked returned
							// true for it above. A stopped player leaves the record unchanged.
							if (playingThis && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else
				{
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (owner.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.available)
								{
									if (!(storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)))
									{
										owner.cacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName))
										owner.cacheService.setAvailable(uri, true);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			// The Boolean is read back in onPostExecute; false means no record was touched.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task or an unchanged cache skips the redraw; otherwise all rows are
			// rebound so they reflect the new cache records.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Builds the share text for one track. With a title, a non-empty artist, album and year are
	 * appended in that order, comma-separated, inside parentheses: title Intro, artist Band, album
	 * Live and no year give Intro (Band, Live). Remote items then get a space and their uri
	 * appended. Without a title the uri alone is used. An empty result returns an empty string
	 * instead of the listening_to wrapper, and callers then use a fallback title.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + item.uri;
				}
				text = title;
			} else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Runs the sound-assignment flow once write-settings access is settled. type is 1 for
	 * ringtone, 2 for notification and 3 for alarm, and it doubles as the permission request code,
	 * which is how onRequestPermissionsResult knows which sound to set. The type and index are
	 * stored first so the dialog callbacks and the permission result can use them. They go back to
	 * -1 once the flow ends or is declined.
	 */
	private void handleStoragePermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		int permission = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");

		// See if we still have permission to write to files
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the user confirms first. OK repeats the
			// request with the stored type as request code, while Cancel or back clears the
			// pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Request permission again
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(Audio374370.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}

			// No permission and no reason why needed
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		// We already have permission
		else
		{
			// Permission is already held, so the sound is set right away. An unknown type does
			// nothing but still clears the pending values.
			switch (type)
			{
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing the threshold as
	 * MAX_AGE_MILLISECS. onCreate and onRestart pass one day (24 * 60 * 60 * 1000 = 86,400,000
	 * ms), and onCreate passes 0 while track info is being restored. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long oldThresholdMillisec)
	{
		final Intent serviceIntent = new Intent(
				"com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.action.LOAD",
				null, this, Audio374370_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME",
				"Audio374370_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS",
				oldThresholdMillisec);
		startService(serviceIntent);
	}

	/**
	 * Takes the result of a track-info fetch and posts the dialog work to handler so it runs on
	 * the main thread. The loader and pending item are cleared first, so cancelling the progress
	 * dialog afterwards finds no loader and does nothing.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);

					// info is compared by reference with TrackInfo.empty(). With real info, a
					// non-empty stream title is shown two line breaks below the item title. The
					// stream block becomes five lines: online status, current and unique
					// listeners, peak, maximum and bitrate.
					if (info != null && info != TrackInfo.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");

						String trackTitle = info.getStreamTitle();

						if (trackTitle.length() > 0) {
							trackTitle = item.title + lineSeparator
									+ lineSeparator + info.getStreamTitle();
						} else {
							trackTitle = item.title;
						}

						trackInfoTitle = trackTitle;

						String status = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String currentListeners = getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListeners = getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate = getString(
								R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = status + lineSeparator
								+ currentListeners + lineSeparator
								+ peakListeners + lineSeparator
								+ maxListeners + lineSeparator + bitrate;

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for every item shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only when it is set.
					showDialog(AUDIO_TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}

			});
		}
	}

	/**
	 * SHUFFLE only tints the existing icon with activeColor. SEQUENTIAL and any other value reset
	 * the shuffle icon and tint it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(activeColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}

		}

	}

	/**
	 * Applies the mode to the local list, reshuffling it for SHUFFLE, then to the service's list.
	 * The service list is reshuffled only when its order differs from the freshly shuffled local
	 * list, or when there is no local list. The mode name is stored under PLAYLIST_MODE for
	 * loadShuffleMode, and a toast appears for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!serviceList.hasSameOrder(playlist))
					{
						serviceList.shuffle();
					}
				} else
				{
					// reshuffle
					serviceList.shuffle();
				}

			}
		}

		updateShuffleIndicator(mode);

		// Save to preferences
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings
					.edit();
			if (editor != null)
			{
				editor.putString(
						"PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}

		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}

	}

	/**
	 * OFF and unknown values use the plain repeat icon in inactiveColor. ALL_TRACKS uses the same
	 * icon in activeColor, and its second setColorFilter call replaces the first. ONE_TRACK
	 * switches to the repeat-one icon in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(
						this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}

		}

	}

	/**
	 * Updates the service and the local list, redraws the indicator and stores the mode name under
	 * REPEAT_MODE for loadRepeatMode. The menu handlers pass a null message, so only the indicator
	 * button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save to preferences
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings
					.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE", mode.name());
				editor.commit();
			}

		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}

	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
	 * Back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible whenever both buttons exist. Pause appears only
	 * when playing is true and the service's list matches this one, so playback of another
	 * screen's list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Only show the pause button when this playlist is the one playing
		boolean show = false;
		if (playing)
		{
			if (isPlayingThisPlaylist())
			{
				show = true;
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show) {
				playButton
						.setVisibility(View.GONE);
			} else {
				playButton
						.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show) {
				pauseButton
						.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml. While lastBadHtml is null,
	 * any non-null uri counts as new, and a null uri is never new. onPrepareDialog uses the result
	 * to decide whether a live stream gets a network fetch.
	 */
	private boolean isNewBadHtml(String curHtml)
	{
		boolean isNewHtml = false;
		if (curHtml != null)
		{
			isNewHtml = !curHtml.equals(lastBadHtml);
		}
		return isNewHtml;
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult recognises. The stored type and
	 * index survive that round trip, and Cancel or back clears them.
	 */
	private void handleWriteSettingsPermission(int type, final int index)
	{

		pendingRingtoneType = type;
		pendingTrackIndex = index;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				// If user has choosen to go to permission system
				case DialogInterface.BUTTON_POSITIVE:

					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:"
							+ "com.mivorio.dev662530.app842556"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// fall through
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}

			}

		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);

	}

	/**
	 * Reuses one Toast so repeated taps replace the visible text instead of queuing new toasts.
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text)
	{
		if (text != null)
		{
			if (text.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "",
							Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * A star of -1 means no color was supplied, so activeColor is taken from the toolbar theme if
	 * the attribute resolves; otherwise the current value stays. inactiveColor starts equal to
	 * activeColor and becomes the theme's secondary text color when a toolbar theme exists.
	 * Buttons and time labels use activeColor, and the shuffle and repeat indicators start in
	 * inactiveColor until their update methods run.
	 */
	private void applyThemeColors(int star)
	{
		if (star == -1) {
			int theme = ThemeUtils.getAttrResourceId(
					this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = star;
		}

		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, theme),
					activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(
					activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);

		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(
					activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView btnPrev = (ImageView) findViewById(R.id.prev);
		if (btnPrev != null)
		{
			btnPrev.setColorFilter(activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);


		}

		ImageView btnNext = (ImageView) findViewById(R.id.next);
		if (btnNext != null)
		{
			btnNext.setColorFilter(activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);

		}

		ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null)
		{
			btnShuffle.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null)
		{
			btnRepeat.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}

	}

	/**
	 * Checks, in order, for mounted external storage, a valid index, a non-live track and, for
	 * ringtones, telephony. The first failing check shows a toast. Otherwise the file work goes to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 * getRingtoneTypeName throws for any type other than ringtone, notification or alarm.
	 */
	private void setTrackAsSound(int index, int type) {
		// Make sure external storage is available
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, errorMessage,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				// can not create ringtone for live streams
				if (item.type.isLiveStream()) {
					Toast.makeText(
							Audio374370.this,
							getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
				} else

				// Ringtones need telephony
				if (!hasTelephony()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							Audio374370.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(
							Audio374370.this,
							SetRingtoneService.class);

					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM",
									item);
					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE",
									type);
					startService(serviceIntent);
				}

			} else {
				Toast.makeText(Audio374370.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Looks the label up lazily and caches it; without the view the text is dropped.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the row at index. The item is read from the adapter, so recyclerView must already
	 * exist. The whole local list is handed to the service before the PLAY intent with TRACK_INDEX
	 * starts, and titleView is cleared so the next setTrackTitle finds it again. If the service is
	 * not bound yet, the same intent is used to bind; otherwise the UI is refreshed here because
	 * onServiceConnected will not fire again.
	 */
	private void playTrack(final int index)
	{

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter
					.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra(
					"com.mivorio.dev662530.app842556.extra.TRACK_INDEX",
					index);

			startService(serviceIntent);
			titleView = null;

			// might have been pressed the first time before the serviceBound
			if (!serviceBound) {
				serviceBinding = true;

				bindService(serviceIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// Will not get onServiceConnected so must do this
				refreshPlaybackUi();
			}

		}

	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lower-cases the prefix, giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);

		}

		return getString(typeId);
	}

	/**
	 * statusText mirrors the label so other methods can check whether it shows the no-track
	 * string. It is set even when the view is missing, and it is saved across recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Starts a full rebuild of the list from the four string-array resources. A PlaylistExpander
	 * describing the list, with the saved modes and the class name as id, becomes the manager's
	 * current playlist before the EXPAND intent goes out. The intent names the arrays and asks the
	 * manager to save the JSON file afterwards. The spinner is stopped by the PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast, or in onStop.
	 */
	private void expandPlaylist()
	{
		final Intent serviceIntent = new Intent(
				"com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio374370_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);

		builder.path = "Audio374370/playlist_842556_662530_374370";

		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.id = getClass().getName();

		Audio374370_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent
				.putExtra(
						"com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio374370_track_files);
		serviceIntent
				.putExtra(
						"com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio374370_track_titles);
		serviceIntent
				.putExtra(
						"com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio374370_track_descriptions);
		serviceIntent
				.putExtra(
						"com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio374370_track_types);

		serviceIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME",
				"Audio374370_playlist.json");

		serviceIntent.putExtra(
				"com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. The saved listIndex
	 * scroll position is restored from the activity-private preferences written by
	 * savePlaybackState. autoPlayTrack, or a pending refresh that plays track 0, starts only if
	 * the service is stopped or is paused on a different list. In that block the request is
	 * cleared either way, so it is tried once.
	 */
	void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		PlaylistAdapter existingAdapter;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this, this, playlist,
							R.layout.audio_list_row_audio374370));
		}
		else
		{
			existingAdapter = (PlaylistAdapter) recyclerView.getAdapter(); 
			{
				if (existingAdapter != null)
				{
					existingAdapter.setPlaylist(playlist);
				}
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start playing immediately?

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisActivity = false;
				playingThisActivity = playlist
						.matches(audioService.getPlaylist());

				if ((audioService.isStopped() || (audioService.isPaused() && !playingThisActivity))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;

			}

			else if (pendingRefresh) {
				boolean playingThisActivity = false;
				playingThisActivity = playlist
						.matches(audioService.getPlaylist());

				if ((audioService.isStopped() || (audioService.isPaused() && !playingThisActivity))) {
					playTrack(0);
				}

				pendingRefresh = false;

			}
		}

	}

	/**
	 * The mode preferences go to this named file. savePlaybackState and updateAdapter use
	 * getPreferences instead, which is a separate file private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.mivorio.dev662530.app842556.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * getString has a default, so repeatMode is null only when getPrefs returns null. Then the
	 * local list, the service and finally OFF supply the mode. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{

		SharedPreferences settings = getPrefs();

		Playlist.RepeatMode repeatMode = null;

		if (settings != null) {
			String mode = settings.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		// Use value from the Playlist, if possible
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			// Use value from the service, if possible
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}

			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. The
	 * fallbacks apply only when there is no preferences object.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{

		SharedPreferences settings = getPrefs();

		Playlist.ShuffleMode shuffleMode = null;

		if (settings != null)
		{
			String mode = settings.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		// Use value from the Playlist, if possible
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}

			// Use value from the service, if possible
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}

			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) in the activity-private
	 * preferences; with a playlist it also stores the player state name and current index. Nothing
	 * is saved before layoutManager exists. updateAdapter reads listIndex back to restore the
	 * scroll.
	 */
	void savePlaybackState()
{
		if (layoutManager != null)
		{
			int first = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (first == RecyclerView.NO_POSITION)
			{
				first = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings
						.edit();
				if (editor != null) {
					// Save current list position
					editor.putInt("listIndex",
							first);

					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playerState
										.name());

						// Save play position
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());

					}

					editor.commit();
				}

			}
		}
}

	/**
	 * Binding callbacks for AudioService, whose binding is started by onStart or by playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{

			// The UI refresh and blink restart below read audioService, so it is assigned and
			// serviceBound set before they run.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) (binder.serviceRef.get());

			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {

					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTicker != null) {
							blinkTicker.start();
						}
					}

				}
			}

			// Keep the Activity's playlist in synch with the service's one
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list that matches ours, this screen
				// adopts the service's instance so the current index and state come from the
				// player, and the adapter follows it. If the service's list is null or empty, ours
				// is handed over. A non-empty service list belonging to another screen is left
				// alone.
				Playlist playlistFromManager = audioService
						.getPlaylist();

				if (playlistFromManager != null
						&& playlistFromManager.size() != 0) {

					if (playlist.matches(playlistFromManager)) {
						playlist = playlistFromManager;

						// invalidate service position
						audioService.retryCount = 0;

						audioService.setAutoResume(false);

						// Need to tell list adapter to update
						final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (listAdapter != null) {
							listAdapter
									.setPlaylist(playlistFromManager);
						}

					}
				} else {
					// Set new playlist
					audioService
							.setPlaylist(playlist);

					// invalidate service position
					audioService.retryCount = 0;

					audioService.setAutoResume(false);

				}

				// A track requested through the AutoPlayTrack extra starts here without the
				// stopped-or-paused checks that updateAdapter applies, and the request is then
				// cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);

					pendingRefresh = false;
				}

			}

			// The indicators are drawn from the saved preferences once the service is available.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}

	};

	/**
	 * The common cache file is selected before this screen's own cache file is merged into it.
	 * cacheBound is also set by onStart from bindService's return value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio374370_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// With cacheService null, the context menu falls back to sending intents to
			// AudioCacheService, and CacheSyncTask does no work.
			cacheBound = false;
			cacheHandle = null;
			cacheService = null;
		}

	};
	
	/**
	 * The SAVE intent carries only the file name. The list itself passes through the manager's
	 * static current playlist, which is set just before the service starts.
	 */
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent(
				"com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.action.SAVE",
				null, this, Audio374370_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME",
				"Audio374370_playlist.json");

		Audio374370_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	// Hands the given playlist to the service, keeping the current track and state if the service
	// is already playing the same list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// A service list that matches neither the playlist field nor newPlaylist is left
				// in place, and the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// with indexOf and then by uri. If the playing item sits at index 2 of the new
					// list, 2 becomes its current index. An index of -1 leaves the new list's
					// index as it was.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied from the service whenever the service already has a
				// list, including when the lists match.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no list at all gets the new list without any index or state copying.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise the cache service resolves the
	 * name to a path, which is checked on disk.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Every change to the bottom controls goes through this test. It is false while either the
	 * service or the local list is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService == null || playlist == null)
			return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		boolean playingThis = playlist.matches(servicePlaylist);
		return playingThis;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True while the track-info dialog is open. Its OK and cancel handlers clear it, and it is
	 * saved across recreation so onCreate can reload with a zero age threshold.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog opens and cleared
	 * when the result arrives, the fetch fails or the dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	BaseInfoTask trackInfoLoader;
	/**
	 * Uri compared by isNewBadHtml and saved under the LastBad7Html key; volatile makes a write on
	 * one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	private View dialogView;
	/**
	 * Scroll offset of the info dialog's scroll view. It is saved on recreation and applied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the info dialog sections; a null or empty value hides the matching section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True when Playlist.isExpandable says the track arrays need the playlist manager. The list is
	 * then loaded, expanded and saved through the manager instead of being built directly.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no sound request is in progress; otherwise the type is 1 to 3, as used by
	 * handleStoragePermission.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private MenuItem refreshItem; // need to keep a reference for animating
	private boolean progressPending; // need to wait for menu item to appear
	private boolean needRefreshAction;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset by the next onPause.
	 */
	private boolean configChanging;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Row to play once the playlist and service are ready, taken from the AutoPlayTrack extra; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStop unbinds even when
	 * onServiceConnected has not run yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;

	private boolean notificationSoundEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;

	private AudioCacheControl cacheHandle;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Resource id handed to TitleProvider when a share text has no track title; -1 is passed as
	 * is.
	 */
	int fallbackTitleRes = -1;

	/**
	 * Views looked up lazily by the methods that use them. seekBar and titleView are dropped in
	 * onStop and found again on next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	private static boolean enabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio374370_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Colors used by applyThemeColors and the indicators until a theme or toolbar swatch supplies
	 * other values.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	private String statusText;

	/**
	 * A color of -1 means the swatch has no background color, so the controls bar keeps its own.
	 * titleColor follows the -1 rule of applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1) {
			toolbarColor = color;
			{
				LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
				if (bottomBar != null)
				{
					bottomBar.setBackgroundColor(toolbarColor);
				}
			}
		}

		applyThemeColors(titleColor);

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the track-info state and the spinner and refresh flags that onCreate reads back. The
	 * dialog's scroll offset is read from its scroll view at this moment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && dialogView != null) {
			View decorView = dialogView
					.findViewById(R.id.scrollview);
			if (decorView != null) {
				trackInfoScrollY = decorView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Each entry uses the group id to name the action and the row position as its item id, which
	 * onContextItemSelected reads back. The ringtone entry also needs telephony; the other sound
	 * entries and the share entry depend only on their flags.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				

				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationSoundEnabled)
				{
					menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(SHARE_TRACK_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_share);
				}

			}

		}

	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * getItemId holds the row position set by onCreateTrackMenu, and getGroupId holds the action;
	 * an item id of -1 goes to the superclass. Cases that break without acting still reach the
	 * return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super
					.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case SHARE_TRACK_CONTEXT_GROUP_ID:
			// A track whose share text is empty is shared as listening_to with the fallback title
			// from TitleProvider.
			if (shareEnabled) {
				String pendingShareTrack = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingShareTrack = buildNowPlayingText(track);
						if (pendingShareTrack.length() == 0) {
							pendingShareTrack = getString(
									R.string.listening_to,
									TitleProvider.getTitle(
											this,
											fallbackTitleRes));
						}
					}

					else {
						Toast.makeText(
								Audio374370.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (pendingShareTrack != null) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");

					sendIntent.putExtra(Intent.EXTRA_TEXT, pendingShareTrack);

					startActivity(sendIntent);

					return true;
				}
			}

			break;

		// The sound types 1, 2 and 3 passed here match the ringtone, notification and alarm cases
		// of handleStoragePermission. If settings cannot be written yet, the write-settings screen
		// comes first and onActivityResult resumes the flow.
		case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
			if (ringtoneEnabled) {

				if (canWriteSettings()) {
					handleStoragePermission(
							1,
							position);
				} else {
					handleWriteSettingsPermission(
							1,
							position);
				}

				return true;
			}
			break;

		case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
			if (notificationSoundEnabled) {

				if (canWriteSettings()) {
					handleStoragePermission(
							2,
							position);
				} else {
					handleWriteSettingsPermission(
							2,
							position);
				}

				return true;
			}
			break;

		case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
			if (alarmEnabled) {

				if (canWriteSettings()) {
					handleStoragePermission(
							3,
							position);
				} else {
					handleWriteSettingsPermission(
							3,
							position);
				}
				return true;
			}
			break;

		// Only records the item and opens the progress dialog. onPrepareDialog then starts the
		// fetch, and showTrackInfo swaps in the result dialog.
		case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			if (playlist != null)
			{
				AudioItem info = playlist.getItem(position);
				if (info != null)
				{
					info.type.isLiveStream();
					trackInfoItem = info;
					showDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;

		case AUDIO_CONTEXT_MENU_PLAY_TRACK_GROUP_ID:
		case AUDIO_CONTEXT_MENU_PLAY_TRACK_PAUSED_GROUP_ID:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();

			return true;

		// Pause and stop act only on the row that is current in this list, and only while this
		// list is the one playing.
		case AUDIO_CONTEXT_MENU_PAUSE_TRACK_GROUP_ID:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
			{
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
			break;

		case AUDIO_CONTEXT_MENU_STOP_TRACK_GROUP_ID:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
			{
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
			break;

		// On the current row of the playing list, the player seeks to 0 and the cached progress is
		// cleared. On any other row only the cache record is reset. The rows are redrawn when an
		// adapter exists.
		case AUDIO_CONTEXT_MENU_RESET_TRACK_GROUP_ID:
			if (audioService != null && playlist != null)
			{
				boolean reset = false;

				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;

					// force reset
					audioService.setAutoResume(false);

					audioService.seekTo(0);

					if (cacheService != null)
					{
						// Updates cache record
						cacheService.setProgress(
								playlist.getUri(position), 0);

					}
					reset = true;

				}

				else if (cacheService != null)
				{
					// Updates cache record
					cacheService.setProgress(
							playlist.getUri(position), 0);
					reset = true;
				}

				if (reset) {

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}

				}

			}
			break;

		// A bound cache service downloads directly; otherwise a DOWNLOAD intent starts
		// AudioCacheService with AUTOPLAY false.
		case AUDIO_CONTEXT_MENU_CACHE_GROUP_ID:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);

				if (track != null
						&& track.isDownloadable()
						&& !track.type.isLiveStream()) {
					// Start service if required
					if (cacheService != null) {
						cacheService.downloadFile(track.uri);
						return true;
					}

					Intent serviceIntent = new Intent(
							"com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);

					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.FROM_URI",
									track.uri);
					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.AUTOPLAY",
									false);

					startService(serviceIntent);

					return true;
				}
			}
			break;

		case AUDIO_CONTEXT_MENU_CACHE_AND_PLAY_GROUP_ID:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);

				if (track != null
						&& track.isDownloadable()
						&& !track.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator, so two
					// downloads do not resolve to the same PendingIntent. The queued PLAY intent
					// carries the row index, the list id, the manager's action prefix and the
					// title, so the player can start the right track later.
					int uniqueIntentId = IdGenerator
							.next();
					Playlist intentPlaylist = playlist;
					final String trackTitle = track.title;

					Intent queuedIntent = new Intent(
							"com.mivorio.dev662530.app842556.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					queuedIntent.putExtra(
							"com.mivorio.dev662530.app842556.extra.TRACK_INDEX",
							position);
					queuedIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.PLAYER_TYPE",
									0);

					if (intentPlaylist != null) {
						queuedIntent
								.putExtra(
										"com.mivorio.dev662530.app842556.extra.PLAYLIST_ID",
										intentPlaylist.id);
					}

					queuedIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX",
									Audio374370_PlaylistManager
											.getActionPrefix());

					if (trackTitle != null
							&& !trackTitle.isEmpty()) {
						queuedIntent
								.putExtra(
										"com.mivorio.dev662530.app842556.extra.TITLE",
										trackTitle);
					}

					// lets the player service reload the playlist when the download completes
					Intent loadIntent = Audio374370_PlaylistManager
							.createLoadIntent(this,
									"Audio374370_playlist.json");
					queuedIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													this,
													IdGenerator
															.next(),
													loadIntent,
													0));

					// Add PendingIntent so service can start
					// PlayService when download complete
					PendingIntent autoplayIntent = PendingIntent
							.getService(
									this,
									uniqueIntentId,
									queuedIntent,
									0);

					if (autoplayIntent != null) {

						// With a bound cache service the download starts directly with the
						// autoplay intent. Otherwise the same intent travels as AUTOPLAY_INTENT
						// with AUTOPLAY true.
						if (cacheService != null) {
							cacheService
									.startDownload(
											track.uri,
											false,
											true,
											autoplayIntent);
						}

						else {
							Intent download = new Intent(
									"com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							download.putExtra(
									"com.mivorio.dev662530.app842556.extra.FROM_URI",
									track.uri);

							download.putExtra(
									"com.mivorio.dev662530.app842556.extra.AUTOPLAY",
									true);
							download.putExtra(
									"com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT",
									autoplayIntent);

							startService(download);
						}

						getEventName();
						getActivityTitleForAnalytics();

						return true;
					}

					Toast.makeText(
							Audio374370.this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();

					return true;
				}
			}
			break;

		case AUDIO_CONTEXT_MENU_CANCEL_CACHE_GROUP_ID:
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(position);

				if (track != null) {
					cacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;

		// Deletion goes to the bound service, or through a DELETE intent when no cache service is
		// bound.
		case AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP_ID:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);

				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(track.uri);
						return true;
					}

					Intent serviceIntent = new Intent(
							"com.mivorio.dev662530.app842556.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);

					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.FROM_URI",
									track.uri);

					startService(serviceIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the views, restores the saved dialog and spinner state, then obtains the playlist.
	 * Service binding and receiver registration are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio374370_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own
			// layout.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		View btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null)
		{
			btnPrev.setOnClickListener(this);
		}

		View btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null)
		{
			btnNext.setOnClickListener(this);
		}

		View btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}

		View btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);

		// The layout must contain the recycler, because the list code from here on expects
		// recyclerView to be set.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		// A restored dialog or a pending track-info fetch sets restoringTrackInfo, which forces a
		// zero-age load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

		}

		// optional params - could come from host activity
		Intent requestIntent = getIntent();

		if (requestIntent != null) {
			autoPlayTrack = requestIntent.getIntExtra(
					"AutoPlayTrack",
					-1);
			requestIntent
					.getBooleanExtra(
							"fromNotification", false);
		}

		pendingRefresh = false;
		// When the manager is idle, an expandable list is loaded from its saved file with the
		// one-day age (86,400,000 ms), or 0 while track info is being restored; otherwise the list
		// is built here from the resource arrays and shown. When the manager is busy, its pending
		// broadcast will supply the list, and a fresh start only recomputes whether the list is
		// expandable.
		if (!Audio374370_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio374370_track_types,
							R.array.Audio374370_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long thresholdMillisec = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || restoringTrackInfo) {
					thresholdMillisec = 0L;
				}

				loadPlaylist(thresholdMillisec);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);

				builder.path = "Audio374370/playlist_842556_662530_374370";
				Playlist.PlaylistExpander tracks = builder.fromResources(this,
						R.array.Audio374370_track_files,
						R.array.Audio374370_track_titles,
						R.array.Audio374370_track_descriptions,
						R.array.Audio374370_track_types);


				tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				tracks.shuffleMode = loadShuffleMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.id = getClass()
						.getName();

				playlist = tracks.build();

				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Check again
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio374370_track_types,
								R.array.Audio374370_track_files);
			}

			if (Audio374370_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);

	}

	private int displayRotation = -1;

	/**
	 * dialogView is kept because onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * offset. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case AUDIO_TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);

			dialogView = factory
					.inflate(
							R.layout.audio_track_info,
							null);

			return new AlertDialog.Builder(
					this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(dialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;

						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})

					.create();


		case AUDIO_TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog indeterminateDialog = new ProgressDialog(this);
			indeterminateDialog
					.setMessage(getString(R.string.getting_track_info));
			indeterminateDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and forgets the item. If
			// the result has already arrived, trackInfoLoader is null and nothing happens.
			indeterminateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog)
				{

					if (trackInfoLoader != null)
					{
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoItem = null;

						removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
					}
				}

			});
			return indeterminateDialog;

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * onPrepareDialog runs before every showing. The info dialog is filled from the trackInfo
	 * fields, and the progress dialog starts a fetch for trackInfoItem each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case AUDIO_TRACK_INFO_DIALOG:
			if (showingTrackInfo && dialogView != null) {
				TextView view = ((TextView) dialogView
						.findViewById(R.id.title_text));
				if (view != null) {
					boolean hasTitle = trackInfoTitle != null;
					if (hasTitle) {
						hasTitle = trackInfoTitle.length() > 0;
					}
					if (hasTitle) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(R.string.track_has_no_title);
					}
				}

				// Hide heading, line and text field if no content
				View heading = dialogView
						.findViewById(R.id.artist_heading);
				View line = dialogView
						.findViewById(R.id.artist_line);
				TextView text = (TextView) dialogView
						.findViewById(R.id.artist_text);

				// The artist, album, year, stream and description sections follow one pattern: the
				// heading, the divider line and the text are all hidden for null or empty text and
				// all shown otherwise.
				boolean hasText = trackInfoArtist != null;
				if (hasText) {
					hasText = trackInfoArtist.length() > 0;
				}
				if (!hasText) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				// Hide heading, line and text field if no content
				heading = dialogView
						.findViewById(R.id.album_heading);
				line = dialogView
						.findViewById(R.id.album_line);
				text = (TextView) dialogView
						.findViewById(R.id.album_text);

				hasText = trackInfoAlbum != null;
				if (hasText) {
					hasText = trackInfoAlbum.length() > 0;
				}
				if (!hasText) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				// Hide heading, line and text field if no content
				heading = dialogView
						.findViewById(R.id.year_heading);
				line = dialogView
						.findViewById(R.id.year_line);
				text = (TextView) dialogView
						.findViewById(R.id.year_text);

				hasText = trackInfoYear != null;
				if (hasText) {
					hasText = trackInfoYear.length() > 0;
				}
				if (!hasText) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				// Hide heading, line and text field if no content
				heading = dialogView
						.findViewById(R.id.shoutcast_heading);
				line = dialogView
						.findViewById(R.id.shoutcast_line);
				text = (TextView) dialogView
						.findViewById(R.id.shoutcast_text);

				hasText = trackInfoShoutcast != null;
				if (hasText) {
					hasText = trackInfoShoutcast.length() > 0;
				}
				if (!hasText) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				// Hide heading, line and text field if no content
				heading = dialogView
						.findViewById(R.id.description_heading);
				line = dialogView
						.findViewById(R.id.description_line);
				text = (TextView) dialogView
						.findViewById(R.id.description_text);

				hasText = trackInfoDescription != null;
				if (hasText) {
					hasText = trackInfoDescription.length() > 0;
				}

				if (!hasText) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(
								trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, after the new
						// description text has been laid out.
						final ScrollView decorView = (ScrollView) dialogView
								.findViewById(R.id.scrollview);

						if (decorView != null) {
							decorView.post(new Runnable() {
								@Override
								public void run() {

									decorView
											.scrollTo(
													0,
													trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;

		case AUDIO_TRACK_INFO_PROGRESS_DIALOG: {

			// Non-live items are fetched by an asset task or a remote task. Live streams are
			// fetched only when isNewBadHtml says the uri is new; otherwise the info dialog opens
			// with empty info.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (!item.type.isLiveStream()) {

					trackInfoItem = item;

					RemoteInfoCallback callback = new RemoteInfoCallback(
							this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoLoader = assetTask;

						try {
							String uri = item.uri;
							// The asset path is folder/uri when the list has a non-empty folder,
							// so folder f and uri a.mp3 give f/a.mp3; otherwise the uri is used
							// alone.
							String playlistPath = playlist != null ? playlist.folder : null;
							String assetPath = playlistPath != null
									&& !("".equals(playlistPath))
									? playlistPath + "/" + uri : uri;

							AssetFileDescriptor fd = getAssets()
									.openFd(assetPath);

							assetTask.execute(new AssetFileDescriptor[] { fd });

						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// error callback is posted to run after this method returns.
							e.printStackTrace();

							trackInfoLoader = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(
										new InfoLoaderErrorCallback(
												this,
												item));

							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoLoader = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}

				} else {

					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(
								this, item);

						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoLoader = streamTask;

						streamTask.execute(new String[] { item.uri });

					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}

			} else {
				// With no item to describe, MissingItemRunnable is posted to handler.
				if (handler != null)
				{
					handler.post(
							new MissingItemRunnable(
									this));

				}
			}

			break;
		}

		default:
			break;
		}

	}

	/**
	 * The share entry is pinned to the toolbar when shareVisible is set, and removed otherwise.
	 * refreshItem is kept only when the list is expandable. If startRefreshSpinner ran before the
	 * menu existed, progressPending is still true and the spinner starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null)
			{
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu
					.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean showMenu = super.onCreateOptionsMenu(inflater, menu, false);

		return showMenu;
	}

	/**
	 * Checks the shuffle and repeat radio entries from the saved preferences each time the menu
	 * opens. Any mode other than SEQUENTIAL counts as shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {

			SubMenu s = m.getSubMenu();
			if (s != null) {
				int checkItem = R.id.shuffle_mode_off;
				if (loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					checkItem = R.id.shuffle_mode_on;
				}

				MenuItem sub = s.findItem(checkItem);

				if (sub != null) {
					sub.setChecked(true);
				}

			}
		}

		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu s = m.getSubMenu();
			if (s != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int dst = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					dst = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					dst = R.id.repeat_mode_all;
					break;

				default:
					break;

				}

				MenuItem sub = s.findItem(dst);

				if (sub != null) {
					sub.setChecked(true);
				}

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Entries that leave handled false are also passed to the superclass. The two shuffle entries
	 * are among them, and so are the repeat entries when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The scroll position is saved before expanding, so updateAdapter can restore it when the
		// rebuilt list arrives.
		case R.id.refresh:
			// Save to preferences
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// Scrolls the current row to the top, or shows a toast when there is no current track.
		case R.id.goto_current_track:
			handled = true;
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				break;
			}
			Toast toast = Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG);
			toast.show();
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share:
			// With a loaded track in the service, the text is listening_to with the service's
			// title, unless that title is empty or the no-track string, followed by a space and
			// the uri for remote items. Without a loaded track, the local list's current item goes
			// through buildNowPlayingText. An empty result falls back to the title from
			// TitleProvider.
			String nowPlayingText = "";

			if (audioService != null && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				boolean haveTrackTitle = false;
				if (trackTitle != null) {
					if (trackTitle.length() > 0) {
						if (!trackTitle
								.equals(getString(R.string.no_track))) {
							haveTrackTitle = true;
						}
					}
				}

				if (haveTrackTitle) {
					nowPlayingText = getString(R.string.listening_to,
							trackTitle);

				}

				final AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					boolean haveTrackUrl = track.isRemote();

					if (haveTrackUrl) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += track.uri;
					}
				}
			}

			else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist
							.getCurrentItem());
				}
			}

			if (nowPlayingText
					.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						TitleProvider.getTitle(this,
								fallbackTitleRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {

				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(serviceIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any track-info fetch and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 comes from handleWriteSettingsPermission. If the grant now exists and a
	 * request is pending, the storage step resumes with the stored type and index; otherwise the
	 * pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returned from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type given to handleStoragePermission, and the track index
	 * comes from pendingTrackIndex. The pending values are cleared for every request code, granted
	 * or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	private static final int AUDIO_TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Context-menu group ids that onContextItemSelected switches on. The three sound groups are 1,
	 * 2 and 3, the same numbers used as sound types and permission request codes.
	 */
	private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;

	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_TRACK_CONTEXT_GROUP_ID = 4;

	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

	private static final int AUDIO_CONTEXT_MENU_CACHE_AND_PLAY_GROUP_ID = 11;
	private static final int AUDIO_CONTEXT_MENU_CACHE_GROUP_ID = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_CACHE_GROUP_ID = 13;

	private static final int AUDIO_CONTEXT_MENU_PLAY_TRACK_GROUP_ID = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_TRACK_PAUSED_GROUP_ID = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_TRACK_GROUP_ID = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_TRACK_GROUP_ID = 17;
	private static final int AUDIO_CONTEXT_MENU_RESET_TRACK_GROUP_ID = 18;
	private static final int AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP_ID = 19;

	/**
	 * Play hands the local list to the service and starts its current index. Previous and next go
	 * to the service while this list is playing; otherwise they only move the local cursor and
	 * redraw the rows. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
	 * toast for each step.
	 */
	@Override
	public void onClick(View v) {
		if (v != null)
		{
			int viewId = v
					.getId();

			switch (viewId) {

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					serviceIntent.putExtra(
							"com.mivorio.dev662530.app842556.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex()
									: 0));
					serviceIntent
							.putExtra(
									"com.mivorio.dev662530.app842556.extra.PLAYER_TYPE",
									0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();

				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);

				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(intent);

				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				break;

			case R.id.indicator_shuffle:
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:

				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;

				}

				break;

			default:
				break;

			}


		}
	}

	/**
	 * State is saved on every pause, so the scroll row and the current track survive leaving or
	 * recreating the screen.
	 */
	@Override
	protected void onPause()
	{

		super.onPause();
		savePlaybackState();
		

		configChanging = false;
	}

	/**
	 * configChanging is set here ahead of a configuration change and stays set until the next
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable lists, an EXPANDED status rebuilds the list and a SAVED status reloads it
	 * with the one-day age limit. Other statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio374370_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Re-expand playlist
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}

		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache task and removes the bindings and receivers set up in onStart. The seek bar and
	 * title view references are dropped here and looked up again when needed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio374370_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();

	}

	/**
	 * Binds the player with a START intent, binds the cache service and registers the three
	 * receivers, each only if not already done. It then refreshes the controls from whatever
	 * service reference is current.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// start the service if not already running.
			Intent serviceIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null,
					this, AudioService.class);

			serviceIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);

		}
		if (!cacheBound) {
			// bindService reports whether binding started, so a failed bind leaves cacheBound
			// false and is retried on the next onStart.
			cacheBound = bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374370.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();


	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The spinner is the refresh item's expanded action view. When that item does not exist yet,
	 * progressPending is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
{
		progressPending = refreshItem == null;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Also clears progressPending, so a menu created later does not start the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(
					refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Redraws the bottom controls from the service. Without a service, or while another list
	 * plays, everything resets to zero and the no-track title. Otherwise the seek bar range is the
	 * track duration, and a -1 position or duration shows 0:00. The title is taken from the
	 * service only when none is shown or it is the no-track text, and progressUpdater is scheduled
	 * while playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));
			startBlink();

			RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else {
			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());

				if (titleView == null || statusText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				} else if (statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int curPosition = audioService.getPosition();

				if (curPosition != -1) {
					seekBar.setProgress(curPosition);

					setCurrentTime(TimeFormatter.format(curPosition));
				} else {
					seekBar.setProgress(0);

					setCurrentTime("0:00");
				}

				curPosition = audioService.getDuration();

				if (curPosition != -1) {
					setTotalTime(TimeFormatter.format(curPosition));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				seekBar.setProgress(0);
			}

			// User drags update the time label at once but seek the player only while this list is
			// playing. Calls to setProgress from code pass fromUser false and are ignored here.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					if (fromUser && audioService != null) {
						// Only initiate user seeks when the player is ready
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Not implemented
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Not implemented
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		}

	}

	/**
	 * Polls the player position once a second and reposts itself while the player reports playing,
	 * so the loop ends by itself on pause or stop. It also ends once seekBar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();

					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTime(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				}
			}
		}
	};

	/**
	 * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {

		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * Stops blinkTicker and makes the current-time label visible, so the label is not left hidden
	 * mid-blink. It does nothing until the label has been looked up.
	 */
	void startBlink() {

		if (blinkTicker != null) {
			if (currentTimeView != null) {
				blinkTicker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Each tick flips the time label between visible and invisible. The ticker is started for the
	 * paused state and stopped by startBlink.
	 */
	private BlinkController blinkTicker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the activity, the main thread, and runnables posted by showTrackInfo and the dialog code run
	 * there.
	 */
	private final Handler handler = new Handler();

}
