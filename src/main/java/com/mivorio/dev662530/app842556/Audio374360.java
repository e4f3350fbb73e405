/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives three services, mostly
 * through intents: a bound playback service, a bound cache service and a playlist manager service.
 * onCreate builds the views and either builds the playlist straight from resource arrays or asks
 * the manager to load a saved copy. onStart binds both services and registers local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. When the player service
 * connects, the activity and the service settle on one shared Playlist object, and the receivers
 * then keep the seek bar, title, buttons and list in step with service broadcasts. Context menu
 * groups lead to ringtone setting behind a settings-then-storage permission chain, to cache
 * downloads and playback commands, and to a track info dialog fed by background tasks.
 */
package com.mivorio.dev662530.app842556;

import android.app.AlertDialog;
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
 * An activity for managing an audio playlist.
 */
public class Audio374360 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * key "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Text for the track info dialog (id 2). showTrackInfo fills these fields on the main thread,
     * and onPrepareDialog reads them to show or hide each section. onSaveInstanceState and
     * onCreate carry them across recreation under matching keys, so a rotated screen can show the
     * same dialog again without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view. It is captured only while the dialog is
     * showing, reset to 0 for each new result in showTrackInfo, and applied again by a posted
     * runnable in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose information is being fetched. Context menu group 6 sets it before showDialog(3).
     * showTrackInfo, cancelling the progress dialog, an unreadable asset and onDestroy clear it. A
     * non-null value restored in onCreate marks the start as resuming a fetch, which changes the
     * playlist load age to 0.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching info for pendingItem. It is kept so that cancelling the progress
     * dialog or destroying the activity can cancel it with interruption.
     */
    BaseInfoTask pendingTask;
    /**
     * True from the moment a result is shown until the dialog's OK button or a cancel clears it.
     * It is saved with the instance state, and onCreate treats it like a pending fetch.
     */
    boolean showingTrackInfo;
    /**
     * Uri that isDifferentHtml compares against: a live stream whose uri equals it gets empty info
     * at once instead of a new fetch. Declared volatile, so a write from any thread is visible to
     * the next read.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it by id; it is null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Set to true when the framework asks for a non-configuration instance, and set back to false
     * in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null. The null checks therefore stop a second
     * registration when onStart runs again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text given to setTrackTitle, even when the title view was missing. It is saved with the
     * instance state and applied again in onCreate. Later updates compare it with the no_track
     * string to decide whether they may replace or blank the title.
     */
    private String statusText;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * onCreateOptionsMenu keeps the refresh item only when this is true. Every path that sets it
     * copies playlistExpandable, or restores it from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh animation was requested while refreshMenuItem was null, so
     * onCreateOptionsMenu can start it once the item exists. The flag is saved with the instance
     * state.
     */
    private boolean refreshAnimating;
    /**
     * When true, the playlist goes through the manager service: it is loaded or expanded, saved in
     * onStop and refreshed in onRestart. When false, onCreate builds it directly from the resource
     * arrays.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next point where both playlist and service are ready plays track 0 and then
     * clears the flag, unless autoPlayTrack is set. Those points are the service connection and
     * refreshPlaylistView.
     */
    private boolean reloadPending;

    private static boolean enabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key and returns its answer.
        return Audio374360.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array resource on each
        // call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delivers broadcasts only inside this app's process. onStart registers all three receivers
     * with it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is true from the bindService call until onStop. onStart checks both, so it
     * never binds a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, not in
     * onStop. Between onStop and the next connection it can therefore still hold the last
     * connected instance. Most callers check it for null.
     */
    private AudioService audioService;
    /**
     * Passed to TitleProvider.getTitle to build generic share text when a track gives no text of
     * its own.
     */
    int fallbackSourceId = -1;
    /**
     * The activity's playlist. It is replaced by the service's object when both describe the same
     * playlist, and by the manager's result after a load or an expansion.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Feature switches for the context menu entries and the share action. Each starts false and is
     * read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Icon tints. defaultIconColor colors play, pause, prev, next, the title and both time labels.
     * activeIconColor colors the shuffle and repeat indicators in their off state.
     * applyThemeColors, run from onCreate, sets activeIconColor and replaces defaultIconColor
     * whenever it finds a theme color.
     */
    private int activeIconColor = -536870913;
    private int defaultIconColor = -536870913;
    /**
     * Remembers which sound is waiting on a permission (1 ringtone, 2 notification, 3 alarm)
     * together with the chosen track index; -1 in either means nothing is pending. The type
     * doubles as the permission request code, so onRequestPermissionsResult can map the answer
     * back.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once both the service and the playlist are ready, then reset to -1 so later connections do
     * not restart it.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only while a cache sync runs; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    /**
     * Same requested/bound pattern as serviceBound and bindRequested, for the cache service
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Player type captured at each onStart, so a preference change made while the screen runs
     * takes effect only at the next start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioCacheControl cacheHandle;
    private int toolbarColor;
    /**
     * Flipped by each blinkTimer tick. A tick shows the current time label when this is true and
     * hides it when false, so consecutive ticks alternate.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created during construction, so it posts to the thread that built the activity.
     * showTrackInfo and the track info error paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A single Toast reused by showToast, so each new message changes the text of that same toast.
     */
    private Toast toast = null;

    /**
     * File name used by getPrefs, which holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), the activity's own file for list position, player state and
     * current track.
     */
    static final String PREFS_NAME = "com.mivorio.dev662530.app842556.AudioActivity";

    // Button-trigger event names
    private static String getEventName() {
        // Builds "audio_event" by lowercasing the prefix and adding the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to the playback service; onStart and playTrack bind through it and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The code after this allows for
            // audioService being null when the reference yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar, buttons and title reflect the service
            // before any playlist work.
            updatePlayerUi();
            // A service paused on this playlist makes the current time label blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Check to see if the service already has a playlist
            if (playlist != null && audioService != null) {
                // A non-empty playlist already held by the service wins when it is the same
                // playlist. The activity adopts that object, so shuffle order, repeat mode and
                // current index are then shared rather than kept in two instances.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Synchronize shuffle/repeat changes and updated content
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing over or confirming the playlist here also resets retryCount to 0
                        // and turns auto-resume off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is not set, set it now
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack takes priority over reloadPending, and both are cleared after one
                // play, so a later reconnect does not start playback again. Unlike
                // refreshPlaylistView, this path plays whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The icons come from the saved preferences, not from the fields of the adopted
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As soon as the service connects, its current cache file is set first, and then the
            // activity's own cache file is merged. Both names are fixed strings.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set the cache file names
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio374360_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect drops the cache handle as well.
            cacheBound = false;
            cacheHandle = null;
            cacheService = null;
        }
    };

    /**
     * Order matters here. The controls stub is inflated before any lookup of its buttons, and
     * saved state is read before the playlist decision because it changes the load age.
     * applyThemeColors runs last, so every view it tints already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the base class onCreate
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Display title in ActionBar
        setToolbarTitle(R.string.Audio374360_activity_title);

        // Controls for this screen
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button fields are looked up only while still null. Every button routes to this
        // activity's onClick, which tells them apart by view id.
        if (playButton == null) {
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

        // The prev, next, shuffle and repeat buttons are held only locally; a missing view just
        // skips its listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler. setHasFixedSize tells the RecyclerView that changes
        // to its items do not change its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore the saved state on the device
        boolean getPendingItem = false;
        // getPendingItem becomes true when the info dialog was showing or a fetch was in progress.
        // It then makes the playlist load below use age 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getPendingItem = showingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getPendingItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service connects. updatePlayerUi may replace it
            // later while it still reads no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These restored flags let onCreateOptionsMenu rebuild the refresh item and resume its
            // animation after recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before the playlist decision, so only later code can ask for a reload.
        reloadPending = false;
        // When the manager is idle, the resource arrays decide whether the playlist is expandable.
        // An expandable playlist is loaded through the manager with a maximum age of 24 × 60 × 60
        // × 1000 = 86,400,000 ms (one day), or 0 when the info dialog was showing or pending.
        // Otherwise the playlist is built here and shown at once.
        if (!Audio374360_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374360_track_types, R.array.Audio374360_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean reload = !showingTrackInfo && !getPendingItem;
                loadPlaylist(reload ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // No refresh needed, just load the built-in content
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist from the files, titles, descriptions and types arrays. The
                // path and the id (this class name) are the same values expandPlaylist uses, and
                // the shuffle and repeat modes come from the saved preferences.
                expander.path = "Audio374360/playlist_842556_662530_374360";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio374360_track_files,
                        R.array.Audio374360_track_titles, R.array.Audio374360_track_descriptions,
                        R.array.Audio374360_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. A fresh start computes expandability here, while a recreation
            // keeps the restored playlistExpandable and refreshNeeded.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio374360_track_types, R.array.Audio374360_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion is already running, so the refresh animation is requested.
            // startRefreshAnimation defers it through refreshAnimating if the menu does not exist
            // yet.
            if (Audio374360_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this into the same layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so the colors come from the toolbar theme.
        // onToolbarSwatchReady calls this again with the swatch's dark color.
        applyThemeColors(-1);
    }

    /**
     * The body is empty, so no superclass handling runs for this hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Off the main thread, reconciles the cache service's record for each playlist track with the
     * files on disk and with the player's current track. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list. The activity field must be assigned before
     * execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374360 activity;

        @Override
        protected Object doInBackground(Object... urisToUpdate) {
            AudioItem currentTrack;
            boolean changed = false;
            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // keepCache gates every file check. When caching is off, exists stays false, so an
                // available item is marked unavailable and a DOWNLOADED one goes back to NONE.
                boolean keepCache = CachePolicy.isCacheEnabled();
                boolean syncWithQueue = CachePolicy.isAutoDownloadEnabled();
                // With a player service, the loop also reconciles playing states; without one,
                // only file availability is checked.
                if (activity.audioService != null) {
                    boolean sameQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentAudioItem is the empty item,
                    // so no track matches it and none is marked as playing.
                    AudioItem currentAudioItem = sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        String uri = null;
                        // Checked at the top of each iteration, so a cancel from onStop stops the
                        // scan between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            uri = currentTrack.uri;
                            boolean sameTrack = currentTrack.matches(currentAudioItem);
                            // Only uris the cache service tracks get their file state reconciled;
                            // the playing-state step below runs for every track.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // An available item stays available only if its file still exists.
                                // A null or empty file name counts as missing.
                                if (item.available) {
                                    boolean exists = false;
                                    if (keepCache) {
                                        if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String pathname = activity.cacheService.getPath(item.fileName);
                                            File file = new File(pathname);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        // File has gone missing.
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item not marked available becomes available if
                                    // its file is found, and otherwise goes back to NONE. Both
                                    // outcomes count as a change.
                                    boolean exists = false;
                                    if (keepCache) {
                                        if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String pathname = activity.cacheService.getPath(item.fileName);
                                            File file = new File(pathname);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        // File has gone missing.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the item object fetched above. With
                                // auto-download on, a QUEUED track that is downloadable and not a
                                // live stream is handed to the cache queue again.
                                CacheItem.CacheState state = item.state;
                                if (syncWithQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (currentTrack.isDownloadable() && !currentTrack.type.isLiveStream()) {
                                        // Make sure the track is in the cache service queue
                                        activity.cacheService.downloadFile(currentTrack.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!sameQueue || !sameTrack) {
                                        // Show that track is cached and not currently playing
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its status is
                            // left alone. Example: the service streams track 3 of this playlist,
                            // so track 3 gets STREAMING, and any other track still marked PLAYING
                            // became STOPPED in its own iteration.
                            if (sameQueue && sameTrack) {
                                // Show the current track as playing in the cache service
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, the same file checks run but playing states are
                    // not touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean exists = false;
                                    if (keepCache) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String pathname = activity.cacheService.getPath(cacheItem.fileName);
                                            File file = new File(pathname);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        // File has gone missing.
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCache) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String pathname = activity.cacheService.getPath(cacheItem.fileName);
                                            File file = new File(pathname);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        // File has gone missing.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because this AsyncTask is used as a raw type with Object results.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object results) {
            // A cancelled task leaves the list as it is; otherwise any change redraws every row.
            Boolean changed = (Boolean) results;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Binds both services and registers the receivers. The flags and null checks make a second
     * call within the same started period do nothing until onStop resets them.
     */
    @Override
    protected void onStart() {

        // Call the base class onStart
        super.onStart();

        // Save the current stream type for this activity in case the user changes the setting
        // while this activity is running.
        streamType = PodcastPreferences.getPlayerType(this);

        // Start and/or bind to the playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding to the cache service follows the same requested/bound pattern.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive local notifications
        if (audioReceiver == null) {
            // The audio receiver listens for state, now playing text, position, track and error
            // broadcasts from the player service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results arrive as loaded, not loaded, saved, expanded or error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the user interface
        updatePlayerUi();
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the cache sync, unbind both services,
     * unregister the receivers, drop cached views and stop the refresh animation.
     */
    @Override
    protected void onStop() {

        // Call the base class onStop
        super.onStop();

        // Save the playlist - it may have changed since it was loaded
        if (playlistExpandable && !Audio374360_PlaylistManager.isSavingOrExpanding(this)) {
            // Only manager-backed playlists are saved, and not while the manager is already saving
            // or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release resources
        if (serviceBound || bindRequested) {
            // A binding that was requested but not yet connected is unbound too, since bindService
            // already registered the connection. Both flags are reset so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Setting each receiver to null lets onStart register a new one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next lookups call findViewById again. A null titleView also lets
        // updatePlayerUi take the service's title, and a null seekBar stops progressUpdater at its
        // next tick.
        titleView = null;
        seekBar = null;

        // Collapses the action view if one exists and clears refreshAnimating, so no animation is
        // pending at the next start.
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Call the base class onDestroy
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Call the base class onPause()
        super.onPause();

        // Stores the list scroll position, the player state and the current track each time the
        // activity pauses.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {

        // Call the base class onResume()
        super.onResume();
    }

    /**
     * Coming back from the background with a manager-backed playlist, an EXPANDED status expands
     * again and SAVED reloads with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {

        // Call the base class onRestart()
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio374360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change, then defers to the base
     * class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads. The scroll offset is captured only while the info
     * dialog is showing and its view exists; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops blinkTimer and makes the current time label visible; it does nothing unless both
     * exist.
     */
    void startStatusBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the track in the activity's playlist first, so the list shows it even without a
     * service. The item comes from the adapter, and without it or without a service nothing more
     * happens. Otherwise the service gets this playlist and a play intent carrying the index. A
     * missing binding is then requested with that same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio374360.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Ensure the notification messages are in place by re-binding to the service
        titleView = null;
        // Clearing titleView makes the next updatePlayerUi take the title from the service's now
        // playing text.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * False until a service is connected and a playlist exists, and false when the service holds a
     * different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. Without a service on
     * this playlist, it shows an idle state: a disabled bar, 0:00 times, the no_track title and
     * the play button. With a loaded track, it sets the bar's maximum to the duration, shows
     * position and total, and starts progressUpdater if playing. The seek listener is replaced on
     * each call.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startStatusBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {

            seekBar.setMax(audioService.getDuration());

            // Update the track title
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // The title is replaced only when the view was cleared, nothing has been shown
                // yet, or it still reads no_track. Otherwise an error text or a blank title set by
                // the receivers stays.
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update the seek bar
            int seekPosition = audioService.getPosition();
            String timeString;
            // A position of -1 shows as 0 and "0:00"; any other value goes to the bar and to
            // TimeFormatter. A duration of -1 is likewise shown as "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeString = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            // Update the time labels
            int total = audioService.getDuration();
            String total1 = "";
            if (total != -1) {
                total1 = TimeFormatter.format(total);
            } else {
                total1 = "0:00";
            }
            setTotalTimeText(total1);

            // Schedules the first tick one second later; progressUpdater keeps posting itself
            // again while playback continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a seek; setProgress calls from code also reach this
                // listener, with fromUser false, and are ignored. The time label follows a drag
                // even while another playlist plays, but the seek is sent only for this playlist.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Runs about once a second on the seek bar's queue and updates the bar and the current time.
     * It stops scheduling itself when the service is gone, when onStop has cleared the seek bar,
     * or when playback has stopped.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();
            String timeString;
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeString = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(seekPosition);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Each text setter looks its view up once and caches it; a missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is kept for the next save
     * and for later comparisons with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Returns the bar and the current time label to the start of the track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sets a sound once WRITE_SETTINGS is settled. Without storage permission it asks for it,
     * first through a confirmation dialog when the platform says an explanation is due. The answer
     * then arrives in onRequestPermissionsResult, with the type as the request code. With the
     * permission already granted, it sets the sound at once.
     */
    private void setSoundWithPermission(int type, int trackIndex) {

        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission and show an explanation if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which still holds the type
                                        // unless another request replaced it before the user
                                        // answered.
                                        ActivityCompat.requestPermissions(Audio374360.this, (new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}), pendingRequestCode);
                                        break;
                                    // Cancel, any other button, or dismissing the dialog clears
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface d) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, (new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}), type);
            }
        } else {
            // We have the needed permission already so set the track now
            switch (type) {
                // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types. Any other code sets nothing but still clears the pending values.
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
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
     * not a live stream and, for ringtones, a phone service; each failure shows a toast and stops.
     * SetRingtoneService is then started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist == null) {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // A ringtone can't be set on a device without phone service
            if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // Write the file
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. setAsSound, its only caller, passes only those three types.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resourceId);
    }

    /**
     * Ignores null or empty text; otherwise the single shared toast shows it for a short duration.
     */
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
     * Opens the app-private preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves to the activity's own preferences. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, and that is stored as 0. Example: rows 4 to 9 fully visible
     * give listIndex 4, which refreshPlaylistView restores later. commit writes synchronously.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then updates
     * the icon, the preferences and the optional toast. Turning shuffle on reshuffles the
     * activity's playlist. The service's playlist is reshuffled only when hasSameOrder reports a
     * different order, or when the activity has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Ensure that new random order is calculated
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the playlists differ, ensure that new random order is calculated
                boolean sharedSame = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sharedSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the values
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Sends the repeat mode to the service through its setter and writes it into the activity's
     * playlist, then updates the icon, the preferences and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the new value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Reads the saved name, with OFF as the default. Enum.valueOf never returns null and throws on
     * an unknown name, so the fallbacks to the playlist, the service and OFF run only when prefs
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Play and pause work as a pair: when both views exist, exactly one of them is visible.
     * Example: the service reports playing but holds another playlist, so playing becomes false
     * and the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Only the player that owns the playlist showing should control the actual play/pause state.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                // Hide the play button when playing
                playButton.setVisibility(View.GONE);
            } else {
                // Show the play button when not playing
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                // Show the pause button when playing
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the pause button when not playing
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF, and any mode not listed, show the plain repeat icon in activeIconColor. ALL_TRACKS
     * shows the same icon in defaultIconColor, and ONE_TRACK switches to the repeat-one icon. For
     * ALL_TRACKS only the second setColorFilter counts, because each call replaces the view's
     * filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeIconColor. SHUFFLE keeps whatever drawable is set
     * and only tints it with defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * listIndex. With a playlist and a service, pending autoplay or reload starts only when the
     * service is stopped, or paused on a different playlist; either way the request is cleared.
     * Example: the service plays another playlist, so nothing starts, yet autoPlayTrack still
     * returns to -1.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374360));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                reloadPending = false;
            } else if (reloadPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a tap
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound, then offers the system screen for changing system settings for
     * this package, under request code 50. onActivityResult checks the permission again when the
     * user returns.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch the settings activity so the user can grant permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface d) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Returns true below API 23, where the canWrite check does not exist.
     */
    private boolean canWriteSettings() {
        // Android 6.0 (API level 23) introduced the canWrite(Context) method for asking whether the WRITE_SETTINGS permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means there
     * is none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Codes 1 to 3 are the sound types from setSoundWithPermission. A grant sets that sound for
     * pendingTrackIndex, and a denial or an empty result does nothing. The pending values are
     * cleared after every result, including the codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write settings screen. If the permission is now granted and both
     * pending values are set, setSoundWithPermission runs again and may still ask for storage
     * permission; otherwise the request is dropped. The base class sees every result, including
     * 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check the WRITE_SETTINGS permission again in case it was granted by the above intent
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex); // Try again
                }
            } else {
                // Still no permission, so give up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the manager a playlist built without the resource arrays, with the shared path, id and
     * saved modes. The intent carries the array ids and file name and asks for a save after
     * expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio374360_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio374360/playlist_842556_662530_374360";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio374360_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374360_track_files);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374360_track_titles);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374360_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374360_track_types);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374360_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.LOAD", null,
                this, Audio374360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374360_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With the menu item present, its action view expands at once; otherwise refreshAnimating
     * defers the start until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, not through the
     * intent, so it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.action.SAVE", null,
                this, Audio374360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374360_playlist.json");
        Audio374360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's playlist matches
        // neither the activity's old playlist nor, as the same playlist, the new one, it returns
        // and leaves the service as it is. Otherwise the current index may be carried over, the
        // service's state is copied and the new playlist is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by uri. Example: index 2, but the service plays the item
                    // now at 5, so the lookup gives 5; an index that is invalid in the new
                    // playlist is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Installs the playlists the manager service produces and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old one. A
                // service without a playlist counts as the same, and no service gives false, so
                // audioService is non-null wherever samePlaylist is true.
                boolean samePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // The modes are read from the preferences first, so the user's choice replaces
                // whatever the loaded playlist carried.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio374360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist to the local state file
                    savePlaylist();
                    // The loaded copy has just been saved back through the manager. A service that
                    // held the same playlist, or none, now gets the loaded object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // The time blink starts again if the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Previously saved playlist was not loaded, so expand it from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio374360_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no expanded playlist is available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Final save is complete
            } else if ("com.mivorio.dev662530.app842556.Audio374360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on an unknown status name. Only an expansion error
                    // changes anything here, and it stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            // Ignored
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService; both outcomes are received and take no further
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set
            } else if ("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action)) {
                // Set ringtone failed
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player service broadcasts to the controls, but only while the service is connected
     * and holds this playlist; every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {

                // Get the state
                String stateString = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
                // The STATE extra must hold a PlayerState name, because Enum.valueOf throws on
                // null or unknown names.
                intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);

                // Update the user interface
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the service's text as the title, shows the pause button,
                    // stops the blink and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true); // Show non-play icon
                        startStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full updatePlayerUi, which also starts the one-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar, shows the play button and blanks the title unless it
                    // reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Blank the title if it was set to something that's not "No track"
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the playlist
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change also redraws the rows, so they reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update the playback position and time label
                    int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String text = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, other text becomes
                // blank, unless the title still reads no_track, in which case the new text is
                // shown. Example: stopped, with title "Song A" and new text "Song B", gives a
                // blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Don't show the track name when stopped, except if it was set to "No track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Routes every control button by view id. Play hands the service the activity's playlist and
     * starts the current index, or 0 without a playlist. Prev and next go to the service when it
     * plays this playlist; otherwise they move the local playlist and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View buttonView) {

        if (buttonView == null) {
            return;
        }

        int id = buttonView.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio374360.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio374360.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio374360.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio374360.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio374360.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays at once.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the track index as its item id and the action as its group id, and
     * onContextItemSelected decodes both. Track info appears only for an existing item, and the
     * ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index; an item id of -1 or
     * an unknown group goes to the base class. Groups 11 to 19 cover download, playback and cache
     * actions, and those that set logEvent call the analytics helpers afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean logEvent = false;
        switch (menuItem.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the fetch when the
                        // progress dialog (id 3) is shown.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // The sound groups check WRITE_SETTINGS first. If it is granted, the flow goes
            // straight to the storage permission step; otherwise the settings screen is offered
            // and the flow resumes in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // Share the selected track
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // buildShareText returns "" when an item has neither title nor uri; a
                            // generic listening_to text is then used.
                            String text = buildShareText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TitleProvider.getTitle(this, fallbackSourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only downloadable tracks that are not live streams qualify. The play intent
                    // carries the index, player type, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the playlist file. It is wrapped in a service
                    // PendingIntent that the cache service is given to run after the download.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play and load PendingIntents each get their own request code from
                        // IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374360_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", title);
                        }
                        // The load and play PendingIntents use separate request codes from
                        // IdGenerator.next, so the system does not treat them as the same
                        // PendingIntent.
                        Intent loadIntent = Audio374360_PlaylistManager.createLoadIntent(this, "Audio374360_playlist.json");
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download goes
                        // out as an intent with AUTOPLAY true and the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        logEvent = true;
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Same filter, for a plain download; through an intent it carries AUTOPLAY
                    // false.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; without one nothing is sent.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track and log the event.
            case 14:
            case 15: {
                playTrack(trackIndex);
                logEvent = true;
                break;
            }
            // Pause and stop act only when this track is the current one in the service's
            // playlist; otherwise the choice is ignored.
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The current track of the service's playlist is sought back to 0 and its cached
            // progress cleared. Any other track only has its cached progress cleared, which needs
            // the cache service. The list redraws only if something changed.
            case 18: {
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Gets the title of the activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374360_activity_title);
    }

    /**
     * Gets the sub-type of this activity for analytics purposes
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The share item stays, as an always-shown action with its icon, only when shareMenuEnabled is
     * set. The refresh item stays only when refreshNeeded is set, and a deferred animation starts
     * now that the item exists. The base class is called through its three-argument form with
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Show "Share" as an action item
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

        // Only show the refresh menu option when the playlist needs it
        if (refreshNeeded) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can reach the item later; it
            // is null when the item was removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the base class method
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = submenu.findItem(shuffleItemId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem mode = submenu.findItem(repeatItemId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        // Call the base class method
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set itemExecuted are handled here and stop; the rest go on to the base class. The
     * shuffle items leave itemExecuted false, so the base class also receives them. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Define a flag to track whether any of the select menu items executed
        boolean itemExecuted = false;

        // Check the selected menu item event for this activity
        switch (item.getItemId()) {
            // "Stop" was selected from the Options Menu
            case R.id.stop: {

                // Stop playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio374360.this, audioService.getClass());
                    startService(intent);
                }

                itemExecuted = true;
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemExecuted = true;
                break;
            }
            case R.id.share: {
                // Uses the service's now playing text when a track is loaded, skipping no_track,
                // and appends the current item's uri for remote items. Otherwise it uses the
                // playlist's current item. Example: text "Song" with remote uri U gives the
                // listening_to text for "Song", then a space and U.
                String title = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildShareText(currentItem);
                }

                // Use a generic string if the share text is blank
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, TitleProvider.getTitle(this, fallbackSourceId));
                }
                // Share the current track name.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                itemExecuted = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls so the current track sits at the top; without a current track, a
                    // toast says there is none.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    itemExecuted = true;
                    break;
                }
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                itemExecuted = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    itemExecuted = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    itemExecuted = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    itemExecuted = true;
                }
                break;
            }
        }

        // If a menu item was not executed, then allow the menu event to bubble up.
        // If it was executed, then stop the menu event here.
        if (!itemExecuted) {

            // Let the menu event bubble up.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {

            // Stop. Menu item already handled.
            return true;
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view that onPrepareDialog fills, and its OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * stops the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface cancel) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                // Progress dialog used for getting track info
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {
                            // Stop the task
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills every section from the
     * trackInfo fields. For dialog 3 it starts the fetch for pendingItem, choosing a stream, asset
     * or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections fill only while showingTrackInfo is true and the view exists. Each of
            // artist, album, year, stream statistics and description shows its heading, line and
            // text when non-empty and hides all three otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }

                View heading1 = trackInfoView.findViewById(R.id.artist_heading);
                View line1 = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading1 != null) {
                        heading1.setVisibility(View.VISIBLE);
                    }
                    if (line1 != null) {
                        line1.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) {
                        heading1.setVisibility(View.GONE);
                    }
                    if (line1 != null) {
                        line1.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View heading2 = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                TextView text2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(trackInfoAlbum);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }

                View heading3 = trackInfoView.findViewById(R.id.year_heading);
                View line3 = trackInfoView.findViewById(R.id.year_line);
                TextView text3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (text3 != null) {
                        text3.setText(trackInfoYear);
                        text3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (text3 != null) {
                        text3.setVisibility(View.GONE);
                    }
                }

                View heading3b = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line3b = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text3b = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading3b != null) {
                        heading3b.setVisibility(View.VISIBLE);
                    }
                    if (line3b != null) {
                        line3b.setVisibility(View.VISIBLE);
                    }
                    if (text3b != null) {
                        text3b.setText(trackInfoShoutcast);
                        text3b.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3b != null) {
                        heading3b.setVisibility(View.GONE);
                    }
                    if (line3b != null) {
                        line3b.setVisibility(View.GONE);
                    }
                    if (text3b != null) {
                        text3b.setVisibility(View.GONE);
                    }
                }

                View heading4 = trackInfoView.findViewById(R.id.description_heading);
                View line4 = trackInfoView.findViewById(R.id.description_line);
                TextView text4 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (text4 != null) {
                        text4.setText(trackInfoDescription);
                        text4.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it is applied on a later pass of the UI queue,
                        // after the new text has been set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore scroll position
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (text4 != null) {
                        text4.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream whose uri equals lastBadHtml, no fetch is made and empty info
                // is shown at once. Otherwise a StreamInfoTask reports through TrackLoadCallback.
                if (item.type.isLiveStream()) {
                    if (!isDifferentHtml(item.uri)) {
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                    // Download the Shoutcast metadata asynchronously and display through the UI thread.
                    pendingItem = item;
                    StreamInfoTask task = new StreamInfoTask(new TrackLoadCallback(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }
                pendingItem = item;
                Audio374360TrackDetails l = new Audio374360TrackDetails(this, item);
                // Assets are opened under the playlist folder when one is set. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                // "a.mp3". The task starts only if openFd succeeds.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(l);
                    pendingTask = task;
                    AssetFileDescriptor afd = null;
                    try {
                        String relativePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            relativePath = folder + "/" + relativePath;
                        }
                        afd = getAssets().openFd(relativePath);
                        // If we get here, the asset is OK
                        task.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException e) {
                        // An unreadable asset clears the pending fetch. The alert is posted, so it
                        // runs after onPrepareDialog returns, removes the progress dialog and
                        // shows track_info_bad_asset.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    AlertDialog alert = new AlertDialog.Builder(Audio374360.this).create();
                                    alert.setMessage(getString(R.string.track_info_bad_asset));
                                    alert.setCanceledOnTouchOutside(true);
                                    alert.show();
                                }
                            });
                        }
                    }
                } else {
                    // Any other track is fetched from its uri by a RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(l);
                    pendingTask = task;
                    task.execute(item.uri);
                }
            } else {
                // Handle no track case
                if (handler != null) {
                    // With no pending item, the progress dialog is removed and track_info_no_item
                    // is shown through the handler.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            AlertDialog alert = new AlertDialog.Builder(Audio374360.this).create();
                            alert.setMessage(getString(R.string.track_info_no_item));
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", album "B" and year "1999" give "Song (A, B, 1999)", and a
     * year alone gives "Song (1999)". A shareable link adds a space and the uri. Without a title,
     * the uri alone is used. A non-empty result is wrapped in the listening_to text.
     */
    private String buildShareText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {

            // Build a string with album, artist, and year information, if any
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            boolean hasDetails = hasArtist || hasAlbum || hasYear;
            title = audioItem.title;

            if (hasDetails) {

                StringBuilder sb = new StringBuilder(title);
                sb.append(" (");
                // The artist comes first, then album and year, joined by ", ". Example without an
                // artist: album "B" and year "1999" give "Song (B, 1999)".
                if (hasArtist) {
                    sb.append(audioItem.artist);
                    if (hasAlbum) {
                        sb.append(", ");
                        sb.append(audioItem.album);
                    }
                    if (hasYear) {
                        sb.append(", ");
                        sb.append(audioItem.year);
                    }
                } else {
                    if (hasAlbum) {
                        sb.append(audioItem.album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(audioItem.year);
                        }
                    } else {
                        if (hasYear) {
                            sb.append(audioItem.year);
                        }
                    }
                }
                sb.append(")");
                title = sb.toString();
            }

            if (audioItem.isRemote()) {
                // Append the URL at the end of the track name and details
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        } else if (audioItem != null) {
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Receives a fetch result. It clears the pending fetch at once and does the rest on the main
     * thread: it removes the progress dialog and builds the title and statistics text. It then
     * blanks artist, album and year, takes the description from the item, resets the scroll and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio374360.this.removeDialog(3);
                    // Prepare to show the results
                    String title;
                    String shoutcast;
                    // A null result, or the shared empty instance compared by identity, shows only
                    // the item title, with no statistics section.
                    if (info == null || info == TrackInfo.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        // A stream title is appended after an empty line, using the platform line
                        // separator. Example: title "Radio" and stream title "Now" give "Radio",
                        // an empty line, then "Now".
                        String eol = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // Combine the Shoutcast title with the track title
                            title = item.title + eol + eol + info.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status reads as online and zero as offline; the listener
                        // counts and the bitrate follow on separate lines.
                        String onlineState = Audio374360.this.getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = onlineState + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the results
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url gives false, and a
     * null lastBadHtml makes any non-null url true.
     */
    private boolean isDifferentHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged. The icon colors are always
     * recomputed from primaryColorDark.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColorDark);
    }

    /**
     * Each tick toggles the current time label, and BlinkController decides when ticks run. Field
     * initializers run during construction, before any service callback can start the blink.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * With -1, the default color becomes the toolbar theme's primary color, and it stays unchanged
     * if the theme attribute is missing. activeIconColor starts from that color and becomes the
     * theme's secondary text color, falling back to the default. Play, pause, prev, next, the
     * title and both time labels use the default color; shuffle and repeat use the active one.
     */
    private void applyThemeColors(int primaryColorDark) {
        if (primaryColorDark == -1) {
            // Take the icon color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColorDark = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultIconColor = primaryColorDark;
            }
        } else {
            defaultIconColor = primaryColorDark;
        }
        activeIconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
        }

        ImageView icon = null;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        // This local titleView hides the field of the same name, so the field's cached view is not
        // changed here.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(defaultIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(defaultIconColor);
        }
    }

}
