/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs in a bound AudioService, and an AudioCacheService downloads and
 * tracks remote tracks. The playlist is loaded, expanded from resource arrays or saved by sending
 * intents to Audio374358_PlaylistManager. Its results come back as local broadcasts, which replace
 * the shared playlist field and pass it on to the service. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them. Because the service
 * connection arrives asynchronously, most paths check audioService for null.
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
 * This one object is passed as the click listener for the transport buttons and as both adapter
 * callbacks (row tap and row context menu) when refreshList builds the PlaylistAdapter.
 */
public class Audio374358 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a background other than -1, and used there to
     * paint the music controls bar.
     */
    private int toolbarColor;

    /** Custom event key for implicit intents to start this activity */
    private static String buildEventName() {
        // Evaluates to "audio_event", because "Audio" is lower-cased before the suffix is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found.
     * It is saved under "StatusText" and compared with R.string.no_track to decide whether a newer
     * title may overwrite it.
     */
    private String statusText;

    /**
     * Read from the binder in onServiceConnected and cleared only in onDestroy. It stays null
     * until the first connection, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioEventReceiver;
    /**
     * Holds the result of bindService from onStart and is set again on connection. onStop and
     * onServiceDisconnected clear it, so the next onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so that its background loop, which checks isCancelled on
     * every track, ends early.
     */
    private CacheSyncTask cacheSyncTask;

    // Context menu groups.
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm values also serve as permission request codes.
     * requestRingtonePermission passes them out, and onRequestPermissionsResult and
     * onActivityResult switch on them again.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PODCAST = 11;
    /**
     * onContextItemSelected matches these ids against the menu item's group id, just like the
     * group constants above; the item id always carries the playlist position.
     */
    private static final int CONTEXT_ITEM_PODCAST_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_PODCAST_CANCEL = 13;
    private static final int CONTEXT_ITEM_PODCAST_PLAY_FROM_NET = 14;
    private static final int CONTEXT_ITEM_PODCAST_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_ITEM_PODCAST_PAUSE = 16;
    private static final int CONTEXT_ITEM_PODCAST_STOP = 17;
    private static final int CONTEXT_ITEM_PODCAST_MARK_UNPLAYED = 18;
    private static final int CONTEXT_ITEM_PODCAST_DELETE = 19;

    /**
     * Request code for the system write-settings screen. When that screen returns,
     * onActivityResult resumes the ringtone request saved in pendingRequestCode and
     * pendingPermissionArg.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The list index, player state and current track go to this activity's own getPreferences
     * store. The shuffle and repeat keys go to the named store returned by getSettingsPrefs.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAY_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Inflated when dialog 2 is created, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the current scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Reset to 0 whenever new track info is shown. It is saved and restored with the instance
     * state, then applied to the scroll view after layout so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by track info dialog 2. onPrepareDialog hides the heading, divider and text of
     * any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. When it is non-null, preparing dialog 3 starts a fetch
     * task for it. It is saved as the "GettingTrackInfo" parcelable so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it once results arrive.
     */
    BaseInfoTask pendingTask;
    /**
     * Volatile, so a value written by one thread is seen by others. isNewHtml compares a uri
     * against it, and it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onCreate
     * loads from the JSON file, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Assigned in onCreate without a null check; many methods later call getAdapter on it
     * directly, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu item whose expanded action view serves as the refresh animation. It is null
     * before onCreateOptionsMenu runs or when the menu drops the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is kept across recreation under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable, because only then can the playlist be fetched again.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It is swapped for the manager's playlist when load or expand
     * results arrive, or for the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private AudioCacheControl cacheHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int sourceId = -1;
    /**
     * -1 in both fields means no ringtone request is in flight. Otherwise they hold the context
     * group code and playlist position across the rationale dialog, the permission prompt and the
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Initial values stay in place until applyToolbarColors runs at the end of onCreate and again
     * whenever a toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart checks both so that a bind still pending is not issued twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag both adds its entry to a row's context menu and allows onContextItemSelected to
     * act on that entry; with false, both steps are skipped.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true, the share item is pinned to the action bar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = false;

    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread; showTrackInfo and the dialog cleanup rely on that.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, or -1 for none. It is played once, when both
     * the playlist and the service are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when the AudioService binding completes or is lost. It fills audioService and
     * reconciles this screen's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // code below still guards audioService against null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws the controls first, so the title, seek bar and time reflect whatever the
            // service is doing before the playlists are reconciled.
            refreshPlaybackUi();

            // If the service is paused on this same playlist, the elapsed-time label starts
            // blinking, as it does when a Paused state broadcast arrives.
            if (audioService != null && isServicePlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service already holds a non-empty copy of the same playlist, the screen
            // adopts the service's instance so both share one current index and state. An empty
            // service instead receives ours. A different non-empty playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track index takes precedence over the generic pending request, which
                // starts at index 0. Both requests are consumed here so they fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored settings, not the playlist just adopted, so the user's
            // last choice is what they show.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. cacheHandle and audioCacheService are dropped when it is
     * lost, so every cache call checks audioCacheService first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the cache service at "audio_cache.dat" first and then merges this screen's
            // "Audio374358_cache.dat" into it, in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio374358_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache handle is dropped together with the service.
            cacheBound = false;
            cacheHandle = null;
            audioCacheService = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // shown and hidden; stopBlink makes it visible again when blinking ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and elapsed time, then re-posts itself every 1000 ms for as long as the
     * service reports that it is playing. It stops on its own once playback stops or the seek bar
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is set to that value
                    // and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep on updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the cache file name is non-empty, and a file
     * exists at the path the cache service resolves for that name. CacheSyncTask uses it to check
     * whether records still have files behind them.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Example: title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)".
     * When the item has a uri, a space and the uri follow. Without a title, the uri alone is used.
     * A non-empty result goes through R.string.listening_to; an empty description gives "".
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                // If other metadata is available, then append it in brackets.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and year appear in that fixed order, joined by ", ". With no
                // album, artist "A" and year "2001" give "Song (A, 2001)"; a year alone gives
                // "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    description = name + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = name;
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title, the uri alone is used whether or not the item is remote, so
                // untitled local files are still described by their path.
                String localPath = item.uri;
                if (localPath != null && localPath.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Second step of setting a sound: makes sure external storage can be written. If the
     * permission is already held, the service starts at once and the pending state is cleared. If
     * not, the system prompt answers in onRequestPermissionsResult, which reads the stored
     * position back from pendingPermissionArg.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionArg = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a confirm dialog is shown first;
            // only its OK button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, which equals requestCode
                                    // here, so the result arrives under the same group code.
                                    ActivityCompat.requestPermissions(Audio374358.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionArg = -1;
                        }
                    });
                // Returns without clearing the pending fields, because the permission result
                // callback still needs them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Only the three sound groups start the ringtone service; any other code just falls
        // through to the reset below.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM:
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reached only when the permission was already granted, so nothing is waiting and the
        // pending state can be dropped.
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager service to read "Audio374358_playlist.json", passing maxAgeMillis
     * as the age limit. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter falls back to expandPlaylist. Callers pass 86400000 ms (24 hours), or 0 when a track
     * info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.action.LOAD", null,
                this, Audio374358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374358_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives fetched details, or TrackInfo.empty() when there are none. It replaces the progress
     * dialog with the info dialog. All view work is posted to the main thread handler, so it may
     * be called from another thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress spinner; it is removed before dialog 2 opens so the
                    // two are never shown together.
                    removeDialog(3);

                    String shoutcastText;
                    // Compared by identity, so only the shared TrackInfo.empty() instance counts
                    // as "no details".
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        // With stream title "Now", the item title "Radio" becomes "Radio", two
                        // line separators, then "Now"; with an empty stream title, the item title
                        // is used alone.
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                                ? item.title + line + line + trackInfo.getStreamTitle() : item.title;

                        String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentUnique = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // Joins five localized lines (status, current/unique listeners, peak, max,
                        // bitrate) with the platform line separator into one block for the
                        // shoutcast section.
                        shoutcastText = status + line + currentUnique + line + peak + line + max + line + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Blanking these makes onPrepareDialog hide the artist, album and year
                    // sections for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top; only a restored dialog keeps its
                    // old offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SEQUENTIAL mode the shuffle icon is reset and tinted with tintColor. In SHUFFLE mode the
     * drawable is kept and accentColor is used, so the active state stands out. Any other mode
     * falls back to the plain tinted icon.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's playlist, then persists it
     * and shows an optional toast. Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from ours. If it is
            // the very instance just shuffled (adopted in onServiceConnected), the two orders
            // match and it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleModeSetting reads back with valueOf.
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable and
     * differ only in colour: tintColor for OFF, accentColor for ALL_TRACKS.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, redraws the icon and
     * persists the enum name; the toast is shown only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener handles back or outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when active is true and the
     * service holds this playlist. For example, active true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(final boolean active) {
        boolean isPlaying = active && isServicePlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new; a null uri is never new.
     */
    private boolean isNewHtml(String hostAddress) {
        return hostAddress != null && !hostAddress.equals(lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. The pending code and position are
     * stored, and OK opens the system screen for this package. onActivityResult then continues
     * with the storage permission step, and cancelling either way clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionArg = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    // Hands the new playlist to the service, keeping the service's current track where it can be found.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before any comparison between the two playlists below.
                Playlist.prepare();

                // The caller has already stored newPlaylist in the playlist field, so this asks
                // whether the service's playlist matches the new one. If it does, no index needs
                // to be remapped.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left playing untouched, and the
                        // new one is not handed over.
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by uri. For example, with no valid index and
                    // current uri "b.mp3" at position 5 of the new list, the index becomes 5.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Track index is invalid, so look the track up instead.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            serviceIndex = newPlaylist.indexOf(nowPlaying);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Keep the state as it was before the playlist was replaced.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; in that case the new one is
            // handed over without any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped, so callers may pass optional text straight through.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the toolbar theme's primary color is used, if the theme attribute
     * exists; otherwise the previous accent stays. tintColor becomes the theme's secondary text
     * color over that accent. Transport buttons and time labels take the accent, and the shuffle
     * and repeat icons take the tint, which updateShuffleIcon and updateRepeatIcon later switch to
     * accent when active.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and the device has telephony when the target is the
     * ringtone. Each failure shows a long toast and stops; success hands item, folder and type to
     * SetRingtoneService.
     */
    private void startRingtoneService(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only the three RingtoneManager types that
                        // the callers here pass; any other value throws IllegalArgumentException.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached, so updates made before the controls exist are
     * silently skipped.
     */
    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The index is set on the local playlist before the service receives it, so the service starts
     * from that position. Nothing happens unless the adapter has an item at the position and the
     * service reference is set.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached view makes refreshPlaybackUi treat the title as unset, so it
            // writes the service's now-playing text for the new track.
            titleView = null;
            // Without a live binding, a bind is started and the UI refresh is left to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still gets saved and
     * compared later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a fresh playlist description from the resource arrays with the stored shuffle and
     * repeat modes. It registers that with the manager before sending EXPAND, asks for a save once
     * expanding is done, and starts the refresh animation that PLAYLIST_EXPANDED or an expand
     * error stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio374358_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio374358/playlist_842556_662530_374358";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        Audio374358_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374358_track_files);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374358_track_titles);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374358_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374358_track_types);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374358_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the row
     * saved by savePlaybackPosition. After that it performs any pending auto-play once both the
     * playlist and the service are present.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio374358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last list position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). A service paused on this
                // same playlist therefore keeps its paused track instead of being restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when the service was busy and nothing was played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, so every activity that opens the same name shares one stored
     * shuffle and repeat choice.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app842556.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode name, or OFF when the key is absent. The playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatModeSetting, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to. When a playlist exists, its player state name and current index are saved as
     * well. commit writes synchronously.
     */
    void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAY_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, per
     * isSamePlaylist. It says nothing about whether audio is actually playing.
     */
    private boolean isServicePlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 no separate grant is needed, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager also counts as telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Always clears the deferred flag, so a menu created afterwards does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looked up again on every call because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the service holds this playlist, the seek bar is enabled and synced to the loaded
            // track, and a seek listener is installed. If not, every control returns to its idle
            // placeholder and the list is redrawn.
            if (audioService != null && isServicePlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // the "no track" placeholder is showing, so a more specific title or an error
                    // message is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00", the same placeholder used for an
                    // unknown position.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop; it ends by itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // and the broadcasts report fromUser false and so do not feed back into
                        // seekTo.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist object to the manager, then asks it to write
     * "Audio374358_playlist.json"; the answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.action.SAVE", null,
                this, Audio374358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374358_playlist.json");
        Audio374358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible when blinking stops, so it never stays stuck in the hidden phase;
     * nothing happens until the label has been found.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (playlist == null) {
            return;
        }
        // If the position is out of range, then just ignore it.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // The track info entry is offered only for a real item, whose title also becomes the menu
        // header; otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones only make sense on a device with telephony.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        }
        // Called after the local handling, so the base class still sees every result, including
        // this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play hands the service this playlist and asks it to play the current index, or 0
            // when there is no playlist. It does nothing until the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track. Otherwise only
            // the local index moves and the list is redrawn, and nothing starts playing.
            if (isServicePlayingCurrent()) {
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
        } else if (viewId == R.id.next) {
            if (isServicePlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Same split as previous: a manual advance on the local playlist only, with no
                // playback.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the stored setting rather than the playlist, so the button stays
            // consistent with the icon and menu checkmarks.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatModeSetting();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            switch (currentMode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before dialog 3 opens, because preparing that dialog
                        // is what starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // When system settings are already writable, the storage permission step runs
                    // directly; otherwise the write-settings screen comes first.
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Uses the row's own description, falling back to a "listening to"
                            // line built from TitleProvider's title for sourceId when the item
                            // yields no text.
                            String shareMessage = describeTrack(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, TitleProvider.getTitle(this, sourceId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_PODCAST: {
                // Download the track, then play it once the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not merged with an earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374358_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", title);
                        }
                        // A PendingIntent for reloading this screen's playlist file travels inside
                        // the play intent.
                        Intent loadIntent = Audio374358_PlaylistManager.createLoadIntent(this, "Audio374358_playlist.json");
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is told directly to download and then fire the
                            // play PendingIntent. Without a binding, the same request goes out as
                            // a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_ITEM_PODCAST_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded; other rows fall through to
                    // break.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_ITEM_PODCAST_CANCEL: {
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_ITEM_PODCAST_PLAY_FROM_NET:
            case CONTEXT_ITEM_PODCAST_PLAY_FROM_CACHE: {
                // Both play choices go through playTrack, which plays the row's position on this
                // playlist.
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_ITEM_PODCAST_PAUSE: {
                // Acts only when the row is the service's current track on this same playlist;
                // otherwise the pause is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case CONTEXT_ITEM_PODCAST_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case CONTEXT_ITEM_PODCAST_MARK_UNPLAYED: {
                // Resets the saved progress for the row to 0 through the cache service, and for
                // the service's current track also seeks to the start. The list is redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Stop the current track and rewind it before resetting its saved position.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        dataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case CONTEXT_ITEM_PODCAST_DELETE: {
                // Uses the bound cache service when available; otherwise the deletion goes out as
                // a DELETE intent to the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and menu state, reads the auto-play extra,
        // then either starts loading the playlist or builds it in place. It finishes by tinting
        // the controls.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374358_activity_title);

        // Setup our control buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id set in their own layout instead of
            // taking the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row views have a fixed size, so the RecyclerView does not re-measure itself on every
        // data change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean dialogRestored;
        // dialogRestored becomes true when the info dialog was showing or a fetch was still
        // pending. That suppresses the 24-hour reload below, so the restored dialog is not raced
        // by a fresh load.
        if (savedInstanceState != null) {
            dialogRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogRestored = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; any other value is played once a playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Loading starts only when the manager is idle. An expandable playlist is read from the
        // JSON file; otherwise it is built right away from the resource arrays and shown.
        if (!Audio374358_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374358_track_types, R.array.Audio374358_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only force a fresh load when no track info dialog is being restored.
                long maxAgeMillis = !showingTrackInfo && !dialogRestored ? 86400000L : 0L;
                // The maximum age is 86400000 ms (24 hours) on a normal start and 0 when restoring
                // a dialog.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio374358/playlist_842556_662530_374358";
                expander = expander.fromResources(this, R.array.Audio374358_track_files,
                        R.array.Audio374358_track_titles,
                        R.array.Audio374358_track_descriptions,
                        R.array.Audio374358_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still busy, its result arrives by broadcast later. On a fresh
            // start, only the menu flags are worked out here, and the refresh animation resumes if
            // an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio374358_track_types, R.array.Audio374358_track_files);
            }

            if (Audio374358_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // real color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and forgets the item, so
                        // a restore does not restart the fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        // Only show the refresh item if we can re-acquire the playlist.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // An offset of 0 puts the current track's row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return there after the
                // expanded playlist replaces the adapter's data.
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // If the current track is valid, then include it in the sharing message.
                String shareMessage = "";
                // A loaded service track gives "listening to" plus its now-playing text, with the
                // uri added for remote items. Without one, the playlist's current item is
                // described instead, and the source title is the last fallback.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, TitleProvider.getTitle(this, sourceId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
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

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on every pause, so they survive the process
        // being stopped.
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Falls back to the "track has no title" string for a null or empty title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched as stream info unless its uri equals lastBadHtml. In
                // that case the empty info is shown at once without a network request.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio374358TrackLoad(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;
                // Bundled assets are read through an AssetFileDescriptor; every other item is
                // fetched from its uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio374358TrackDetails(this, item));
                    pendingTask = task;
                    try {
                        // Prepend the playlist folder, if there is one.
                        String path = item.uri;
                        String currentFolder = playlist != null ? playlist.folder : null;
                        if (currentFolder != null && !"".equals(currentFolder)) {
                            // With folder "music" and uri "a.mp3", the asset path becomes
                            // "music/a.mp3"; without a folder, the uri is used unchanged.
                            path = currentFolder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // spinner removed, so the user is not left waiting.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(new Audio374358TrackDetails(this, item));
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Posted so the removal runs after showDialog has finished preparing this dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat settings each time
        // the menu opens; an unknown repeat mode checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int optionId = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem optionItem = shuffleMenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem optionItem = repeatMenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored playlist position drives the service for the group code that made the
        // request. A denial shows nothing. Every result clears the pending state, including codes
        // passed to the base class.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. The EXPANDED status triggers a new
        // expansion, and the SAVED status reloads the file with a 24-hour limit.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio374358_PlaylistManager.readStatus(this);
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
        // Set when the activity is being recreated with retained state, and cleared again in
        // onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null, this, AudioService.class);
            // The bind uses the START action with player type 0; playback itself starts only
            // through the play intents.
            startIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioEventReceiver == null) {
            // Service events arrive through LocalBroadcastManager, so only broadcasts sent within
            // this app reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioEventReceiver = new AudioServiceReceiver();
            if (audioEventReceiver != null) {
                localBroadcastManager.registerReceiver(audioEventReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio374358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or pending binding is released. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioEventReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioEventReceiver);
            audioEventReceiver = null;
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

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No feedback is shown for either result.
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results. Loaded and expanded playlists replace the screen's playlist and
         * go to the service. A failed load falls back to expanding. A save needs no action, and an
         * expand error only stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced. It is false when there is no service,
                // or when the service holds a different playlist; a service without any playlist
                // still counts as the same.
                boolean sameAsService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }
                // The stored modes are read first and applied to the incoming playlist, so the
                // user's choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist managedPlaylist = Audio374358_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist with its current track remapped before the
                    // list is redrawn from it.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Save now so the service gets a copy matching the UI.
                    savePlaylist();

                    // When the service was on the old version of this playlist, it receives the
                    // new one directly and its retry count is reset.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    // Restores the paused blink, since the refresh above may have reset the label.
                    if (audioService != null && isServicePlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file is missing or too old, the playlist is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist managedPlaylist = Audio374358_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops whether or not a playlist was actually delivered.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app842556.Audio374358.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; of the error states, only
                // ERROR_EXPANDING has a visible effect, ending the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache events need no handling here.
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects the service's broadcasts in the controls: state changes, position, now-playing
         * text and error messages.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events while the service is not playing this playlist.
            if (!isServicePlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlayerState name, which is converted back with valueOf.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // A track that is preparing gets its title and the pause button, the blink
                        // stops, and progress goes back to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // After a stop the bar and time reset to zero and play shows again; a real
                        // title is cleared, while the "no track" placeholder stays.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The full refresh re-reads the duration and position and starts the
                        // once-per-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, which can show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder. A stopped service showing a
                // real title gets "" instead, so a stale name is not shown after stopping.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; an error without a message leaves it
                // unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache records in line with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio374358 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refresh = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePolicy.isCacheEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Here "playing" means the service's playlist matches this one; when it does
                    // not, a placeholder from AudioItem.empty() is compared with each item
                    // instead.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceCurrent = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every track, so onStop can end it partway
                    // through.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;
                        boolean isCurrent = item.matches(serviceCurrent);

                        if (activity.audioCacheService.isTracked(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                            // A record marked available loses that mark when caching is off or its
                            // file no longer exists. A downloaded record not yet marked available
                            // is re-marked if its file exists, and reset to NONE otherwise.
                            if (cacheItem.available) {
                                if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setAvailable(trackUri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is enabled
                            // and the item is remote and not a live stream.
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrent)) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // The service's current track on this playlist is marked STREAMING or
                        // PLAYING while audio plays, or PAUSED while paused.
                        if (isPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no playback state to sync, so only the
                    // availability checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackUri = track.uri;
                        if (activity.audioCacheService.isTracked(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                            if (cacheItem.available) {
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(trackUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            Boolean refresh = (Boolean) o;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
