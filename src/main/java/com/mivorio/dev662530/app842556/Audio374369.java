/*
 * An Android activity that lists a fixed set of audio tracks and drives playback, downloads and
 * ringtone setting through background services. In onCreate the playlist is either built at once
 * from resource arrays or requested from Audio374369_PlaylistManager, whose load, expand, save and
 * error broadcasts PlaylistManagerReceiver turns into the shown list. onStart binds AudioService
 * and AudioCacheService and registers the local broadcast receivers, and onStop undoes all of it.
 * Button and menu actions reach the player as service intents, and its state comes back through
 * AudioServiceReceiver. Shuffle and repeat modes persist in shared preferences, and track-info and
 * ringtone requests run as multi-step dialog and permission flows.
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
 * Activity that serves as click listener for the player buttons, and as the track-click and
 * track-context-menu callback target of PlaylistAdapter, whose item id for each menu entry is the
 * track position.
 */
public class Audio374369 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    // Key for the SharedPreferences used to store state.
    private static final String PREFS_NAME                   = "com.mivorio.dev662530.app842556.AudioActivity";
    /**
     * The list index, player state and current track keys are written to the activity's own
     * getPreferences file, while the playlist mode and repeat mode keys go to the PREFS_NAME file
     * returned by getAppPreferences, so the two groups live in different preference files.
     */
    private static final String PREF_LIST_INDEX              = "listIndex";
    private static final String PREF_PLAYLIST_MODE           = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE             = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE            = "playerState";
    private static final String PREF_CURRENT_TRACK           = "currentTrack";

    /**
     * File name handed to the playlist manager on every load, save and expand request, so all
     * three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME            = "Audio374369_playlist.json";

    /**
     * Request codes 1, 2 and 3 serve both as runtime-permission request codes and as the selector
     * for the ringtone type. They must differ from REQUEST_CODE_WRITE_SETTINGS, which
     * onActivityResult tests, and from -1, which marks "no pending request".
     */
    private static final int    REQUEST_CODE_SET_RINGTONE_RINGTONE      = 1;
    private static final int    REQUEST_CODE_SET_RINGTONE_NOTIFICATION  = REQUEST_CODE_SET_RINGTONE_RINGTONE + 1;
    private static final int    REQUEST_CODE_SET_RINGTONE_ALARM         = REQUEST_CODE_SET_RINGTONE_NOTIFICATION + 1;
    private static final int    REQUEST_CODE_WRITE_SETTINGS             = 50;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id, 2 for the info display and 3 for the progress spinner shown while info is fetched.
     */
    private static final int    DIALOG_TRACK_INFO       = 2;
    private static final int    DIALOG_GETTING_TRACKINFO= DIALOG_TRACK_INFO + 1;

    // Context menu groups of the track list.
    private static final int    CONTEXT_MENU_GROUP_RINGTONE       = 1;
    /**
     * Group ids of context-menu entries; onContextItemSelected dispatches on the group and reads
     * the track position from the item id.
     */
    private static final int    CONTEXT_MENU_GROUP_NOTIFICATION   = 2;
    private static final int    CONTEXT_MENU_GROUP_ALARM          = 3;
    private static final int    CONTEXT_MENU_GROUP_SHARE          = 4;
    private static final int    CONTEXT_MENU_GROUP_TRACK_INFO     = 6;
    private static final int    CONTEXT_MENU_GROUP_CACHE_PLAY     = 11;
    private static final int    CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int    CONTEXT_MENU_GROUP_CACHE_CANCEL   = 13;
    private static final int    CONTEXT_MENU_GROUP_PLAY_ITEM      = 14;
    private static final int    CONTEXT_MENU_GROUP_GOTO_ITEM      = 15;
    private static final int    CONTEXT_MENU_GROUP_PAUSE_ITEM     = 16;
    private static final int    CONTEXT_MENU_GROUP_STOP_ITEM      = 17;
    private static final int    CONTEXT_MENU_GROUP_CLEAR_ITEM     = 18;
    private static final int    CONTEXT_MENU_GROUP_DELETE_ITEM    = 19;

    private static boolean traceEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Vertical scroll offset of the info dialog; captured in onSaveInstanceState, reset to 0 for
     * each newly loaded track and applied in onPrepareDialog.
     */
    int              trackInfoScrollY;
    String           trackInfoTitle;
    /**
     * setTrackInfoFields always sets album, artist and year to "", so after a fresh load
     * onPrepareDialog hides those three sections; non-empty values come from the saved instance
     * state.
     */
    String           trackInfoAlbum;
    String           trackInfoArtist;
    String           trackInfoYear;
    String           trackInfoShoutcast;
    String           trackInfoDescription;
    /**
     * Set by the context menu before the progress dialog is shown, read by onPrepareDialog to
     * start the fetch, and cleared when the info arrives, the dialog is cancelled or the activity
     * is destroyed; it is parcelled across recreation so the fetch restarts.
     */
    AudioItem        pendingItem;             // The track for which we are currently getting info (and showing the dialog), if any
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
     */
    BaseInfoTask     infoTask;                // The background task querying info for selected track
    /**
     * Compared with an item's uri by isNewHtml; volatile so a write from another thread is seen by
     * the main thread. It is saved and restored under the key "LastBad7Html".
     */
    volatile String  lastBadHtml;             // The HTML content that was last parsed but returned no useful data

    /**
     * Primary swatch color applied as background of the music controls bar in
     * onToolbarSwatchReady.
     */
    private int                   toolbarColor;
    /**
     * True when the track resources need expansion through the playlist manager; decides whether
     * onCreate loads via the manager or builds directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean               playlistExpandable;
    /**
     * Last caption given to setTrackTitle, recorded even when the view is missing; several paths
     * compare it with the no_track string to tell a placeholder from a real title.
     */
    private String                statusText;
    /**
     * Request to start track 0 once the playlist and service are both ready; consumed and cleared
     * by onServiceConnected or refreshPlaylistView.
     */
    private boolean               autoPlayOnLoad;
    private boolean               retainingInstance;

    protected RecyclerView                recyclerView;
    protected LinearLayoutManager         layoutManager;

    /**
     * Refresh action item from the options menu; null when the menu has not been built yet or has
     * no refresh item.
     */
    private MenuItem                       refreshMenuItem;
    /**
     * True when a refresh started before refreshMenuItem existed, so onCreateOptionsMenu can start
     * the spinner later; it is saved across recreation.
     */
    private boolean                        refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean                        needsRefreshAction;

    /**
     * True while the info dialog is displayed; onPrepareDialog fills the view only when it is set,
     * and the OK button or cancel clears it.
     */
    boolean         showingTrackInfo;
    private View    trackInfoView;

    private Playlist    playlist;
    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy; many paths treat
     * null as "no player available" and skip the action.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheHandle;
    /**
     * Holds the return value of bindService in onStart, then true again on connection, so onStart
     * does not bind twice.
     */
    private boolean      cacheServiceBound;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             setRingtoneReceiver;
    private PlaylistManagerReceiver         playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references are looked up lazily; onStop nulls seekBar and trackTitleView so the next
     * use looks them up again and the progress loop stops.
     */
    private SeekBar seekBar;
    private TextView  currentTimeView;
    private TextView  totalTimeView;
    private TextView  trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id passed to TitleProvider.getTitle when a share text would otherwise be empty.
     */
    int              fallbackTextId = -1;

    // The original request that was blocked by a missing permission.
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the track position that startSetRingtone receives once the
     * permissions are settled; -1 in both fields means no request is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen rather than
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorTheme before the indicators use them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean                     serviceBound = false;
    private boolean                     serviceBinding = false;

    /**
     * Gate which context-menu entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean                     ringtoneAllowed = false;
    private boolean                     notificationAllowed = false;
    private boolean                     alarmAllowed = false;
    private boolean                     shareAllowed = false;
    private boolean                     shareMenuEnabled = false;

    /**
     * Visibility the next blink tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper; used
     * to move track-info results onto it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;                             // -1 means there is no pending autoplay

    private ServiceConnection       playerConnection = new ServiceConnection() {
        // Takes the service instance from the binder, then syncs playlists: when the service holds
        // a non-empty playlist equal to ours, the activity adopts the service's instance so index
        // and state match what is playing; when the service holds none or an empty one, ours is
        // handed over; a different non-empty playlist is left untouched.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, so every later use below is guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused player on our playlist makes the current time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter must point at the adopted instance, otherwise rows would
                        // reflect the activity's stale copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track index from the launching intent wins over autoPlayOnLoad; both
                // are cleared so the autoplay happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            refreshModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection       cacheConnection = new ServiceConnection() {
        // Once connected, the cache service is told its current file and then merges in this
        // activity's own cache file, in that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio374369_cache.dat");
        }

        // Dropping the references makes later cache actions fall back to starting
        // AudioCacheService by intent.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; resetBlink stops the
     * controller and forces it visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Animate current time text
    private Runnable progressRunnable = new Runnable() {
        // Each run shows the service position; a position of -1 shows 0:00 and the SeekBar clamps
        // the -1 to its minimum. It reposts itself every 1000 ms only while the service is
        // playing, so it ends on its own at pause or stop, and when onStop nulls seekBar.
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty. For example, title "Intro", artist "Band", album "Live" and no year give
     * "Intro (Band, Live)". Remote items add a space and their URL. An item without a title uses
     * its URL alone. A null item, or one without title and URL, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String extraText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail exists; artist, album and year
                // join with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Here title is never empty, so remote items always get a space before the uri,
                // e.g. "Intro (Band)" and uri U give "Intro (Band) U".
                if (audioItem.isRemote()) {
                    extraText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    extraText = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    extraText = audioItem.uri;
                }
            }
        }
        // The assembled text is inserted into the listening_to format string, so an empty result
        // stays "" for callers to test.
        return extraText.length() > 0 ? getString(R.string.listening_to, extraText) : "";
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult read
     * it back later. With permission already granted, it goes straight to startSetRingtone and
     * clears the pending request.
     */
    private void checkStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, the request is sent only after the user
            // presses OK; Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio374369.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                // The result arrives in onRequestPermissionsResult under the same
                                // code.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other codes do nothing.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE_RINGTONE:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_RINGTONE_NOTIFICATION:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_RINGTONE_ALARM:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing maxAge as its
     * maximum age in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent managerIntent = new Intent("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.action.LOAD", null,
                this, Audio374369_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in the info dialog from the item and, when
     * present, its stream metadata.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackInfo trackInfo) {
        String  separator;
        // TrackInfo.empty() is compared by reference, so only that exact instance counts as no
        // metadata.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            separator = System.getProperty("line.separator");
            // A non-empty stream title is appended after a blank line, e.g. title "A" and stream
            // title "B" give "A", two separators, then "B".
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ?
                    audioItem.title + separator + separator + trackInfo.getStreamTitle() : audioItem.title;

            // A non-zero status shows as online, zero as offline, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            int statusId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String shoutcast = getString(statusId) +
                    separator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the UI work to mainHandler
     * so dialogs are touched only on its looper.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds a fresh one and onPrepareDialog runs again.
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    setTrackInfoFields(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle keeps the current icon and tints it with the active color; every other mode sets the
     * plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator, persists the mode name and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        } else {
            otherPlaylist = null;
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the freshly
            // shuffled local list, so when both are the same instance it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! otherPlaylist.hasSameOrder(playlist))) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under PREF_PLAYLIST_MODE in the PREFS_NAME file, which getShuffleMode reads back;
        // commit writes synchronously.
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off uses the repeat icon with the inactive tint, one track uses the repeat-one icon, and all
     * tracks uses the repeat icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and the stored preference, in that
     * order, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Show explanation, then request permissions again if none
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when asked to show it and the service
     * is playing this activity's playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean showingPause) {
        final boolean currentlyPlaying = showingPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service maps that name to.
     */
    private boolean isCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && (new File(cacheService.getPath(filename))).exists();
    }

    // Tells whether the given URL differs from the last one that gave no useful data.
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Records the request, then explains why the system write-settings screen is needed; OK opens
     * that screen for this package, and its result returns to onActivityResult, which continues
     * with the storage permission check.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showRationaleDialog(message, listener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. Callers
     * assign this.playlist before calling, so the matches test compares the service's list with
     * the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // When the lists differ, the merge goes on only if they are the same playlist by
            // identity; otherwise the service keeps its current list untouched.
            if (! currentPlaylist.matches((Object) this.playlist)) {
                if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int oldIndex = currentPlaylist.getCurrentIndex();
                // The old index is reused when it still points at the item the service is playing;
                // otherwise the new list is searched for that item, first by equality and then by
                // uri, e.g. no current index and the item found at 5 gives index 5.
                if (oldIndex == -1 || ! AudioItem.areSame(currentPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        oldIndex = newPlaylist.indexOf(currentItem);
                        if (oldIndex == -1) {
                            oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        oldIndex = -1;
                    }
                }
                // An index not valid in the new list, including -1, leaves the new list's current
                // index unchanged.
                if (newPlaylist.isValidIndex(oldIndex)) {
                    newPlaylist.setCurrentIndex(oldIndex);
                }
            }
            // Carries the player state over so the new list reports the same state the service is
            // in.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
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
     * A color of -1 derives the active color from the toolbar theme; when that theme attribute is
     * missing, the previous active color stays. The inactive color is the theme's secondary text
     * color for the active color, or the active color itself when there is no theme.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next and the texts get the active color; the shuffle and repeat
        // indicators start inactive until their update methods tint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid item, not a live
     * stream, and a phone for ringtones; any failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, its folder and the type, and reports back by broadcast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (! isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at trackIndex through the service. Nothing is started when the adapter has
     * no item there or the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Tell the player what playlist to use.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes refreshPlayerUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;
            // When the connection is gone, the same intent is bound again and onServiceConnected
            // refreshes the UI instead.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers shown pass only the three supported types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the caption survives even if the view does
     * not exist yet.
     */
    private void setTrackTitle(String caption) {
        statusText = caption;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(caption);
        }
    }

    /**
     * Registers a template playlist with the manager and starts it on the EXPAND action with the
     * four track resource arrays, asking it to save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, both of which stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent managerIntent = new Intent("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio374369_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio374369/playlist_842556_662530_374369";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio374369_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374369_track_files);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374369_track_titles);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374369_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374369_track_types);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        startRefreshProgress();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist, then the saved
     * scroll position is restored and a pending autoplay is handled.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374369));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position or else RecyclerView scrolls to the top
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleItem = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts this playlist's own playback; e.g. autoPlayTrack 2 with the service
        // stopped plays track 2, while with it playing nothing starts but the request is still
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, nothing else runs, and autoPlayOnLoad stays false.
                if (! autoPlayOnLoad) {
                    return;
                }
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws on an unknown name and never
     * returns null, so the fallback chain of playlist, service and OFF runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; an unknown stored name throws
     * from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, plus the player
     * state and current index when a playlist exists; nothing is written without a layout manager.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // Save the location of the first visible item.
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist is the same playlist as the
     * activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M this returns true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes it false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded and the pending flag cleared;
     * without it, the flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start the progress once the action is available
            refreshSpinning = true;
        }
    }

    /**
     * Resets the seek bar and time text to the start without touching buttons or title.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * When the service is playing this playlist, the seek bar is enabled and synced to duration
     * and position, the ticker starts and the buttons follow the play state. Otherwise every
     * control is reset to the "no track" state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it is the no_track
                    // placeholder, so a caption or error already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second position loop; it stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to user events
                        if (fromUser && audioService != null) {
                            // Seeking reaches the service only while it plays this playlist, but
                            // the time text follows the thumb in any case.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Any other state, e.g. the service playing another playlist, leaves the controls
            // disabled with 0:00 times.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager before starting the SAVE action, so the
     * manager writes this instance to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.action.SAVE", null,
                this, Audio374369_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio374369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    // Starts/restarts the blinker
    private void startBlink() {
        // A null controller is skipped.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // Makes time visible and stops the blink timer
    void resetBlink() {
        // Nothing changes until the time view has been looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven by the stored preferences, not by the playlist fields.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; others go to playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row; each entry's item id is the row position, which
     * onContextItemSelected reads back. Invalid positions leave the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, since startSetRingtone refuses ringtones
            // without one.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen's result is handled here; if writing is now allowed and a
     * ringtone request is pending, the flow resumes with the storage check, otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons: play, pause and stop go to the service as intents, previous
     * and next move the service or only the local cursor, and the mode buttons cycle shuffle and
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (R.id.play == id) {
                if (audioService != null) {
                    // Play resumes at the playlist's current index, or 0 without a playlist;
                    // nothing happens while the service is not connected.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (R.id.prev == id) {
                // When the service is not on this playlist, previous and next only move the local
                // cursor and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.next == id) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.indicator_shuffle == id) {
                // Shuffle toggles between sequential and shuffle based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set by onCreateTrackMenu; -1 and unknown groups go to the
     * superclass. Every handled group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the actual fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                return true;
            // Ringtone, notification and alarm share one flow: the system write-settings
            // permission first, then the storage permission, then startSetRingtone with the row
            // position.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_SET_RINGTONE_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_SET_RINGTONE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_SET_RINGTONE_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE_ALARM, position);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // With no usable item text, the share falls back to the listening_to
                            // string with the title from TitleProvider.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, TitleProvider.getTitle(this, fallbackTextId)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Download-then-play: a PendingIntent to play this row in AudioService is handed to
            // the cache service, carrying the playlist id, the manager prefix, the title and a
            // PendingIntent that reloads the stored playlist.
            case CONTEXT_MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                        // IdGenerator.next() supplies distinct request codes, so the two
                        // PendingIntents are not merged with earlier ones that have equal intents.
                        int requestKey = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374369_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio374369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoplayIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplay = PendingIntent.getService(this, requestKey, autoplayIntent, 0);
                        if (autoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download is
                        // requested by starting AudioCacheService with an intent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, autoplay);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_PLAY_ITEM:
            case CONTEXT_MENU_GROUP_GOTO_ITEM:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_GROUP_PAUSE_ITEM:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_GROUP_CLEAR_ITEM:
                // Clearing resets the stored progress; for the track now playing it also seeks the
                // player to 0. The rows redraw only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DELETE_ITEM:
                // Deleting the cached file uses the bound service when present, else starts
                // AudioCacheService with the DELETE action.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from the bundle, reads any
     * autoplay request, then gets the playlist: loaded or expanded through the manager when the
     * resources need it, built directly otherwise, or left to the manager's broadcasts when it is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374369_activity_title);

        // Add controls toolbar
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub takes the controls layout; with NO_ID as inflated id, the inflated view keeps
        // the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info is being shown or fetched
        boolean trackInfoActive;
        // A restored pendingItem marks track info as active even if the dialog itself was not
        // showing yet.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false at creation; a launch with AutoPlayTrack uses autoPlayTrack instead.
        autoPlayOnLoad = false;
        if (! Audio374369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374369_track_types,
                    R.array.Audio374369_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A stored playlist is loaded with a max age of 86400000L normally, but with 0
                // when a track-info dialog is being restored.
                loadPlaylist(! showingTrackInfo && ! trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio374369/playlist_842556_662530_374369";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio374369_track_files, R.array.Audio374369_track_titles,
                        R.array.Audio374369_track_descriptions, R.array.Audio374369_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already working, the flags are recomputed only on a fresh start,
            // because a restored bundle already carries them.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio374369_track_types,
                        R.array.Audio374369_track_files);
            }
            if (Audio374369_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make the volume controls the default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout; onDelayedAdLoad loads it again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme-derived colors apply until onToolbarSwatchReady supplies the accent.
        applyColorTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int type) {
        switch (type) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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
            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so a later request
                        // builds a new one; with no running task, cancelling leaves this state as
                        // it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio374369.this.removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(type);
        }
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise; the refresh
     * item exists only when the playlist needs refreshing, and a refresh that started before the
     * menu existed gets its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Reanimate the refresh action if a refresh is in progress
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner after the base class's delayed ad handling.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch so its result is not delivered after destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; the shuffle items change the mode but still return false, so
     * they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String curText = "";
                // With a track loaded, the text comes from the service's caption, skipping the
                // placeholder, plus the uri for remote items; otherwise it is built from the
                // playlist's current item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        curText = getString(R.string.listening_to, title);
                    }

                    // Add the song URL for remote tracks.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (curText.length() > 0) {
                            curText += " ";
                        }
                        curText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    curText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = curText.length() == 0
                        ? getString(R.string.listening_to, TitleProvider.getTitle(this, fallbackTextId)) : curText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position and current track every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides empty ones. For the progress dialog,
     * starts the fetch for pendingItem, which reruns every time that dialog is shown, including
     * after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each follow one pattern:
                // heading, separator and text are shown with the value when it is non-empty, and
                // all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the info dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask unless their uri equals
                // lastBadHtml, in which case empty info is reported at once without a network
                // query.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        AudioItemDialogListener listener = new AudioItemDialogListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                AudioItemLoadedHandler handler = new AudioItemLoadedHandler(this, item);
                // Assets are opened from the playlist folder when it is set, e.g. folder "music"
                // and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri as is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(handler);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and
                        // AudioItemLoadedRunnable is posted to finish on the main looper.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new AudioItemLoadedRunnable(this, item));
                        }
                    }
                    return;
                }
                // Any other item is queried by uri with RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(handler);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, TrackInfoErrorRunnable is posted to report the failure.
            if (mainHandler != null) {
                mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with repeat off
     * when the stored mode is not one of the two others.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        if (item1 != null) {
            SubMenu subMenu = item1.getSubMenu();
            if (subMenu != null) {
                item1 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        item1 = menu.findItem(R.id.repeat_mode);
        if (item1 != null) {
            SubMenu subMenu = item1.getSubMenu();
            if (subMenu != null) {
                int menuItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item1 = subMenu.findItem(menuItem);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted result starts setting the sound at the stored row position with the type chosen by
     * the request code; a denial does nothing. Either way the pending request is cleared,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_RINGTONE_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_RINGTONE_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, re-expands when the manager reports EXPANDED and reloads with max
     * age 86400000L when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio374369_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back; the info dialog's scroll offset is taken from its live
     * view only while the dialog is showing.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, binds the cache service, registers
     * the three local receivers created fresh for each start, and then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // The bindService return value becomes the bound flag, so a failed bind is retried on
            // the next start.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when no load, save or expansion is running in the manager.
        if (playlistExpandable && ! Audio374369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the views stops the progress loop and forces fresh lookups after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 leaves the controls background as is; the accent always recolors the
        // controls.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }





    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into UI state: a loaded or expanded playlist replaces the
     * activity's, a missing stored playlist triggers expansion from resources, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or the same one, false when no service is connected.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored modes are reapplied because the loaded list carries whatever modes were
                // saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio374369_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    // Saves the merged playlist back through the manager right after loading.
                    savePlaylist();

                    // The service gets the new instance only if it was not busy with another
                    // playlist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, minus the save, since the expand request already asked the
            // manager to save.
            if ("com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio374369_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (! "com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app842556.Audio374369.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, which throws for names outside
                // PlaylistStatus; only ERROR_EXPANDING has an effect.
                String error = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
                if (error != null) {
                    switch (PlaylistStatus.valueOf(error)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives the broadcasts of the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist, so
         * another playlist's updates never change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                // Preparing shows the caption and pause button with time at 0:00; Stopped resets
                // and blanks a real title; Playing refreshes everything; Paused shows play and
                // blinks the time.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String caption = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
                // An empty caption shows the placeholder; a non-empty one arriving while stopped
                // with a real title shown blanks the title instead.
                if (caption != null && caption.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        caption = "";
                    }
                } else {
                    caption = getString(R.string.no_track);
                }
                setTrackTitle(caption);
            } else if (! "com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts change the title, to the message they carry; TRACK_CHANGED
                // leaves it as is.
                String error = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each tracked cache entry of the playlist with the files on
     * disk and the player's state, returning whether anything changed. The activity field must be
     * set before execute, since it is used without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374369 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache policies are read once, before the loop.
                boolean keepCached = CachePolicy.isCacheEnabled();
                boolean autoQueue = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is not on this playlist, AudioItem.empty() is compared with
                    // each row instead of the playing item.
                    boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentlyPlaying = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentSong = item.matches(currentlyPlaying);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked available becomes unavailable when caching is
                                // off or its file is missing; a downloaded but unavailable entry
                                // becomes available when caching is on and the file exists, and
                                // reverts to NONE otherwise.
                                if (cacheItem.available) {
                                    if (! keepCached || ! activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // entries still marked playing or streaming that are not the
                                // current song become STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (! isPlaylistLoaded || ! isCurrentSong) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Detect if playback status has changed quietly.
                            if (isPlaylistLoaded && isCurrentSong) {
                                // The current song's entry is set from the service: streaming or
                                // playing while it plays, paused while paused.
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the availability checks run.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (! keepCached || ! activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            final Boolean changed = (Boolean) arg;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
