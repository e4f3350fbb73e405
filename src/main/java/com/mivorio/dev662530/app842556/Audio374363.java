/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar (play, pause, previous,
 * next, shuffle, repeat and a seek bar). Playback is driven mostly by sending action intents to
 * AudioService, while the bound service object is used for queries and small settings. onStart
 * binds AudioService and AudioCacheService and registers local broadcast receivers, and onStop
 * undoes all of it, so audioService and audioCacheService can be null at any time and most methods
 * check them first. The playlist is built directly from resource arrays in onCreate, or loaded or
 * expanded in the background by Audio374363_PlaylistManager, which replies through
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in a named preferences file, and list
 * position and player state persist in the activity's own preferences.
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
 * Serves as the click listener for the transport buttons and as the adapter's row click and row
 * context menu listener, so PlaylistAdapter calls back into onTrackClick and onCreateTrackMenu for
 * each row.
 */
public class Audio374363 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean keepStateEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Keys into the activity's own preferences (getPreferences(0)), written by savePlaybackState;
     * refreshAdapter reads LIST_INDEX_PREF back to restore the scroll position.
     */
    public static final String CURRENT_TRACK_PREF = "currentTrack";
    public static final String PLAYER_STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * Read in onCreate with a default of false, but the value is not kept.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Intent extra holding a track index to start on launch; onCreate copies it into
     * autoPlayTrackIndex, defaulting to -1 for none.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * These request codes also serve as the pending permission type: they are stored in
     * pendingPermissionType, passed to requestPermissions, and switched on in
     * onRequestPermissionsResult to choose the RingtoneManager type. They share the numbers 1 to 3
     * with the context menu group ids that start each flow.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Ringtone request waiting on a permission answer: the type (one of the REQUEST_PERMISSION_*
     * codes) and the track index. -1 in either means nothing is pending, and every cancel, deny or
     * completion path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Static, so every instance of this activity shares one checker; used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker sharedBrowser = new MivorioActivity.ParentChecker();
    private PlaylistSyncTask syncTask;

    /**
     * True when the resource track types need background expansion. It decides whether onStop
     * saves and onRestart reloads through the playlist manager, and it survives recreation through
     * the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. It is compared
     * with the no_track string to tell a placeholder title from a real one.
     */
    private String statusText;
    /**
     * Tint for active controls and tint for inactive indicators; both defaults are replaced by
     * applyToolbarColors.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True while the track info dialog is meant to be up; onPrepareDialog fills the dialog only
     * when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; set before GETTING_TRACK_INFO_DIALOG is shown, read in
     * onPrepareDialog to start the task, and cleared when the result or a cancel arrives.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;

    /**
     * Service objects taken from the binders in the ServiceConnection callbacks below; they are
     * null until connected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheHandle;
    private boolean cacheServiceBound;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind that never connected is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean autoPlayPending;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner and the flag is cleared once shown or hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track to start once both the playlist and the service are ready; -1 means none.
     * refreshAdapter or onServiceConnected resets it to -1 after use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Passed to TitleProvider.getTitle to name the station when there is no track label to share.
     */
    int titleIndex = -1;

    private Playlist playlist;
    /**
     * Visibility the blink runnable applies next to the current-time text; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted here runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public void onTrackClick(int position) {
        // Negative positions come from rows that no longer map to a track, so they are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        logPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // Items without an index were not added by onCreateTrackMenu, so the base activity handles
        // them.
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId()) {
            case 1: { // RINGTONE
                // Ringtone setting is a two-step flow: first the system write-settings grant, then
                // the storage permission. Both steps record the type and index as pending so the
                // later callbacks can finish the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    return true;
                }

                break;
            }
            case 2: { // NOTIFICATION SOUND
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }

                break;
            }
            case 3: { // ALARM SOUND
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                    }
                    return true;
                }

                break;
            }
            case 4: { // SHARE
                if (shareEnabled) {
                    // A null intent at the end means an error toast was shown and no share sheet
                    // is opened.
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            // buildTrackLabel returns an empty string only when the item has
                            // neither a title nor a uri.
                            if (label.length() == 0) {
                                // no track, so report station
                                label = getString(R.string.listening_to, TitleProvider.getTitle(this, titleIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }
            case 6: { // TRACK INFO
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The result of this call is not used.
                        audioItem.type.isLiveStream();

                        // The info fetch is not started here: onPrepareDialog for
                        // GETTING_TRACK_INFO_DIALOG reads pendingInfoItem and launches the
                        // matching task, so this field must be set before showDialog.
                        pendingInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                return true;
            }
            case 11: { // DOWNLOAD TRACK
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be fetched to a file;
                    // other rows fall through without action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play PendingIntent and the load PendingIntent each get their own
                        // request code from IdGenerator, since PendingIntents for the same
                        // component that differ only in extras are otherwise treated as the same
                        // one and share extras.
                        int playRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;

                        // Intent that starts the AudioService to play the track once it is downloaded
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", index);
                        // Player type 0 is the same value that onClick and onStart send for this
                        // activity's player.
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID", currentPlaylist.id);

                        // Tells AudioService which action prefix the playlist manager uses, so it
                        // can address that manager later.
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374363_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", trackTitle);

                        // give AudioService the means to recreate the playlist
                        Intent loadIntent = Audio374363_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The cache service fires this PendingIntent once the download finishes,
                        // so the track starts playing from the downloaded file.
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise the
                        // same request is sent as a DOWNLOAD intent, which also starts the service
                        // if it is not running.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        logPlaybackEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }
            case 12: { // CACHE TRACK

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Unlike case 11, the cached file is not followed by playback.
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Download from url and cache it. Do not autoplay.
                            intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }

                break;
            }
            case 13: { // STOP CACHING TRACK
                // Cancelling needs the bound cache service, since no intent form of the cancel is
                // used.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;
            }
            case 19: { // DELETE CACHED TRACK
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }

                break;
            }
            case 14:
            case 15: // PLAY TRACK
                playTrackAt(index);
                logPlaybackEvent();
                getActivityTitleForAnalytics();
                return true;

            case 16: { // PAUSE TRACK
                // Pausing and stopping act only when the service is playing this activity's
                // playlist and the chosen row is its current track; pausing another row does
                // nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        // Clearing retryCount and auto-resume keeps the service from restarting
                        // the track on its own after the user paused it.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: { // STOP TRACK
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: { // RESET PROGRESS
                // Resets the saved position of one track. When it is the track loaded in the
                // service, playback also seeks to 0; otherwise only the stored progress in the
                // cache service is cleared. show records whether anything changed so the list is
                // redrawn.
                boolean show = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        show = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        show = true;
                    }
                    if (show) {
                        // Rows display cache progress, so the whole list is redrawn after a reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, appends the URL for remote
     * items, and wraps the result in R.string.listening_to; an empty string is returned when no
     * title or URL was found.
     * Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". Without a
     * title, the URL alone is used.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // track has some metadata
                    String titleAndInfo = title + " (";
                    if (hasArtist) {
                        titleAndInfo += artist;
                        if (hasAlbum) {
                            titleAndInfo += ", " + album;
                        }
                        if (hasYear)
                            titleAndInfo += ", " + year;
                    } else if (hasAlbum) {
                        titleAndInfo += album;
                        if (hasYear)
                            titleAndInfo += ", " + year;
                    } else if (hasYear) {
                        titleAndInfo += year;
                    }
                    titleAndInfo += ")";
                    label = titleAndInfo;
                } else {
                    label = title;
                }
                // Remote items get their uri appended after a space, so a shared label such as
                // "Song (LP, 1999)" is followed by its uri.
                if (item.isRemote()) {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // The wrapper is applied only to a non-empty label, so callers can test the result's
        // length to detect "no track".
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of the ringtone flow, which needs the storage permission. The pending type and
     * index are stored first because the rationale dialog and the permission result arrive later
     * and read them. When the permission is already granted, the ringtone is set at once and the
     * pending state is cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog comes first;
            // requestPermissions runs only after the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the type argument stored
                                        // above, so the request code tells
                                        // onRequestPermissionsResult which ringtone kind to set.
                                        ActivityCompat.requestPermissions(Audio374363.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button clears the pending request so
                                        // a later permission result cannot act on a stale track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The type doubles as the request code here too.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than the three request codes are ignored here, though the pending state
            // is still cleared.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener receives both buttons and switches on the button id, while the
     * cancel listener covers back-press and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch(requestCode){
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_PERMISSION_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Name reported for this screen, taken from the activity title resource.
        return getString(R.string.Audio374363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, with the key "material".
        return sharedBrowser.isReachable(this, "material");
    }

    /**
     * First step of the ringtone flow, used when the app may not yet modify system settings. OK
     * opens the system screen for this package with startActivityForResult, so onActivityResult
     * receives REQUEST_PERMISSION_WRITE_SETTINGS when the user returns. Cancel or dismiss drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton){
                            case DialogInterface.BUTTON_POSITIVE:{
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone (not a notification or
     * alarm sound) has phone hardware. Each failure shows a toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type, and does the work outside this activity.
     * ringtoneTypeName throws for any type except the three RingtoneManager constants passed by
     * callers here.
     */
    private void setRingtoneFromTrack(final int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;

            // An out-of-range index leaves audioItem null, which is reported as an unreadable
            // selection.
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    // only ringtone needs phone hardware
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this activity's playlist before PLAY so the index
                    // refers to the list on screen; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logPlaybackEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // just change index instead
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // just change index instead
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The shuffle button toggles between two modes; any mode other than SEQUENTIAL
                // turns shuffle off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // announcing each new mode in a toast.
                switch (mode){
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

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            case GETTING_TRACK_INFO_DIALOG:
                // The progress dialog is indeterminate because the info tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running info task and removes the dialog, so the
                        // next show builds a fresh one and onPrepareDialog starts a new task. With
                        // no task running, cancel only dismisses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Text shown in the track info dialog. It lives in fields so onSaveInstanceState can store it
     * and the dialog can be refilled after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch, or null; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    BaseInfoTask infoTask;
    /**
     * uri compared against by isNewBadHtml to decide whether a live stream is probed for metadata.
     * It is volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields from a fetch result. A null or empty result (compared by reference
     * with TrackInfo.empty()) leaves only the item title and clears the stream block. Otherwise
     * the stream title is appended to the item title after two line breaks, and the stream block
     * lists online status, listeners, peak, maximum and bitrate on separate lines; a status of 0
     * reads as offline. Artist, album and year are cleared here, so onPrepareDialog hides those
     * rows.
     */
    private void prepareTrackInfo(AudioItem audioItem, TrackInfo info) {
        if (info == null || info == TrackInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {

            String crlf = System.getProperty("line.separator");

            StringBuilder builder = new StringBuilder();
            trackInfoTitle = audioItem.title;
            if (info.getStreamTitle().length() > 0)
                trackInfoTitle = trackInfoTitle + crlf + crlf + info.getStreamTitle();

            String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            builder.append(status).append(crlf);
            builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(crlf);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crlf);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crlf);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate));

            trackInfoShoutcast = builder.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new, and a null url is never new.
     */
    private boolean isNewBadHtml(String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    /**
     * Receives the result of an info fetch and swaps the progress dialog for the info dialog.
     * infoTask and pendingInfoItem are cleared at once so a late cancel of the progress dialog
     * does nothing. The dialog work is posted to handler so it runs on the UI thread whatever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    prepareTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, since onPrepareDialog skips filling
                    // the view while it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The result of this call is not used.
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }



    /**
     * SHUFFLE keeps the current drawable and tints it with the active iconColor; SEQUENTIAL and
     * any other mode reset the shuffle drawable and tint it with the dimmer accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the on-screen playlist and to the service's playlist, persists it under
     * "PLAYLIST_MODE" (read by getShuffleMode), updates the button and toasts the message if there
     * is one. When both references point to one playlist, it was just shuffled above, so
     * hasSameOrder keeps it from being shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // save preference
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable. The two active modes are tinted with iconColor and OFF with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the on-screen playlist, updates the indicator, persists
     * it under "REPEAT_MODE" for getRepeatMode, and toasts when a message is given; the options
     * menu passes null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // save preference
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * -1 means no color was supplied, so iconColor comes from the toolbar theme, and stays
     * unchanged if the theme attribute is missing. accentColor starts equal to iconColor and
     * becomes the theme's secondary text color derived from it when a toolbar theme exists.
     * Buttons and time text get iconColor, and the shuffle and repeat indicators get accentColor
     * until their own update methods retint them by mode.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            // use message color from theme
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else
            iconColor = color;

        accentColor = iconColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), iconColor);
        }


        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);

    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int messageColor){
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(messageColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the saved scroll position (0 when none is stored). Auto-play then starts only when
     * the service is stopped, or paused on a different playlist, so the user's current playback is
     * not interrupted. An explicit autoPlayTrackIndex wins over autoPlayPending, and both are
     * consumed here once playlist and service exist; before that, onServiceConnected handles them.
     */
    void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // new adapter
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, // context
                    this, // track click listener
                    this, // track context menu listener
                    playlist, // data set
                    R.layout.audio_list_row_audio374363));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            int index = sp.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILENAME. The empty playlist is handed over through the manager's static
     * setCurrentPlaylist before startService, so it is in place when the service reads it. The
     * refresh spinner starts here, and PLAYLIST_EXPANDED or an expanding error stops it in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {

        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio374363_PlaylistManager.class);

        // hand the playlist manager a fresh playlist to expand
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio374363/playlist_842556_662530_374363";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio374363_PlaylistManager.setCurrentPlaylist(builder.build());

        // Use android resources
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374363_track_files);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374363_track_titles);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374363_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374363_track_types);

        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // save the playlist after expanding it
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Background reconciliation of each track's record in the cache service with the files on disk
     * and, when AudioService is bound, with the playing state. It returns true when any record
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute, because doInBackground reads the activity's playlist and services from the worker
     * thread.
     */
    final class PlaylistSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audio374363 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean refreshUI = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, isCached is false for every track, so records marked available
                // are switched off.
                boolean cacheMode = CachePolicy.isCacheEnabled();
                boolean cacheQueue = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // get information from AudioService
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() as the current track keeps rows from matching while
                    // another playlist is playing.
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < n; itemIndex++) {
                        // Cancellation is checked once per track, so onStop's cancel takes effect
                        // between items and what was found so far is returned.
                        if (isCancelled())
                            return refreshUI;

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            // update cache status
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // Example: a record marked available whose file was deleted
                                // becomes unavailable. A DOWNLOADED record that is not available
                                // becomes available again if its file exists, or is reset to NONE
                                // if not.
                                if (cacheItem.available) {

                                    boolean isCached = cacheMode && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setAvailable(key, false);
                                        refreshUI = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cacheMode && activity.isCachedFile(cacheItem.fileName);
                                        if (isCached) {
                                            activity.audioCacheService.setAvailable(key, true);
                                        } else
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        refreshUI = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on;
                                // otherwise a PLAYING or STREAMING record left over on a track
                                // that is no longer current is set to STOPPED.
                                if (cacheQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingCurrentPlaylist ||
                                                !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            refreshUI = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other service states leave it
                            // unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    refreshUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run; play states are left
                    // as they are.
                    final int n = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < n; itemIndex++) {
                        if (isCancelled())
                            return refreshUI;

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String key = item.uri;

                            // update cache status
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.available) {
                                    boolean isCached = cacheMode && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setAvailable(key, false);
                                        refreshUI = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cacheMode && activity.isCachedFile(cacheItem.fileName);
                                        if (isCached) {
                                            activity.audioCacheService.setAvailable(key, true);
                                        } else
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        refreshUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(refreshUI);
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // A cancelled task leaves the list untouched even when records changed.
            if (!isCancelled() && refresh.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:

                // After a config change the dialog may be re-shown before its content is known; it
                // is filled only once showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title is shown as the track_has_no_title string rather than left
                    // blank.
                    String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(titleString);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {

                    // no artist, so make sure view is hidden
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                } else {

                    // artist found, so make sure view is shown
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {

                    // no album, so make sure view is hidden
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                } else {

                    // album found, so make sure view is shown
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {

                    // no year, so make sure view is hidden
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                } else {

                    // year found, so make sure view is shown
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {

                    // no stream info, so make sure view is hidden
                    if (shoutHeadingView != null)
                        shoutHeadingView.setVisibility(View.GONE);
                    if (shoutLineView != null)
                        shoutLineView.setVisibility(View.GONE);
                    if (shoutTextView != null)
                        shoutTextView.setVisibility(View.GONE);
                } else {

                    // stream info found, so make sure view is shown
                    if (shoutHeadingView != null)
                        shoutHeadingView.setVisibility(View.VISIBLE);
                    if (shoutLineView != null)
                        shoutLineView.setVisibility(View.VISIBLE);
                    if (shoutTextView != null) {
                        shoutTextView.setText(trackInfoShoutcast);
                        shoutTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {

                    // no description, so make sure view is hidden
                    if (descHeadingView != null)
                        descHeadingView.setVisibility(View.GONE);
                    if (descLineView != null)
                        descLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {

                    // description found, so make sure view is shown
                    if (descHeadingView != null)
                        descHeadingView.setVisibility(View.VISIBLE);
                    if (descLineView != null)
                        descLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new text is laid out; before
                            // layout the scroll view has no content height and the saved offset
                            // would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            // Starts the fetch matching the pending item's kind. Live streams are probed with
            // StreamInfoTask only when their uri differs from lastBadHtml; otherwise an empty
            // result is shown straight away. Asset files are read through an AssetFileDescriptor
            // and other files through RemoteInfoTask; each task's callback leads back to
            // showTrackInfo.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        // probe the live stream for metadata
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            StreamInfoTask.LoadCallback callback = new Audio374363TrackLoad(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo.empty());
                    }
                    else {
                        pendingInfoItem = audioItem;
                        FileInfoCallback callback = new FileInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;

                            try {
                                String key = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are looked up under the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" give "music/a.mp3", and an empty
                                // or null folder gives "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + key : key;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened still closes the progress dialog,
                                // by showing an info dialog with only the title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // No pending item, as after a restore with no fetch running, means there is
                    // nothing to wait for; the removal is posted rather than done inside the
                    // prepare callback.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                // Find the selected shuffle mode
                Playlist.ShuffleMode selectedMode = getShuffleMode();

                // Convert it into an id that can be found in a menu resource
                int menuId;
                if (selectedMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuId = R.id.shuffle_mode_off;
                else
                    menuId = R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                // Find the selected repeat mode
                Playlist.RepeatMode selectedMode = getRepeatMode();

                // Convert it into an id that can be found in a menu resource
                int menuId;
                switch (selectedMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // no share button requested
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeping the item lets showRefreshAction and hideRefreshAction expand and collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same content ad layout used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand, since the rebuilt playlist is
                // applied through refreshAdapter, which scrolls to the saved position.
                savePlaybackState();
                startPlaylistExpand();

                logPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // An offset of 0 puts the current row at the top of the list.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Builds the share text from the best source available: the service's now-playing
                // text (ignoring the no_track placeholder) with the uri added for remote items, or
                // else the playlist's current item through buildTrackLabel, or else the station
                // title.
                String audioTrackLabel = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        audioTrackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (audioTrackLabel.length() > 0)
                                audioTrackLabel += " ";
                            audioTrackLabel += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        audioTrackLabel = buildTrackLabel(audioItem);
                    }
                }

                if (audioTrackLabel.length() == 0) {
                    // no track, so report station
                    audioTrackLabel = getString(R.string.listening_to, TitleProvider.getTitle(this, titleIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioTrackLabel);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            // Unhandled ids go to the base class, and false is returned only when it also
            // declines.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else
            return true;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE, as
        // reported on devices without a cellular radio, turns ringtone items off.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress indicator in the action bar.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu item is not created yet, so show it when it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The pending flag is cleared even without a menu item, so a spinner requested earlier is
        // not started after the work is done.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only while the service holds a playlist that isSamePlaylist treats as the one on
        // screen; most transport actions go through the service only in that case.
        boolean isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingCurrentPlaylist;
    }

    private void startBlinking() {
        // Paused playback is shown by blinking the current-time text through blinkRunnerHelper.
        if (blinkRunnerHelper != null) {
            blinkRunnerHelper.start();
        }
    }

    void stopBlinking() {
        // Stopping restores the time text to visible, so a blink cannot leave it hidden; without
        // the text view nothing is stopped.
        if (blinkRunnerHelper != null && currentTimeText != null) {
            blinkRunnerHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible; BlinkController decides
     * when the runs happen.
     */
    private BlinkController blinkRunnerHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time text from the service and reposts itself every 1000
     * ms on the seek bar while the service is playing, so the loop ends by itself on pause or
     * stop. A position of -1 means none is known, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the success action nor the error action leads to any change here.
            if (!"com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so the system
        // check exists and is needed only from M on.
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException.
        int typeDescResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeDescResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeDescResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeDescResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeDescResId);
    }

    /**
     * Writes the on-screen playlist to PLAYLIST_FILENAME through the playlist manager. The
     * playlist is handed over through the manager's static holder before startService, and
     * PLAYLIST_SAVED is received but ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.action.SAVE", null,
                this, Audio374363_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // give the playlist manager the playlist to save
        Audio374363_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so instance state and the
        // placeholder checks stay correct.
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then asks the service to play that index. The item is
     * looked up through the adapter first, and a missing adapter or item returns before anything
     * is sent. Without a bound service only the index changes. recyclerView must already exist, so
     * this cannot run before onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null)
            return;

        // create an intent to play that track
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", index);
            startService(intent);

            // force a title update by dropping the cached text view
            trackTitleText = null;

            // When the service is not yet bound, the play intent is also used to bind, and
            // onServiceConnected updates the UI once connected; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every activity that opens PREFS_NAME, separate from
        // the activity-private preferences used for list position.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved name wins, with OFF as the default. valueOf throws IllegalArgumentException
        // for a name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only
        // when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode: saved name first (default SEQUENTIAL), then the
        // fallbacks only when preferences are unavailable.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    void savePlaybackState() {
        // Stores the first fully visible row for refreshAdapter to scroll back to; -1 (no row
        // fully visible) is saved as 0. Player state and current index are added only when a
        // playlist exists, and nothing is saved before the layout manager exists.
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUT, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCR, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TITLE, statusText);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374363_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
            // onToolbarSwatchReady finds the controls container.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                // stub could not be inflated
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is dereferenced without a check here and in
        // several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // this is a performance boost if the layout changes will not affect
        // the recycler layout
        recyclerView.setHasFixedSize(true);

        // set our layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was running when the activity was destroyed also counts as pending, so
            // the playlist load below is not age-limited.
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUT);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TITLE);
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // autoPlayPending is reset on every creation; only autoPlayTrackIndex carries a launch
        // request forward.
        autoPlayPending = false;

        if (!Audio374363_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is not being loaded in the background, so set things up.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374363_track_types, R.array.Audio374363_track_files);
            if (playlistExpandable) {

                // Show the refresh button.
                needRefreshAction = true;

                // a saved playlist older than one day is reloaded, unless track info is involved
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {

                // create playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio374363/playlist_842556_662530_374363";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio374363_track_files,
                        R.array.Audio374363_track_titles, R.array.Audio374363_track_descriptions,
                        R.array.Audio374363_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();

                // create adapter
                refreshAdapter();
            }
        }
        else {
            // A restored bundle already carries both flags, so the expandable check runs only on a
            // fresh start.
            if (savedInstanceState == null) {
                // only ask the task status the first time
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio374363_track_types, R.array.Audio374363_track_files);
            }

            // The playlist is being loaded, so don't launch another task here.
            // The PlaylistManagerReceiver updates this view when it is done.

            if (Audio374363_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display windowDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (windowDisplay != null)
            displayRotation = windowDisplay.getRotation();

        // Theme colors are used until onToolbarSwatchReady supplies colors from the toolbar.
        applyToolbarColors(-1);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Syncs the transport bar with the service. When the service plays this playlist, the seek bar
     * is enabled and loaded with duration, position and times, the progress loop starts if
     * playing, and the title is refreshed when it is missing or a placeholder. Otherwise
     * everything is reset to 0:00 and the no_track title, blinking stops and the list is redrawn.
     * The seek bar is looked up again on each call because onStop drops the reference.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar runs in the same units as the service position, so positions
                    // from the service and from POSITION_CHANGED broadcasts can be set directly.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String posText = null;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    posText = null;

                    int total = audioService.getDuration();
                    if (total != -1) {
                        posText = TimeFormatter.format(total);
                    } else {
                        posText = "0:00";
                    }
                    setTotalTimeText(posText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // programmatic setProgress calls pass fromUser false and do not seek. The
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // still show user the seekbar position
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetProgressDisplay() {
        // Clears the progress display without disabling the seek bar, for the Stopped state.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private boolean isCachedFile(String cachePath) {

        // Cache file names are resolved through the cache service; false when the service is not
        // bound or the name is empty.
        boolean isCachedFile = audioCacheService != null && cachePath != null && cachePath.length() > 0 &&
                (new File(audioCacheService.getPath(cachePath))).exists();

        return isCachedFile;
    }

    private void updatePlayPauseButtons(boolean started) {
        // Exactly one of play and pause is visible: pause only while playback runs on this
        // activity's playlist.
        boolean startedCurrent = started && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (startedCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (startedCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so a quick run of mode changes replaces the text on screen instead
        // of queuing several toasts.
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

    @Override
    protected void onDestroy() {
        // Cancelling the info task keeps its callback from posting dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded when the user comes back. An EXPANDED status
        // starts a new expand, and SAVED reloads the file if it is under a day old (86400000 ms);
        // other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio374363_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The value is stored in playerType, while the intents built in this activity send player
        // type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarState();
    }

    /**
     * Saves the playlist only when the manager is idle, so the save does not overlap a load or
     * expand. Then it cancels the sync task, unbinds, unregisters and drops cached views that
     * onStart or updateSeekBarState look up again. Unbinding while only bindRequested is set
     * releases a binding that never connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio374363_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connection the service's playlist and the screen's are reconciled: an empty service gets
     * this playlist, and a service already holding the same playlist shares its instance with the
     * screen, so index and shuffle order stay in step. Any pending auto-play then starts, and the
     * indicators are refreshed from preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // let service know to use this playlist on start
            if (playlist != null && audioService != null) {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {

                    playlist = audioServicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the cache service switches to "audio_cache.dat" and merges this activity's
     * "Audio374363_cache.dat" into it. On disconnect all cache references are dropped, so later
     * calls take the intent-based branches.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio374363_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
            audioCacheService = null;
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only when younger
     * than maxAgeMillis. The receiver handles PLAYLIST_LOADED by applying the file and
     * PLAYLIST_NOT_LOADED by starting an expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent;
        // start loading playlist in PlaylistManager
        intent = new Intent("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.action.LOAD", null,
                this, Audio374363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results. LOADED and EXPANDED both take the new playlist
         * from the manager's static holder, reapply the saved modes, reconcile with the service
         * and refresh the UI. Only LOADED saves the result back and updates the seek bar.
         * PLAYLIST_SAVED is ignored, and an ERROR stops the spinner only for expanding failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service counts as free only when it
                // has no playlist or is holding the one this screen showed before the load.
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio374363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The loaded playlist carries its own modes; the persisted ones replace them
                    // so the indicators and the list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBarState();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // begin expanding playlist
                startPlaylistExpand();
            } else if ("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update audio service's playlist if it hasn't started playing another one
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio374363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev662530.app842556.Audio374363.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's position and state into a freshly loaded playlist, then hands that
     * playlist to the service. When the service holds a different set of tracks, the method
     * returns early and the service keeps its own playlist. For the same tracks in a different
     * instance, the service's index is used if it still points at the playing item; otherwise the
     * playing item is found by identity, then by uri.
     */
    private void syncPlaylistState(Playlist playlist) {
        if (audioService != null && playlist != null) {

            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();

                if (!audioServicePlaylist.matches(this.playlist)) {

                    // only restore the index when the tracks are the same
                    if (!audioServicePlaylist.isSamePlaylist(playlist))
                        return;

                    // Use the index first, then fall back to the track actually playing
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: if the service's index is 3 but its item 3 is not the item playing,
                    // the loaded list is searched for the playing item; if that also fails, -1
                    // fails isValidIndex and the index is left unchanged.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = playlist.indexOf(currentAudioItem);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(currentAudioItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the transport bar. Broadcasts arriving while the
     * service plays another playlist are ignored, so they cannot overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button early and clears the position, so the bar
                    // does not show the previous track's time while the next one loads.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If not unknown, set track title to blank
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Playing: {

                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows show play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder; while stopped, a real
                // title is blanked the same way as in the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {

                    // If not unknown, set track title to blank
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Saved playlist file read and written through the playlist manager, and the named preferences
     * file that stores the shuffle and repeat modes.
     */
    public static final String PLAYLIST_FILENAME = "Audio374363_playlist.json";
    public static final String PREFS_NAME = "com.mivorio.dev662530.app842556.AudioActivity";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String LAST_BAD_7_HTML = "LastBad7Html";
    public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String TRACK_INFO_SHOUT = "TrackInfoShoutcast";
    public static final String TRACK_INFO_DESCR = "TrackInfoDescription";
    public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String STATUS_TITLE = "StatusText";
    public static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Builds the event name "audio_event" from the activity type on each call.
     */
    private static String logPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }
}
