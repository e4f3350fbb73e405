/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService by sending it start-service intents, while a bound AudioCacheService tracks
 * downloads of each track. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so the service fields are only usable between those two
 * calls. The playlist is either built straight from resource arrays or loaded, expanded and saved
 * by Audio374354_PlaylistManager, whose results come back as broadcasts that replace the playlist
 * and hand it to the service. Shuffle and repeat modes live in shared preferences and are pushed
 * to both the local and the service playlist. Setting a track as ringtone, notification or alarm
 * sound runs through a write-settings and then a storage permission step, with the pending choice
 * kept in fields across the asynchronous callbacks.
 */
package com.mivorio.dev662530.app842556;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

//
// View a list of audio tracks
//
public class Audio374354 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * literal "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when the swatch colour is not -1, and then painted onto
     * the music controls bar.
     */
    private int toolbarColor;

    // Region: Audio playback
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Region: Audio Cache service
    private AudioCacheService audioCacheService;

    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart only when null, unregistered
     * and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts;
     * registered in onStart and removed in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers register with it, so they only hear broadcasts
     * sent within this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption and cleared in onStop; its background loop checks isCancelled
     * before each playlist item, so a cancel ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;

    /* Region: Track info */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; read from the live view in onSaveInstanceState,
     * restored in onCreate and reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo and saved and restored with the instance state; an
     * empty or null value hides the matching section of the info dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; while it is non-null a fetch is pending, and onCreate
     * treats a restored value as a sign that track info was on screen.
     */
    AudioItem trackInfoItem;
    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled; cleared by showTrackInfo
     * once a result arrives.
     */
    BaseInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value makes isNewHtml false, so onPrepareDialog shows empty
     * info instead of starting a StreamInfoTask; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Chooses the route in onCreate: true sends loading, saving and expanding through the playlist
     * manager, false builds the playlist directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; the track info
     * listeners return early while it is true.
     */
    private boolean retainingInstance;
    /**
     * True while the info dialog should be on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * May be swapped for the service's own instance when both are the same playlist, after which
     * the activity and the service share one object and its current index.
     */
    private Playlist playlist;

    private AudioCacheControl cacheHandle;

    // Region: Services
    private boolean cacheServiceBound;

    /**
     * seekBar is nulled in onStop and looked up again by refreshPlaybackUi; the other views are
     * found lazily by their setters and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * 1 is ringtone, 2 notification sound and 3 alarm sound, -1 means nothing pending; it and
     * pendingTrackIndex carry the user's choice across permission dialogs and results and are
     * reset after each attempt or refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so quick repeated taps on shuffle or repeat update
     * one message instead of queueing several.
     */
    private Toast toast = null;

    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate always starts it as false.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when the refresh action is shown; expanding its action view is how progress is
     * displayed while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; otherwise onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Default icon colours used until applyThemeColors replaces them from the toolbar theme.
     */
    private int primaryIconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;
    /**
     * bindingStarted is set before bindService returns so onStart does not bind a second time
     * before onServiceConnected; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Each flag gates one context menu entry in onCreateTrackMenu and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Passed to TitleProvider to build fallback share text when no track text is available.
     */
    int lastStatusId = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing; saved and
     * restored across recreation.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

	/**
	 * Rotation of the default display as seen in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Read from the "AutoPlayTrack" intent extra, -1 meaning none; consumed once by the service
	 * connection or refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	// Region: Service connections service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the service taken from serviceRef, which can
			// yield null; the checks below guard for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The playback UI is refreshed before the playlist is reconciled, so a null or
			// unrelated service leaves the idle UI in place.
			refreshPlaybackUi();

			// When this playlist is paused in the service, the blinker makes the current time
			// flash until playback state changes.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Does the loaded playlist match what's playing in the audio service?
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist with retries reset and auto-resume off, so
				// it does not start playing by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// Is the playlist loaded the one in the audio service?
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-play track wins over refreshPending; both only act when a
				// playlist is loaded, and each is cleared after one use.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The indicators are redrawn from the saved preferences, not from the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Cache manager service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheServiceBound = true;
			// Each connection points the cache service at "audio_cache.dat" and then passes
			// "Audio374354_cache.dat" to mergeCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio374354_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// All cache references are dropped together so later calls see the service as absent
			// and take their fallback paths.
			cacheServiceBound = false;
			cacheHandle = null;
			audioCacheService = null;
		}

	};

	/* Start of audio blink stuff */
	private boolean blinkVisible = false;
	/**
	 * Each time the controller runs this runnable, the current time view is flipped between
	 * visible and invisible and blinkVisible is toggled for the next run.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Uses UI thread handler to refresh seek position
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
			// seekBar becomes null after onStop, so this return also ends the polling loop.
			if (audioService == null || seekBar == null)
				return;
			int seekPosition = audioService.getPosition();
			// A position of -1 means the service has none; passing -1 to setProgress relies on
			// ProgressBar clamping to its minimum.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition); // This will reset the progress bar
				setCurrentTime("0:00");
			}
			// The runnable reposts itself every 1000 ms only while the service is playing;
			// refreshPlaybackUi starts the loop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Yields "audio_event": "Audio" + "_event" is "Audio_event", lower-cased.
	 */
	private static String analyticsEventName() {
		return ("Audio" + "_event").toLowerCase();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio374354_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Builds the controls and list, restores track info and title state, then picks the playlist
     * source before theming the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar title
		setToolbarTitle(R.string.Audio374354_activity_title);

		// Configure playback controls
		ViewStub vstub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
		// from its layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
		if (vstub != null) {
			vstub.setLayoutResource(R.layout.music_controls);
			vstub.setInflatedId(View.NO_ID);
			View v = vstub.inflate();
			if (v == null) {
				vstub.setVisibility(View.GONE);
			}
		}

		// Set up playback button listeners
		if (playButton == null) {
			// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the
			// other buttons only need their listeners.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set up shuffle and repeat indicators
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that item changes do not alter its own size, so adapter updates skip
		// a full relayout of the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This local shadows the field and is also true when a fetch was pending, so a
		// half-finished info request still makes the playlist load with age 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reshows the last title text straight away, before any service connection arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// Only when the manager is not already loading or expanding does the activity choose a
		// route; otherwise it just reflects the running work.
		if (!Audio374354_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio374354_track_types, R.array.Audio374354_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Only show the refresh action if we're allowing expansion
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when track info
				// was showing or pending.
				long maxAgeMillisecs = 86400000; // 1 day
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAgeMillisecs = 0;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the same path and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio374354/playlist_842556_662530_374354";
				expander = expander.fromResources(this, R.array.Audio374354_track_files, R.array.Audio374354_track_titles, R.array.Audio374354_track_descriptions, R.array.Audio374354_track_types);
				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Only on a fresh create; a restored instance already read both flags from the bundle,
			// and the chained assignment sets both to the same value.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio374354_track_types, R.array.Audio374354_track_files);
			}
			// If we're already updating the playlist, show an indefinite progress spinner
			if (Audio374354_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// So the volume keys change the audio stream and not something else
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner into the content ad layout; onDelayedAdLoad repeats this call.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the rotation so we notice when it's been changed
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The default display can be null, leaving displayRotation at -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the icon colours from the toolbar theme.
		applyThemeColors(-1);
	}

    @Override
    protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist re-checks the manager's status: EXPANDED triggers a
		// fresh expand and SAVED a load with a one-day age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio374354_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and player state whenever the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is saving or expanding so a second request does not
		// race the one in progress.
		if (playlistExpandable) {
			if (!Audio374354_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Checking bindingStarted as well unbinds a connection that was requested but has not
		// connected yet.
		if (serviceBound || bindingStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes the next setTrackTitle and refreshPlaybackUi look the views up
		// again, and stops the progress polling.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled and the pending item dropped before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the two services and registers the receivers that onStop removes, then refreshes
		// the UI.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 0; bindingStarted is set first so a second onStart
		// before connection does not bind again.
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind leaves it false and
			// onStop does not try to unbind.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// One receiver hears all five service broadcasts and dispatches on the action string.
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app842556.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Force a refresh of the UI, but only if it's active
		refreshPlaybackUi();
	}

	@Override
	public final void onTrackClick(int uiPosition) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (uiPosition < 0) {
			return;
		}
		
		playTrackAt(uiPosition);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id carries the track index;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				// The ringtone entry only appears on devices with a phone radio.
				if (hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Entries from other menus have no track index and are passed to the superclass.
		final int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		boolean changed = false;
		// Groups 1 to 3 share one flow: if system settings are writable the storage step runs
		// next, otherwise the user is sent to grant write-settings first; the group number doubles
		// as the permission request code.
		switch (menuItem.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;

			case 2: // Notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				}
				break;

			case 3: // Alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				}
				break;

			case 4: // Share
				if (shareAllowed) {
					Intent shareIntent = null;
					int errorId = 0;
					// Share text is built from the chosen item; an empty result falls back to the
					// listening_to text with TitleProvider's title.
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String shareText = buildNowPlayingText(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TitleProvider.getTitle(this, lastStatusId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							errorId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorId = R.string.error_no_playlist;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					} else if (errorId != 0) {
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					return true;
				}
				break;

			case 6: // Track info
				// Track info stores the item and shows progress dialog 3, whose onPrepareDialog
				// starts the fetch.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				return true;

			// The PLAY intent is wrapped in a PendingIntent keyed by a fresh id from IdGenerator,
			// so PendingIntents for different downloads do not collapse into one; it also carries
			// a pending load intent for the saved playlist file.
			case 11: // Start web download with autoplay
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int notificationId = IdGenerator.next();
						Playlist playlistToSave = playlist;
						String trackTitle = item.title;
						Intent playIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
						if (playlistToSave != null) {
							playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID", playlistToSave.id);
						}
						String action = Audio374354_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX", action);
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio374354_PlaylistManager.createLoadIntent(this, "Audio374354_playlist.json");
						PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

						PendingIntent playIntentToSave = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (playIntentToSave != null) {
							// When the cache service is not bound, a DOWNLOAD start intent carries
							// the same URI and autoplay PendingIntent instead.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, playIntentToSave);
							} else {
								Intent intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", playIntentToSave);
								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case 12: // Start web download
				// Plain download without autoplay; live streams and non-downloadable items are
				// skipped.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

		case 13: // Cancel web download
			// Cancelling needs the bound cache service; there is no start-intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			return true;

			// Both groups play the row directly; the break leads to the final return true.
			case 14: // Start playback
			case 15: // Stream audio item
				playTrackAt(trackIndex);

				analyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case 16: // Pause audio item
				// Pause, stop and reset only act when this row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null) {
					boolean audioItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (audioItemIsPlaying) {
						audioService.retryCount = 0;

						audioService.setAutoResume(false);
						Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(broadcastIntent);

						break;
					}
				}
				break;

			case 17: // Stop audio item
				if (audioService != null && playlist != null) {
					boolean audioItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (audioItemIsPlaying) {
						audioService.retryCount = 0;

						audioService.setAutoResume(false);
						Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(broadcastIntent);
						break;
					}
				}
				break;

			case 18: // Reset audio item
				// A reset seeks to 0 when the row is playing and resets its cached progress either
				// way; the adapter is refreshed only when something changed.
				if (audioService != null && playlist != null) {
					boolean audioItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (audioItemIsPlaying) {
						audioService.retryCount = 0;

						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
					}
					if (changed) {
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete audio item
				// Deletes the cached copy through the bound service or, without it, through a
				// DELETE start intent.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
	 * makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.LOAD", null, this, Audio374354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374354_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the toolbar with an icon only when showShareAction is set;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// startProgressWhenReady is honoured here because updateRefreshItem could not expand the
		// item before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Scrolls the current track to the top of the list, or reports that there is none.
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// The shuffle items do not set handled, so after changing the mode they also reach the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share: {
				String shareText = "";
				// The service's now-playing text is used unless it is empty or the no_track text,
				// and a remote item's URI is appended; with no loaded track the playlist's current
				// item is used instead.
				if (audioService != null && audioService.isTrackLoaded()) {
					String message = audioService.getNowPlayingText();

					if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, message);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TitleProvider.getTitle(this, lastStatusId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.refresh:
				// Saves the scroll position before expanding so refreshPlaylistView can return to
				// it afterwards.
				savePlaybackState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				// Stop the audio service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, appends the URI for remote
	 * items and wraps the result in listening_to. For title "Song" and album "B" only, the text is
	 * "Song (B)"; with no title the URI alone is used; with neither the result is "" so callers
	 * can fall back.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		String trackTitle = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackTitle = audioItem.title;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = audioItem.title + " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackTitle += album;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else if (hasYear) {
							trackTitle += year;
						}
					}
					trackTitle += ")";
				}
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				trackTitle = audioItem.uri;
			}
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, ("material"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from setSoundWithPermission; the track is read from
		// pendingTrackIndex because the callback does not carry it, and an empty grantResults
		// counts as refusal.
		int type;
		switch (requestCode) {
			case 1: // Ringtone
				type = RingtoneManager.TYPE_RINGTONE;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, type);
				}
				break;

			case 2: // Notification sound
				type = RingtoneManager.TYPE_NOTIFICATION;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, type);
				}
				break;

			case 3: // Alarm sound
				type = RingtoneManager.TYPE_ALARM;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, type);
				}
				break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		// Reset the pending request code and track
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the write-settings screen started by requestWriteSettingsPermission; the setting
	 * itself is re-checked rather than trusting resultCode, and on success the storage step runs
	 * for the pending choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write settings permission request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The choice is stored first because the rationale dialog and permission result arrive
	 * asynchronously and read it back from the fields.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// No permission yet
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Give a message and ask the user if they really want to allow this
				String message = getString(R.string.file_save_permission_request);
				// The rationale dialog's OK requests storage permission with pendingRequestCode,
				// so the result's switch maps back to the sound type; any other button or cancel
				// clears the pending choice.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// OK chosen, see if permission can be granted
										ActivityCompat.requestPermissions(Audio374354.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We already have permission, so do it
			switch (requestCode) {
				// Permission is already held, so the sound is set immediately and the pending
				// fields reset.
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reset the pending request code and track
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Asks the user to allow this app to modify system settings
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The pending choice survives the trip to the system MANAGE_WRITE_SETTINGS screen for this
		// package; the result comes back through onActivityResult with code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
								startActivityForResult(intent, 50);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Utility method to show a yes-no confirmation dialog
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so callers switch on the button id to tell OK
		// from cancel.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The local playlist is reshuffled when shuffle is turned on, and the service's playlist only
	 * if its order now differs; when both are the same adopted instance this avoids shuffling it
	 * twice. The mode is saved under "PLAYLIST_MODE" with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		// Set shuffle and repeat modes on the service
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle if the playlist has changed
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save the new shuffle mode in prefs
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and tints it the primary colour; other modes
			// reset the icon and tint it the accent colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					// Turn off shuffle mode
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service's mode is set through setRepeatMode rather than its playlist;
	 * the mode is saved under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary
			// tint, OFF the accent tint.
			switch (repeatMode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart so info results arriving before onPause clears the
		// flag are dropped by the listeners.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the service is playing. The activity field must be set before execute, since
	 * doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio374354 activity;

		@Override
		protected final Object doInBackground(Object... params) {

			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cache checks need the cache enabled; auto-download decides whether queued items
				// are started.
				boolean cacheActive = CachePolicy.isCacheEnabled();
				boolean requestActive = CachePolicy.isAutoDownloadEnabled();

				// Is the audio service playing?
				if (activity.audioService != null) {
					// When another playlist is playing, comparing against AudioItem.empty() makes
					// no row count as playing.
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = !playlistIsPlaying ? AudioItem.empty() : activity.audioService.getCurrentItem();
					int numItems = activity.playlist.size();
					for (int position = 0; position < numItems && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null) {
							continue;
						}
						String audioItemFileName = audioItem.uri;
						boolean thisItemIsPlaying = audioItem.matches(currentAudioItem);
						if (activity.audioCacheService.isTracked(audioItemFileName)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemFileName);
							// A record marked available whose file is gone, or whose cache is
							// disabled, is marked unavailable.
							if (cacheItem.available) {
								// Clear availability if the cached file no longer exists
								boolean available = false;
								if (cacheActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File dataFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									available = dataFile.exists();
								}
								if (!available) {
									activity.audioCacheService.setAvailable(audioItemFileName, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check if the file still exists and set it available if it does
								boolean available = false;
								if (cacheActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File dataFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									available = dataFile.exists();
								}
								if (available) {
									activity.audioCacheService.setAvailable(audioItemFileName, true);
								} else {
									activity.audioCacheService.setStatus(audioItemFileName, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading when auto-download is on, except live
							// streams and non-downloadable items.
							if (requestActive && cacheState == CacheItem.CacheState.QUEUED) {
								// Start this download
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Clear the playing state if the cache item is playing or streaming and this item isn't playing
								if (!playlistIsPlaying || !thisItemIsPlaying) {
									activity.audioCacheService.setStatus(audioItemFileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The playing row gets STREAMING, PLAYING or PAUSED from the service; any
						// other service state leaves its record alone.
						if (playlistIsPlaying && thisItemIsPlaying) {
							CacheItem.CacheState state = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							}
							if (state != null) {
								activity.audioCacheService.setStatus(audioItemFileName, state);
								changed = true;
							}
						}
					}
				} else {
					// Audio service not active, just check cache status of saved files
					int numItems = activity.playlist.size();
					// Without the audio service only file availability is reconciled; no playback
					// states are touched.
					for (int position = 0; position < numItems && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null) {
							continue;
						}
						String audioItemFileName = audioItem.uri;
						if (activity.audioCacheService.isTracked(audioItemFileName)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemFileName);
							if (cacheItem.available) {
								// Clear availability if the cached file no longer exists
								boolean available = false;
								if (cacheActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File dataFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									available = dataFile.exists();
								}
								if (!available) {
									activity.audioCacheService.setAvailable(audioItemFileName, false);
									changed = true;
								}
							} else {
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									// Check if the file still exists and set it available if it does
									boolean available = false;
									if (cacheActive && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File dataFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
										available = dataFile.exists();
									}
									if (available) {
										activity.audioCacheService.setAvailable(audioItemFileName, true);
									} else {
										activity.audioCacheService.setStatus(audioItemFileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread and redraws the list only when the pass changed something and
			// was not cancelled.
			Boolean fileCheckedAndChanged = (Boolean) result;
			if (isCancelled()) {
				// Do nothing
			} else {
				if (fileCheckedAndChanged) {
					if (activity.recyclerView != null) {
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Updates the controls from service broadcasts, but only while this activity's playlist is the
	 * one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String message;

			// Only do things if the playlist is playing
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlayerState.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title, resets the seek bar and time, and stops any
					// blinking; the pause button still only appears if this playlist is playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Show the pause button only if ready and playing
						updatePlayPauseButtons(true);
						resetBlinker();
						// Clear track position
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Refresh the time up, down and whatnot
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;

					case Stopped:
						// Initialise the seek bar position and whatnot
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						// Show the play button, hide the pause button
						updatePlayPauseButtons(false);
						resetBlinker();
						// Stopping clears a shown title but leaves the no_track text in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						// Show track position
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the player.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
				// Just update the seek bar if it's been set up
				if (seekBar != null) {
					// Position updates only move the bar once refreshPlaybackUi has found it.
					int position = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track text; while the service is stopped and a title
				// is shown, the incoming text is replaced by "" so the stopped title stays clear.
				message = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing yet
			} else if ("com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
				message = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

	/**
	 * Applies load and expand results by replacing the playlist, matching the service to it and
	 * redrawing, and stops the progress animation after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// If we were loading or saving the playlist then deal with it
			if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out against the old playlist, before it is replaced: the service switches
				// to the new list only if it held nothing or held this same playlist.
				boolean switchToNewList = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences so a reloaded list keeps the user's current shuffle
				// and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio374354_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Match the service playlist to this one
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is handed straight back to the manager for saving.
					savePlaylist();
					// If playing a playlist make this the current one
					if (switchToNewList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// See what the app was playing on the audio service if anything
				boolean switchToNewList = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Same as a load, except that no save is requested here (the expand intent asks
				// the manager to save) and the progress animation is stopped afterwards.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio374354_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Match the service playlist to this one
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// If playing a playlist make this the current one
					if (switchToNewList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expanding error stops the refresh animation; save and load errors are
				// ignored. Enum.valueOf throws on an unknown status name.
				String text = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Keeps the current track and player state in step with the playlist in the audio service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is the same one in another instance, its current track is
		// found in the new list: first the service's own index if its item is the one playing,
		// else by item, else by URI. The player state is copied over and the new list handed to
		// the service; a service holding a different playlist is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the items in the options menu to correspond with the saved modes
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index in this activity's private preferences; refreshPlaylistView
	 * scrolls back to "listIndex".
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service holds this same playlist; most playback UI
	 * decisions hinge on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Ensures the app can write settings (which we do for setting ringtones)
	 *
	 * @return True if we can write settings
	 */
	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a user grant checked with
		// Settings.System.canWrite; below that the manifest permission suffices, so the check
		// returns true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Assumes a phone is present when no TelephonyManager is returned; only PHONE_TYPE_NONE means
	 * no phone.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * A named preferences file separate from getPreferences; shuffle and repeat modes are kept
	 * here.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev662530.app842556.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf either returns a mode or throws, so the playlist, service and OFF fallbacks
	 * only run when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for shuffle, defaulting to SEQUENTIAL; the fallbacks again only run without a
	 * preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
	 * every show. Id 2 keeps its inflated view in trackInfoView for filling later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// Show the track info dialog here
				LayoutInflater inflater = LayoutInflater.from(this);
				int layoutId = R.layout.audio_track_info;
				trackInfoView = inflater.inflate(layoutId, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next show creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the request if active, clear member variables
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		String message;

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Show the track info dialog here
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							message = trackInfoTitle;
						} else {
							message = getString(R.string.track_has_no_title);
						}
						textView.setText(message);
					}
					View layout = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					layout = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					layout = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					layout = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					layout = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the scroll position once the layout is done
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the restored text has been
							// laid out.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    // Live streams use StreamInfoTask unless their URI matches lastBadHtml; asset
                    // items read from a file descriptor and other items from their URI.
                    if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
                            BaseInfoTask.OnTrackInfoListener infoListener = new BaseInfoTask.OnTrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
                                    // Ignore this result while the activity is being recreated
                                    if (retainingInstance) {
                                        return;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
							};
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio374354TrackLoad(this, audioItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						} else {
							// Show track info for no title available
                            showTrackInfo(audioItem, TrackInfo.empty());
						}
					} else {
						trackInfoItem = audioItem;
                        BaseInfoTask.OnTrackInfoListener infoListener = new BaseInfoTask.OnTrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// Ignore this result while the activity is being recreated
                                if (retainingInstance) {
                                    return;
                                }
								showTrackInfo(audioItem, info);
							}
						};

						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio374354TrackDetails(this, audioItem));
							trackInfoTask = assetInfoTask;
							try {
								// Get the asset file descriptor
								AssetFileDescriptor afd = null;
								String fileName = audioItem.uri;
								// Assets may be kept in a folder of their own
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths get the playlist folder prefix when one is set; for
								// folder "a" and URI "b.mp3" the path opened is "a/b.mp3".
								if (folder != null && !("").equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								afd = getAssets().openFd(fileName);
								assetInfoTask.execute(afd);
							} catch (IOException e) {
								// On a missing asset the pending state is cleared and empty info
								// is shown through the handler.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(audioItem, TrackInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio374354TrackDetails(this, audioItem));
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(audioItem.uri);
						}
					}
				} else {
					// Shouldn't be able to get here, so this is just a nicety
					if (handler != null) {
						// Posted so the removal happens after onPrepareDialog returns, not while
						// dialog 3 is being shown.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
		}
	}

	/**
	 * Clears the pending fetch, then on the UI thread swaps the progress dialog for the info
	 * dialog. For title "Song" and stream title "Live" the title becomes "Song", two line
	 * separators, then "Live"; the listener lines appear only when info is not the
	 * TrackInfo.empty() instance, compared by reference.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != TrackInfo.empty()) {
                        String str = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + str + str + info.getStreamTitle()) : item.title;
                        // A non-zero status reads as online; the listener and bitrate figures
                        // follow on separate lines.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + str +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + str +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + str +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
				}
            });
        }
    }

	/**
	 * Null is never new; any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374354));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int selectedIndex = -1;
		if (prefs != null) {
			selectedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}
		// If the audio service is not active, set up the play list but don't invoke the play handler
		if (playlist != null && audioService != null) {
			// Auto-play only starts when the service is stopped, or paused on another playlist, so
			// it never interrupts playback of this list; the request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// Play the specified track
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				// A pending refresh starts track 0 under the same condition as auto-play.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * If the menu item is not there yet the request is remembered for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/** Starts or resets the player UI */
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// Without a service or while another playlist is playing, the controls are reset to an
		// idle state showing the no_track text.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		if (audioService.isTrackLoaded()) {

			seekBar.setMax(audioService.getDuration());
			// The title is only overwritten when none is shown yet or it shows no_track, so an
			// error or stopped-state title set by the receiver stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// Fix track position up
			int seekPosition = audioService.getPosition();
			// A position or duration of -1 is shown as "0:00".
			String timeValue = "0:00";
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				timeValue = TimeFormatter.format(seekPosition);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTime(timeValue);
			int duration = audioService.getDuration();
			timeValue = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setTotalTime(timeValue);

			// Set up the callback handler to show the current play position
			if (audioService.isPlaying()) {
				// Starts the one-second polling loop in progressUpdater.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// User drags seek the service only while this playlist is playing, but the time label
		// follows the drag in any case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent is sent, so the manager saves
	 * the list currently shown.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.SAVE", null, this, Audio374354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374354_playlist.json");
		Audio374354_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * The index is set on the playlist before the adapter lookup; an invalid index or missing
	 * service does nothing more. The title view is dropped so the next title update looks it up
	 * again; without a bound service the same PLAY intent is also used to bind.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio374354.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				Audio374354.this.refreshPlaybackUi();
			}
		}
	}

	private void setAsSound(int trackIndex, int type) {
		// Check that we can write to external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Can write to external storage
			if (playlist != null) {
				// An index outside the playlist gives no item and an error toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Do the real work in the SetRingtoneService
					if (item.type.isLiveStream()) {
						// Live streams cannot become a sound; the message names the requested
						// sound type.
						String name = getSoundTypeName(type);
						Object[] formatArgs = {name};
						String errorMsg = getString(R.string.unable_to_set_live_stream, formatArgs);
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					} else {
						// check for phone service here
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					        // Ringtones need a phone radio; notification and alarm sounds do not.
					        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
					        // The service receives the item, its playlist folder and the
					        // RingtoneManager type.
					        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					        ringtoneIntent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", item);
					        ringtoneIntent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					        ringtoneIntent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", type);
					        startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Can't write to external storage
			String name = getSoundTypeName(type);
			Object[] formatArgs = {name};
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, formatArgs);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for anything else; the
	 * callers here only pass those three.
	 */
	private String getSoundTypeName(int type) {
		int typeNameId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	/* Start of UI event handling */
	@Override
	public void onClick(View view) {
		// Routes every control tap by view id; taps on unknown ids fall through with no effect.
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.next) {
			// Next and previous go to the service while this playlist is playing; otherwise only
			// the local selection moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String text = null;
			// Shuffle toggles between the two modes and the toast confirms the new one.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				text = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				text = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, text);
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String text = null;
			Playlist.RepeatMode newMode = repeatMode;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode
			// changes nothing.
			switch (repeatMode) {
				case ALL_TRACKS:
					text = getString(R.string.repeat_is_off);
					newMode = Playlist.RepeatMode.OFF;
					break;
				case ONE_TRACK:
					text = getString(R.string.repeating_all_songs);
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					break;
				case OFF:
					text = getString(R.string.repeating_current_song);
					newMode = Playlist.RepeatMode.ONE_TRACK;
					break;
				default:
					return;
			}
			setRepeatMode(newMode, text);
		}
	}

	private void updatePlayPauseButtons(boolean audioServiceIsActive) {
		// Only show the pause button if this playlist is playing
		audioServiceIsActive = audioServiceIsActive && isPlayingPlaylist();
		// Exactly one of play and pause is visible: pause only when the caller says the service is
		// active and this playlist is the one playing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(audioServiceIsActive ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(audioServiceIsActive ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * -1 derives the primary colour from the toolbar theme; the accent is that theme's secondary
	 * text colour, or the primary colour when the theme attribute is missing. Playback icons and
	 * times use the primary colour, shuffle and repeat the accent.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryIconColor = primaryColor;
			}
		} else {
			this.primaryIconColor = primaryColor;
		}
		this.accentIconColor = this.primaryIconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryIconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryIconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryIconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int selectedColor, int themeColor) {
		// A swatch colour of -1 leaves the controls background unchanged; the theme colour is
		// passed on, so -1 there again derives from the theme.
		if (selectedColor != -1) {
			toolbarColor = selectedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * Stopping the blinker alone could leave the time hidden mid-blink, so the view is made
	 * visible again.
	 */
	void resetBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A skeleton playlist with the shared path, id and current modes is handed to the manager, and
	 * the intent carries the four resource array ids and asks for a save after expanding. The
	 * result returns as PLAYLIST_EXPANDED, and progress is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374354_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio374354/playlist_842556_662530_374354";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio374354_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374354_track_files);
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374354_track_titles);
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374354_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374354_track_types);
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374354_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

}
