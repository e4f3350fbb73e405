/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next, seek,
 * shuffle and repeat controls that drive a bound AudioService, with a bound AudioCacheService for
 * downloads. onStart binds both services and registers local broadcast receivers, and onStop
 * undoes both, so service-dependent work happens between those calls. The playlist is built
 * directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio374356_PlaylistManager, whose broadcasts swap in the resulting playlist. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the on-screen and the service
 * playlist. Track context menus set sounds after permission checks, share text, manage the cache,
 * or fetch track info through managed dialogs.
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

/**
 * Serves as its own click, row-click and row-menu listener; refreshList passes this activity as
 * all three listeners when it creates the PlaylistAdapter, so every user action on the screen
 * comes back into the methods below.
 */
public class Audio374356 extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.OnTrackClickListener,
                PlaylistAdapter.OnTrackMenuListener {
    /**
     * Managed dialog ids. Picking track info shows the progress dialog, whose onPrepareDialog
     * starts a fetch task; the task's callback ends in showTrackInfo, which removes the progress
     * dialog and shows the info dialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int SHOW_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids. Entries are added with one of these as the group and the track
     * position as the item id, and onContextItemSelected switches on the group and reads the
     * position back from getItemId. onCreateTrackMenu adds the track-info, ringtone, notification,
     * alarm and share groups; the cache and playback groups are still dispatched when they arrive.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_GET_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE_PLAY = 11;
    private static final int CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_CACHE_CANCEL = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REPLAY = 18;
    private static final int CONTEXT_CACHE_DELETE = 19;

    /**
     * The three file-write codes are passed as runtime permission request codes and stored in
     * pendingRequestType, so onRequestPermissionsResult can tell which sound type to set.
     * REQUEST_WRITE_SETTINGS is the result code of the system write-settings screen started by
     * showWriteSettingsPrompt.
     */
    private static final int REQUEST_FILE_WRITE_RINGTONE = 1;
    private static final int REQUEST_FILE_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_FILE_WRITE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Content of the track info dialog. onPrepareDialog reads these to fill its sections, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when track info is picked, consumed by
     * onPrepareDialog to start a task, cleared by showTrackInfo, and saved as a parcelable so a
     * recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    BaseInfoTask infoTask;
    /**
     * Stream uri that hasNewHtml rejects: when a live stream's uri equals it, onPrepareDialog
     * shows empty info instead of starting a StreamInfoTask. Volatile, so a write on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible; cleared by its OK button or cancel.
     * onPrepareDialog fills the dialog only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist shown in the list. When the service already holds the same playlist, this field is
     * replaced by the service's instance so both share one object, including its current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused so a new message replaces the text of the one already showing instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Both start as a translucent white ARGB value; applyToolbarColors replaces them from the
     * theme or the toolbar swatch and the update*Icon methods tint with them.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Runs once the playback service is bound: refresh the controls, reconcile the playlists, then
     * handle any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service object; the cast relies on this
            // connection being bound only to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the seek bar, times and title reflect whatever the service is
            // already playing before the playlist is reconciled.
            refreshPlaybackUi();

            // A paused service on this playlist makes the current time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciliation: when the service holds a non-empty playlist that isSamePlaylist
            // reports equal to ours, its instance is adopted so both sides share the current
            // index; when it holds none or an empty one, ours is handed over. A different
            // non-empty service playlist is left alone, so playback started elsewhere keeps going.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent's AutoPlayTrack extra takes priority
                // over autoPlayPending, which plays from index 0; both are reset after use so
                // autoplay happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the modes stored in preferences, which setShuffleMode and setRepeatMode
            // keep up to date.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; onStop also checks bindRequested when deciding
        // whether to unbind.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Once bound, the cache service gets its current file name and then merges this activity's own
     * cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio374356_cache.dat");
        }

        // With cacheService null, the cache menu actions fall back to starting AudioCacheService
        // with DOWNLOAD or DELETE intents.
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
            cacheService = null;
        }
    };
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Each tick of the blinker flips the current-time view between visible and invisible, giving a
     * blinking time while paused; stopBlinking stops it and leaves the view visible. Nothing
     * happens until currentTimeView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and current-time text and reposts itself every
     * 1000 ms, but only while the service reports playing, so the loop ends by itself on pause or
     * stop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secs = audioService.getPosition();
                    // A position of -1 means none is available; the time text falls back to "0:00"
                    // and SeekBar clamps the negative progress to its minimum.
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setCurrentTime(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(secs);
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
     * Each flag gates both adding its entry in onCreateTrackMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and shown as an action
     * button or removed.
     */
    private boolean shareMenuShown = false;
    private boolean blinkVisible = false;
    /**
     * Passed to TitleProvider.getTitle to name the app in fallback share text.
     */
    int defaultIconRes = -1;
    /**
     * Created with the looper of the thread that builds the activity; showTrackInfo and
     * onPrepareDialog post dialog changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index to play automatically, from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Carry a sound request across the rationale dialog, the system permission prompt and the
     * write-settings screen. -1 means nothing pending, and every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several paths compare
     * it with the no_track string to decide whether a real title is already showing; it is saved
     * across recreation.
     */
    private String statusText;
    private int toolbarColor;
    private AudioCacheControl cacheHandle;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    private static boolean flagEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist is managed by Audio374356_PlaylistManager; it drives loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * The refresh menu item, null when the menu has none. refreshSpinning remembers a spin request
     * made before the menu existed, and onCreateOptionsMenu applies it once the item is found.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Content view of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Applies playback broadcasts from AudioService to the controls. Every action is ignored
     * unless the service's playlist is this screen's playlist, so playback of another playlist
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not the name of a PlayerState
                // constant.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                switch (newState) {
                    // Preparing counts as playing for the buttons (pause shown), stops any
                    // blinking and resets the seek bar and time while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar range and position and restarts the
                        // progress loop for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Shows the play button and makes the current time blink until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks a real track title but keeps the no-track message, using the same
                        // test as NOW_PLAYING_TEXT_CHANGED.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rebinds every row so the rows pick up the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and current-time text to the position the service
                    // reports.
                    int millis = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. While stopped with a real title already
                // set, the title is blanked instead, so a late text update does not bring back a
                // finished track's title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the outcomes of the LOAD, EXPAND and SAVE requests sent to
     * Audio374356_PlaylistManager; the new playlist is read from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing becomes true when the service has no playlist or holds this same one,
                // meaning the new instance can be handed over without replacing another playlist's
                // playback.
                boolean playing = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }
                // Modes come from preferences so the user's latest choice wins over whatever the
                // file stored.
                Playlist.RepeatMode ptMode = getRepeatMode();
                Playlist.ShuffleMode psMode = getShuffleMode();
                Playlist loadedPlaylist = Audio374356_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = ptMode;
                    playlist.shuffleMode = psMode;
                    // The playlist field is assigned first, so updateServicePlaylist compares the
                    // service playlist with the new instance.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built again from the resource arrays via
                // EXPAND.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except nothing is saved here because expandPlaylist asks
                // the manager to save after expanding.
                boolean playing = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode ptMode = getRepeatMode();
                Playlist.ShuffleMode psMode = getShuffleMode();
                Playlist loadedPlaylist = Audio374356_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = ptMode;
                    playlist.shuffleMode = psMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateRepeatIcon(getRepeatMode());
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshSpin();
            } else if ("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // Only an expansion error needs handling, since it is the only operation that
                    // starts the refresh spinner; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year are
     * added in that order inside parentheses, for example "Song (Artist, 1999)" with no album or
     * "Song (Album)" with only an album, then a remote item's uri is appended after a space.
     * Without a title the uri alone is used. Any non-empty result is wrapped in the listening_to
     * string; a null item or all-empty fields give "".
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                            if (haveYear)
                                text += ", " + year;
                        } else if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Called by the info tasks' callbacks with the fetched info. The task and pending item are
     * cleared at once so a recreation will not start the fetch again; the dialog work is posted to
     * the handler because it must run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(SHOW_TRACK_INFO_PROGRESS);
                    String status = "";
                    // TrackInfo.empty() is compared by identity, so only that returned instance
                    // counts as "no info". With info, a non-empty stream title follows the item
                    // title after a blank line, and the status block lists online state, current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo.empty()) {
                        String EOL = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + EOL + EOL + info.getStreamTitle() : item.title;
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are not fetched for this info, so their dialog
                    // sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the description scroll so a new dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service, the on-screen playlist, the icon and preferences,
     * then shows the optional message. commit writes the preference before returning, so
     * getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
     * differ only in tint, iconColor for off and textColor for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both playlists and persists it under PLAYLIST_MODE. Choosing SHUFFLE
     * reorders the on-screen playlist; choosing SEQUENTIAL only sets the mode and reorders nothing
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder says it does not already
                // match the on-screen playlist that was just shuffled, so the two are not shuffled
                // twice.
                boolean wasUiPlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!wasUiPlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; the other modes reset the
     * shuffle drawable with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument;
     * onCancelListener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is held.
     * Without it, the request is stored in the pending fields and a prompt is shown, optionally
     * after a rationale dialog; onRequestPermissionsResult later finishes the work. The
     * requestType is the permission request code, so results come back to the matching case.
     */
    private void requestSoundPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestType, which still holds this
                                // request's type when the dialog's OK is pressed.
                                ActivityCompat.requestPermissions(
                                        Audio374356.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;
        }
        // Permission already held: the sound is set now and the pending fields are cleared. An
        // unknown request type does nothing.
        switch (requestType) {
            case REQUEST_FILE_WRITE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_FILE_WRITE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_FILE_WRITE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On API 23 and later, changing system sounds needs the separate write-settings grant; older
     * versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the request and asks to open the system write-settings screen for this package.
     * onActivityResult checks the grant when the user returns and continues into
     * requestSoundPermission.
     */
    private void showWriteSettingsPrompt(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Ignores null or empty messages; the single toast is created lazily and then only gets its
     * text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause. The flag is forced false unless the service holds this
     * playlist, so another playlist's playback shows the play button here. Views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; used to decide whether a live
     * stream's info is worth fetching.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A color of -1 means "take it from the theme": the toolbar theme's primary color becomes
     * textColor, and with no toolbar theme textColor is left as it was. iconColor is then derived
     * as the theme's secondary text color for textColor, and the controls are tinted: play, pause,
     * previous, next and the time and title texts with textColor, the shuffle and repeat
     * indicators with iconColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getPrimaryColor(context);
                textColor = color;
            }
        } else {
            textColor = color;
        }

        iconColor = textColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            iconColor = ThemeUtils.getSecondaryTextColor(context, textColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(textColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(textColor);
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(textColor);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsSound(final int pos, final int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays track i through the service. The on-screen playlist's index is set first so the
     * playlist handed to the service already points at i. A missing adapter item or service does
     * nothing.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem theItem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (theItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // TRACK_INDEX repeats the index in the play command itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", i);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When not yet bound, the same play intent is used to bind; onServiceConnected
                // then refreshes the controls.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * which setAsSound avoids by passing only these three types.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Records the text in statusText before the view lookup, so the state and the saved instance
     * keep it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The template carrying
     * path, modes and id is placed in the manager's static current playlist before the intent is
     * sent, since the manager reads it from there. The outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio374356_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio374356/playlist_842556_662530_374356";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist template = expander.build();
        Audio374356_PlaylistManager.setCurrentPlaylist(template);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374356_track_files);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374356_track_titles);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374356_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374356_track_types);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374356_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows the current playlist, restores the scroll position and performs any pending autoplay.
     */
    void refreshList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374356));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is the first fully visible row stored by savePlaybackState in this activity's
        // own preferences, separate from the shared mode preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this "stopped, or paused on a different playlist". A paused
                // service on this same playlist is never restarted, so opening the screen does not
                // override a pause.
                if (audioService.isStopped() || audioService.isPaused() && !isSvcPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSvcPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the service playlist is compared with the new one.
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service
                // playlist with the new one as well. A service playlist that neither matches nor
                // isSamePlaylist reports the same is left untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by item then by uri; for example a current item moved from 3 to 5
                    // after a reload yields 5. A missing item gives -1, which isValidIndex
                    // rejects, leaving the new index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the player state so the new instance reports the same state as the one it
                // replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The analytics type is fixed to "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String name = "Audio";
        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374356_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, consumed by MivorioActivity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable, answered by the shared static checker.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Mode preferences live in a named file, unlike getPreferences(MODE_PRIVATE) used for list
     * position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app842556.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset. The playlist, service and OFF fallbacks
     * apply only when no preferences object is available. valueOf throws if the stored text is not
     * a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(text);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. Runs in onPause and before a refresh; refreshList reads
     * listIndex back.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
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
     * True when the service's playlist is the same playlist as this screen's, whatever the player
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE;
     * that result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it leaves the time visible
     * after stopping the blinker.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshSpinning so onCreateOptionsMenu applies the spin once the item is found.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the pending flag, so a spin requested before the menu existed is dropped as
     * well.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up every time
     * because onStop clears it. With the service on this playlist, the bar gets the track duration
     * as max, the current position and both times, and the progress loop starts if playing;
     * otherwise everything resets to zero with the no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is set or the no-track
                    // message is showing, so an error or custom title is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int millis = audioService.getPosition();
                    String text;
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        text = TimeFormatter.format(millis);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    millis = audioService.getDuration();
                    text = millis != -1 ? TimeFormatter.format(millis) : "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it still holds this playlist, but the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves its static current playlist, so it must be set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.action.SAVE",
                null, this, Audio374356_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374356_playlist.json");
        Audio374356_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds; 86400000 is 24 hours. onCreate passes 0 while track info is being shown or
     * fetched. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageLimitMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.action.LOAD",
                null, this, Audio374356_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374356_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMilliSecs);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid position, each with the position as its item id. Track info
     * needs a non-null item; the sound and share entries follow their allowed flags, and ringtone
     * also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Back from the write-settings screen: when the grant was given and a request is pending, it
     * moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestSoundPermission(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // Play hands the on-screen playlist to the service even if it held another
                    // one, then plays its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the on-screen playlist's current index moves and the rows are
                // rebound, nothing is played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a message saying which is now
                // on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position from onCreateTrackMenu; -1 means none and goes to the
     * superclass. Track-info items are handled after the switch, and every handled group returns
     * true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != CONTEXT_GET_TRACK_INFO) {
                Intent intent = null;
                boolean logEvent = false;
                switch (groupId) {
                    case CONTEXT_SET_RINGTONE:
                        // Settings write permission is checked before storage permission; each
                        // path stores the request so it can continue after the user returns.
                        if (ringtoneAllowed) {
                            if (canWriteSettings())
                                requestSoundPermission(REQUEST_FILE_WRITE_RINGTONE, itemId);
                            else
                                showWriteSettingsPrompt(REQUEST_FILE_WRITE_RINGTONE, itemId);
                        }
                        break;
                    case CONTEXT_SET_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings())
                                requestSoundPermission(REQUEST_FILE_WRITE_NOTIFICATION, itemId);
                            else
                                showWriteSettingsPrompt(REQUEST_FILE_WRITE_NOTIFICATION, itemId);
                        }
                        break;
                    case CONTEXT_SET_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings())
                                requestSoundPermission(REQUEST_FILE_WRITE_ALARM, itemId);
                            else
                                showWriteSettingsPrompt(REQUEST_FILE_WRITE_ALARM, itemId);
                        }
                        break;
                    case CONTEXT_SHARE:
                        if (shareAllowed) {
                            AudioItem audioItem;
                            String text;
                            // Share text comes from formatNowPlaying, or names the app when the
                            // item yields no text.
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    text = formatNowPlaying(audioItem);
                                    if (text.length() == 0) {
                                        String name = TitleProvider.getTitle(this, defaultIconRes);
                                        text = getString(R.string.listening_to, name);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    // Downloads the track and plays it when done. A PendingIntent that sends PLAY
                    // to AudioService with the track index, playlist id, manager prefix and title
                    // is given to the cache service. It also carries a second PendingIntent that
                    // loads the playlist file through the manager. Both request codes come from
                    // IdGenerator.next(), so the two PendingIntents get different codes.
                    case CONTEXT_CACHE_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist svcPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev662530.app842556.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                                if (svcPlaylist != null)
                                    playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID", svcPlaylist.id);
                                playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio374356_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", trackTitle);
                                Intent mrIntent = Audio374356_PlaylistManager.createLoadIntent(this, "Audio374356_playlist.json");
                                playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        mrIntent,
                                        0));

                                PendingIntent onLoadedIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                                if (onLoadedIntent != null) {
                                    // The bound cache service is used directly when available;
                                    // otherwise the same request goes through a DOWNLOAD intent
                                    // with AUTOPLAY true.
                                    if (cacheService != null) {
                                        cacheService.startDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                onLoadedIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", onLoadedIntent);
                                        startService(downloadIntent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Queues a download with no autoplay, directly or by DOWNLOAD intent with
                    // AUTOPLAY false; live streams and items that are not downloadable are
                    // skipped.
                    case CONTEXT_CACHE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case CONTEXT_CACHE_CANCEL:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_PLAY_TRACK:
                    // Both group ids play the track at the position carried in the item id.
                    case 15:
                        playTrack(itemId);
                        logEvent = true;
                        break;
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    case CONTEXT_PAUSE:
                        if (audioService != null && playlist != null) {
                            boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSvcPlaylist && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_STOP:
                        if (audioService != null && playlist != null) {
                            boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSvcPlaylist && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Rewinds the current track of the service's playlist to 0 and resets its
                    // cache progress; for any other track only the stored cache progress is reset.
                    // The rows are then rebound.
                    case CONTEXT_REPLAY:
                        if (audioService != null && playlist != null) {
                            boolean doPlayIntent = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String url = playlist.getUri(itemId);
                                    cacheService.setProgress(url, 0);
                                }
                                doPlayIntent = true;
                            } else if (cacheService != null) {
                                String url = playlist.getUri(itemId);
                                cacheService.setProgress(url, 0);
                                doPlayIntent = true;
                            }
                            if (doPlayIntent) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy directly, or by DELETE intent when the cache service
                    // is not bound.
                    case CONTEXT_CACHE_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev662530.app842556.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                // Track info: the item becomes pendingItem and the progress dialog is shown;
                // onPrepareDialog picks the task type and starts the fetch.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(SHOW_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist either
     * synchronously from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so dialog and title state are
        // restored below.
        boolean isComingUpFromGarbageCollection = savedInstanceState != null;

        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374356_activity_title);
        // Inflates the transport controls into the stub. NO_ID lets the inflated root keep the id
        // from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View strut = viewStub.inflate();
            if (strut == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean lookingForTrackInfo = false;
        if (isComingUpFromGarbageCollection) {
            // Keys match onSaveInstanceState. A restored pendingItem means an info fetch was in
            // progress, which also sets the playlist age limit to 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                lookingForTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through the manager with a
        // 24-hour age limit, or 0 while track info is involved; a fixed playlist is built from the
        // resource arrays and shown at once. When the manager is busy, the result arrives by
        // broadcast; only a fresh start recomputes expandability, and a running expansion shows
        // the spinner.
        if (!Audio374356_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374356_track_types, R.array.Audio374356_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long ageLimitMilliSecs = !showingTrackInfo && !lookingForTrackInfo ? 86400000L : 0L;
                loadPlaylist(ageLimitMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio374356/playlist_842556_662530_374356";
                expander = expander.fromResources(
                        this,
                        R.array.Audio374356_track_files,
                        R.array.Audio374356_track_titles,
                        R.array.Audio374356_track_descriptions,
                        R.array.Audio374356_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio374356_track_types, R.array.Audio374356_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio374356_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme colors apply until onToolbarSwatchReady supplies toolbar colors.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the per-show content
     * is filled in onPrepareDialog. Dismissing the info dialog clears showingTrackInfo, and
     * cancelling the progress dialog cancels a running info task and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.audio_context_menu_track_info);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialogBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                return dialogBuilder.create();
            case SHOW_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the share item only when shareMenuShown, and the refresh item only when needRefresh; a
     * spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (!needRefresh) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch. On recreation onSaveInstanceState has already stored
     * pendingItem, so the fetch restarts in the new instance.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the shuffle entries, which leave handled false, are also
     * offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                handled = true;
                // Saves the scroll position first so refreshList can restore it when the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // Scrolls the current track to the top of the list, or shows a toast when there is
                // none.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.share:
                handled = true;
                Intent intent;
                String nowPlaying = "";
                // Share text from a loaded track uses the service's now-playing text plus the
                // remote uri; otherwise the playlist's current item is formatted, and with no text
                // at all the app title is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = TitleProvider.getTitle(this, defaultIconRes);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section is shown only when its text is
     * non-empty. For the progress dialog, the info fetch is started here, chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restoring the description scroll is posted so it runs after the dialog's
                        // layout.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == SHOW_TRACK_INFO_PROGRESS) {
            // Non-stream items use AssetInfoTask for assets and RemoteInfoTask otherwise. Live
            // streams use StreamInfoTask unless their uri equals lastBadHtml, in which case empty
            // info is shown directly.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                boolean isStream = item.type.isLiveStream();
                if (!isStream) {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask aInfoTask = new AssetInfoTask(new TrackDetailsCallback(this, item));
                        infoTask = aInfoTask;
                        try {
                            String url = item.uri;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                url = playlist.folder + "/" + url;
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            aInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(SHOW_TRACK_INFO_PROGRESS);
                                        String text = item.title + System.getProperty("line.separator") +
                                                getString(R.string.no_info_available);
                                        Toast.makeText(Audio374356.this, text, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask rInfoTask = new RemoteInfoTask(new TrackDetailsCallback(this, item));
                        infoTask = rInfoTask;
                        rInfoTask.execute(item.uri);
                    }
                } else {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask sInfoTask = new StreamInfoTask(new TrackInfoLoadCallback(this, item));
                        infoTask = sInfoTask;
                        sInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(SHOW_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the menu always
     * shows the saved choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are those passed by requestSoundPermission; the track comes from
     * pendingTrackIndex stored then. Nothing is set unless the first result is a grant, and the
     * pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILE_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_FILE_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_FILE_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, a manager status of EXPANDED triggers another
     * expansion and SAVED a reload with a 24-hour age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio374356_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The description scroll is read from the live dialog view
     * only while it is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless already bound or requested;
     * bindRequested prevents a second bind before the connection arrives. The cache service is
     * bound unless already bound. Receivers are registered with LocalBroadcastManager, so only
     * broadcasts from within the app arrive. refreshPlaybackUi shows the no-track state until
     * onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev662530.app842556.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app842556.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds any bind that was requested, and unregisters all receivers, nulling them
     * so onStart registers fresh ones. Cached views are dropped so later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio374356_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color is always passed on and -1 makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that MivorioActivity sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist track with
     * the files on disk and the current playback. owner must be set before execution because every
     * field is read through it. The Boolean result tells onPostExecute whether any record changed,
     * and only then are the rows rebound.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374356 owner;

        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // When caching is disabled, every file check below counts as missing.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean cacheQueuing = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Without this playlist in the service, an empty item is used as the current
                    // one.
                    AudioItem currentItem = isPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = owner.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String from_uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.cacheService.isTracked(from_uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(from_uri);
                                // A record marked available whose file is gone, or with caching
                                // disabled, is marked unavailable.
                                if (cacheItem.available) {
                                    boolean isCached = cacheEnabled;
                                    if (isCached && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String pathname = owner.cacheService.getPath(cacheItem.fileName);
                                        isCached = new File(pathname).exists();
                                    } else {
                                        isCached = false;
                                    }
                                    if (!isCached) {
                                        playlistChanged = true;
                                        owner.cacheService.setAvailable(from_uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled;
                                    if (isCached && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String pathname = owner.cacheService.getPath(cacheItem.fileName);
                                        isCached = new File(pathname).exists();
                                    } else {
                                        isCached = false;
                                    }
                                    if (isCached) {
                                        playlistChanged = true;
                                        owner.cacheService.setAvailable(from_uri, true);
                                    } else {
                                        playlistChanged = true;
                                        owner.cacheService.setStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable tracks start
                                // downloading; a PLAYING or STREAMING record for anything but the
                                // current track becomes STOPPED.
                                if (cacheQueuing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrentItem) {
                                        playlistChanged = true;
                                        owner.cacheService.setStatus(from_uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track's record then takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playlistChanged = true;
                                        owner.cacheService.setStatus(from_uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        playlistChanged = true;
                                        owner.cacheService.setStatus(from_uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    playlistChanged = true;
                                    owner.cacheService.setStatus(from_uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the file checks run and no playback states
                    // are set.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String from_uri = item.uri;
                            if (owner.cacheService.isTracked(from_uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(from_uri);
                                if (cacheItem.available) {
                                    boolean isCached = cacheEnabled;
                                    if (isCached && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String pathname = owner.cacheService.getPath(cacheItem.fileName);
                                        isCached = new File(pathname).exists();
                                    } else {
                                        isCached = false;
                                    }
                                    if (!isCached) {
                                        playlistChanged = true;
                                        owner.cacheService.setAvailable(from_uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled;
                                    if (isCached && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String pathname = owner.cacheService.getPath(cacheItem.fileName);
                                        isCached = new File(pathname).exists();
                                    } else {
                                        isCached = false;
                                    }
                                    if (isCached) {
                                        playlistChanged = true;
                                        owner.cacheService.setAvailable(from_uri, true);
                                    } else {
                                        playlistChanged = true;
                                        owner.cacheService.setStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * Rows are rebound only when something changed and the task was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            boolean isCanceled = isCancelled();
            boolean playlistChanged = (Boolean)result;

            if (playlistChanged && !isCanceled) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
