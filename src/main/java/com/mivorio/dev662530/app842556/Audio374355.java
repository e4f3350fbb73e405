/*
 * Runs an audio playlist screen: a RecyclerView of tracks, play/pause/previous/next/shuffle/repeat
 * controls, a seek bar with time labels and a track-info dialog, all kept in step with a bound
 * AudioService and AudioCacheService. Most player commands are intents built from the bound
 * service's own action strings, and player state comes back as local broadcasts that
 * AudioServiceReceiver turns into UI updates. Audio374355_PlaylistManager loads, expands and saves
 * the playlist in the background and answers through PlaylistManagerReceiver. Bindings and
 * receivers are set up in onStart and released in onStop, while modes, scroll position and dialog
 * state survive in preferences and the saved bundle.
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
import android.graphics.PorterDuff;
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

public class Audio374355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Track-info dialog fields. showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog for dialog 2 shows each non-empty one with its
     * heading and hides each empty one.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Background lookup started by onPrepareDialog for dialog 3. It is cancelled and cleared when
     * that progress dialog is cancelled or the activity is destroyed, and showTrackInfo clears it
     * when a result arrives.
     */
    BaseInfoTask trackInfoTask;
    /**
     * Item whose info the progress dialog is fetching. It is parcelled into the saved bundle, and
     * a non-null value after a restore makes onCreate treat the info dialog as in use.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog view only while this is set.
     */
    boolean showingTrackInfo;
    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and later searched by
     * onPrepareDialog and onSaveInstanceState for its fields and scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Colours for the control strip: toolbarColor is the strip background from
     * onToolbarSwatchReady, textColor tints buttons, labels and active indicators, and accentColor
     * tints the shuffle and repeat indicators in their off states.
     */
    private int toolbarColor;
    private int textColor;
    private int accentColor;
    /**
     * Both references come from the binders in the two ServiceConnections. audioService is cleared
     * only in onDestroy, not on unbind or disconnect, while audioCacheService is cleared when its
     * service disconnects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheHandle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's working playlist. When the bound service already holds a non-empty playlist
     * with the same identity, onServiceConnected swaps this reference for the service's object so
     * both share one list.
     */
    private Playlist playlist;
    private int displayRotation;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bindService call
     * whose connection has not yet arrived. onStart checks both so no second bind is issued while
     * one is in flight, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    private boolean shareMenuEnabled;
    /**
     * Holds the result of bindService for the cache service, so a failed bind leaves it false and
     * onStop then skips the unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Phase of the time-label blink; the blinker runnable shows the label when this is true and
     * then flips it.
     */
    private boolean timeBlinkVisible;
    /**
     * Reconciliation task for cache entries; onStop cancels it and drops the reference.
     */
    private cacheTask cacheTask;
    /**
     * Read from PodcastPreferences on each onStart; it is STREAM until the first read.
     */
    private PlayerType playerType;
    /**
     * Created in the instance initializer, so it posts to the looper of the thread that constructs
     * the activity; showTrackInfo and the error toasts in onPrepareDialog go through it.
     */
    private final Handler handler;
    private LocalBroadcastManager localBroadcaster;
    /**
     * One Toast reused by showToast, so fast repeated taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved in the bundle and compared against the no_track string.
     */
    private String statusText;
    /**
     * URL that differsFromLastBad compares against; a live stream whose uri equals it skips the
     * network lookup. It round-trips through the saved bundle.
     */
    volatile String lastBadHtml;
    /**
     * Which sound to set (1 ringtone, 2 notification, 3 alarm) and for which track position, held
     * across the write-settings screen and the storage permission request; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then expands the refresh action view, and hideRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Refresh action from the options menu, null when the menu lacks it; showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the info dialog's ScrollView, read from the live view when saving state and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Whether the track resource arrays describe a playlist that the playlist manager has to
     * expand; this decides between loading through the manager and building the list directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play requests from the launch intent: autoPlayTrackIndex comes from the AutoPlayTrack
     * extra, with -1 meaning none. Whichever of refreshTrackList and onServiceConnected first has
     * both a playlist and a service consumes the request and resets it.
     */
    private boolean autoPlayFirstTrack;
    private int autoPlayTrackIndex;
    /**
     * String resource for the share fallback title given to TitleProvider; it starts as -1.
     */
    int fallbackTitleRes;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current-time label while playback is paused.
     */
    private BlinkController blinker;
    /**
     * Polls the service once a second to move the seek bar while playing.
     */
    private Runnable progressUpdater;

    static {
        // Both statics are set once, when the class is loaded.
        Audio374355.enabled = true;
        Audio374355.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Builds the share text for one item. Example: title "Song", info "Live", artist "", year
     * "1999" gives "Song (Live, 1999)"; with info empty and artist "A" it gives "Song (A, 1999)".
     * A non-empty result is wrapped in the listening_to string; an empty description gives "".
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String info = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasInfo = info != null && info.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasInfo || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasInfo) {
                        text = text + info;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            text = text + year;
                        }
                    }
                    else {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Remote items add their uri after the built title and a space, e.g. "Song (A)"
                // followed by the uri; local items use the built title alone.
                if (audioItem.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    description = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        if (description.length() == 0) {
            return description;
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage write access is held, otherwise
     * asks for it. The request code 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job. The codes map to sound types 1, 2 and 4,
     * which match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending
     * fields are stored first so both the dialog callbacks and the permission result can read
     * them.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // This branch runs while storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the permission request is sent
            // only after the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any button other than the positive one, or cancelling, drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio374355.this.pendingRequestCode = -1;
                                Audio374355.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio374355.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio374355.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio374355.this.pendingRequestCode = -1;
                                Audio374355.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio374355.this.pendingRequestCode = -1;
                        Audio374355.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the request goes out directly, and the pending fields stay set
            // for onRequestPermissionsResult to use and clear.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Permission already held: request code 3 becomes sound type 4, the alarm type. An unknown
        // code does nothing but still clears the pending state below.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsSound(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingTrackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant the system write-settings permission, which is needed before a sound
     * can be assigned. The stored pending values survive the trip to the system screen; declining
     * or cancelling the explanation dialog clears them.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio374355.this.pendingRequestCode = -1;
                        Audio374355.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package URI opens this app's entry on the system write-settings
                        // screen, and request code 50 routes the return to onActivityResult, which
                        // checks canWriteSettings again.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app842556"));
                        Audio374355.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio374355.this.pendingRequestCode = -1;
                        Audio374355.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio374355.this.pendingRequestCode = -1;
                Audio374355.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Negative positions are ignored; any other is passed to playTrack, which checks it against
     * the adapter.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        this.analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id says which action was chosen and the item id carries
     * the track position, which onContextItemSelected decodes. Group 6 (track info) appears only
     * for a real item, group 1 (ringtone) only on a device with telephony, and groups 2 to 4
     * follow their option flags.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneOptionEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationOptionEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmOptionEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareOptionEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the first fully visible row, the player state name and the current index to the
     * activity's private preferences (mode 0 is MODE_PRIVATE).
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, e.g. an empty
     * list, and that is stored as 0 so refreshTrackList scrolls to the top. commit writes
     * synchronously. Nothing is saved before the layout manager exists.
     */
    void savePositionState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a sound request is pending, it resumes through
     * setSoundWithPermission, which still has to check storage permission; if access is still
     * denied, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the control strip buttons by id. Play, pause and stop are intents addressed to the
     * bound service's class with its own action strings, so none is sent before the service
     * reference exists.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play first hands the service this playlist and resets its retry counter, then starts the
        // current index, or 0 when there is no playlist, with player type 0.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                this.analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it moves the track itself; otherwise only
            // the local cursor moves and the list redraws, without starting playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches back to SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast naming the
            // new mode.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            if (repeatMode == Playlist.RepeatMode.OFF) {
                this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Decodes the track menu: the item id is the track position and the group id the action.
     * Groups 11 to 19 are handled here as well as those added by onCreateTrackMenu. A case that
     * breaks out of the switch still reaches the final return true, so only an item id of -1 or an
     * unknown group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info only stores the item and shows progress dialog 3; onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound assignment checks write-settings access first; without it the request is
            // stored and the system screen is offered.
            case 1: {
                if (this.ringtoneOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Share builds a plain-text SEND intent from describeItem, falling back to the
                // listening_to sentence with the activity's title when the item yields no text.
                if (this.shareOptionEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String description = this.describeItem(audioItem);
                            String text;
                            if (description.length() == 0) {
                                text = this.getString(R.string.listening_to, TitleProvider.getTitle(this, this.fallbackTitleRes));
                            }
                            else {
                                text = description;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download then play: a play request for this track on AudioService is wrapped in a
            // PendingIntent and handed to the cache service as its autoplay intent. It goes
            // through the bound cache service when connected, otherwise through a DOWNLOAD intent
            // carrying the same PendingIntent. Live streams and non-downloadable items are
            // skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev662530.app842556.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_MANAGER_PREFIX", Audio374355_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev662530.app842556.extra.TITLE", title);
                        }
                        // A PendingIntent for the playlist manager's load intent on the saved
                        // playlist file travels inside the play intent as PLAYLIST_LOAD_INTENT.
                        final Intent loadIntent = Audio374355_PlaylistManager.createLoadIntent(this, "Audio374355_playlist.json");
                        playIntent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Both PendingIntents take fresh codes from IdGenerator.next().
                        // PendingIntent matching ignores extras, so a repeated code for the same
                        // service would hand back an earlier intent still carrying its old track
                        // index.
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        this.analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download only: a direct call when the cache service is bound, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev662530.app842556.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                this.analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; auto-resume is switched off first.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Rewind: for the service's current track the player seeks to 0 and the cached
            // progress is reset; for any other track only the stored progress is reset, which
            // needs the cache service. The list redraws when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev662530.app842556.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Inflates the options menu and trims it: share is forced onto the action bar (2 is
     * SHOW_AS_ACTION_ALWAYS) or removed, and refresh is kept only when needRefreshAction is set. A
     * refresh progress request that came before the menu existed is applied here, now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info lookup means its onPostExecute will not run after destruction; the
     * pending item and the service reference are dropped too.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. The repeat choices need a playlist and pass no toast text.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls the current track to the top of the list, or toasts when there is no current
            // track.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Refresh saves the scroll position, then asks the playlist manager to rebuild the
            // playlist.
            case R.id.refresh: {
                this.savePositionState();
                this.expandPlaylist();
                this.analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share prefers the service's now-playing text when a track is loaded, ignoring the
            // no_track placeholder, and appends the uri of a remote item. Example: text "Song" and
            // a remote item give the listening_to sentence for "Song", a space, then the uri.
            // Without a loaded track the local current item is described, and an empty result
            // falls back to the activity title.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                String text;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, TitleProvider.getTitle(this, this.fallbackTitleRes));
                }
                else {
                    text = shareText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices apply the mode but leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list scroll position and player state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePositionState();
        this.retainingInstance = false;
    }

    /**
     * On return from the background an expandable playlist is checked again: an EXPANDED status
     * triggers another expansion, and SAVED reloads the file if it is older than 86400000 ms,
     * which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus a = Audio374355_PlaylistManager.readStatus(this);
            if (a == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (a == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info-dialog state and the menu flags. The scroll offset is read from the live
     * dialog only while it is showing, so when the key is absent onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each step
     * guarded so a repeated onStart does not bind or register twice. updateMediaControls runs at
     * the end with whatever service reference is present, and onServiceConnected calls it again
     * once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START intent is only used for binding; BIND_AUTO_CREATE creates the service if
            // it is not running.
            final Intent intent = new Intent("com.mivorio.dev662530.app842556.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so they only get broadcasts sent inside
        // this process.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app842556.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev662530.app842556.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateMediaControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * hides refresh progress. Clearing trackTitleView and seekBar makes the next use look them up
     * again, and a null seekBar stops progressUpdater from posting itself again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio374355_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    {
        this.textColor = -536870913;
        this.accentColor = -536870913;
        this.fallbackTitleRes = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneOptionEnabled = false;
        this.notificationOptionEnabled = false;
        this.alarmOptionEnabled = false;
        this.shareOptionEnabled = false;
        this.shareMenuEnabled = false;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.displayRotation = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.autoPlayTrackIndex = -1;
        // Player connection. On connect it takes the service from the binder, refreshes the
        // controls and reconciles playlists: a non-empty service playlist with the same identity
        // replaces the local one, so both share the service's object and current index, while an
        // empty or absent one receives the local list. A non-empty playlist of another identity is
        // left alone. Finally any pending auto-play request is played and consumed, and the mode
        // icons are redrawn.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio374355.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio374355.this.serviceBound = true;
                Audio374355.this.updateMediaControls();
                // Starting the blink here covers a service that was already paused before the
                // activity bound to it.
                if (Audio374355.this.audioService != null && Audio374355.this.isPlayingThisPlaylist() && Audio374355.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio374355.this.startTimeBlink();
                }
                if (Audio374355.this.playlist != null && Audio374355.this.audioService != null) {
                    final Playlist servicePlaylist = Audio374355.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio374355.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio374355.this.playlist = servicePlaylist;
                            Audio374355.this.audioService.retryCount = 0;
                            Audio374355.this.audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio374355.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio374355.this.audioService.setPlaylist(Audio374355.this.playlist);
                        Audio374355.this.audioService.retryCount = 0;
                        Audio374355.this.audioService.setAutoResume(false);
                    }
                    // A specific AutoPlayTrack index wins over playing from the first track; both
                    // requests are cleared so refreshTrackList will not repeat them.
                    if (Audio374355.this.autoPlayTrackIndex >= 0) {
                        Audio374355.this.playTrack(Audio374355.this.autoPlayTrackIndex);
                        Audio374355.this.autoPlayTrackIndex = -1;
                        Audio374355.this.autoPlayFirstTrack = false;
                    }
                    else if (Audio374355.this.autoPlayFirstTrack) {
                        Audio374355.this.playTrack(0);
                        Audio374355.this.autoPlayFirstTrack = false;
                    }
                }
                Audio374355.this.updateModeIcons();
            }

            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio374355.this.serviceBound = false;
            }
        };
        // Cache connection: after connecting, the cache service is given the shared cache file
        // name and then this screen's cache file name; a disconnect clears both references and the
        // flag.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio374355.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio374355.this.cacheServiceBound = true;
                Audio374355.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio374355.this.audioCacheService.mergeCache("Audio374355_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio374355.this.cacheServiceBound = false;
                Audio374355.this.cacheHandle = null;
                Audio374355.this.audioCacheService = null;
            }
        };
        // Each run of the blinker flips the time label between visible and invisible.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio374355.this.currentTimeView != null) {
                    final TextView timeView = Audio374355.this.currentTimeView;
                    // INVISIBLE rather than GONE, so the time keeps its space and the controls do
                    // not shift while it blinks.
                    final int visibility = Audio374355.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                    timeView.setVisibility(visibility);
                    Audio374355.this.timeBlinkVisible = !Audio374355.this.timeBlinkVisible;
                }
            }
        });
        // Reads the service position and moves the seek bar and time label, showing -1 as "0:00".
        // It reposts itself every 1000 ms only while the service reports playing, so pausing ends
        // the loop and updateMediaControls starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio374355.this.audioService == null) {
                    return;
                }
                if (Audio374355.this.seekBar == null) {
                    return;
                }
                final int position = Audio374355.this.audioService.getPosition();
                if (position != -1) {
                    Audio374355.this.seekBar.setProgress(position);
                    Audio374355.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio374355.this.seekBar.setProgress(position);
                    Audio374355.this.setCurrentTime("0:00");
                }
                if (Audio374355.this.audioService.isPlaying()) {
                    Audio374355.this.seekBar.postDelayed(Audio374355.this.progressUpdater, 1000L);
                }
            }
        };
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen, restores saved state, reads the auto-play request and chooses how the
     * playlist is obtained before the services are bound in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio374355_activity_title);
        // The control strip is a ViewStub inflated with music_controls; setInflatedId(-1),
        // View.NO_ID, keeps the inflated layout's own id, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached once found, and the activity is the click listener for all six
        // controls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size.
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        boolean showingTrackInfo;
        // Restoring: the local showingTrackInfo becomes true if the dialog was showing or an info
        // lookup was pending, and the saved title text is shown at once.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        // AutoPlayTrack asks for one track to start once the playlist and service are both ready.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        // When the playlist manager is idle, an expandable playlist is loaded through it, normally
        // only if the saved copy is older than 24 hours but with a max age of 0 while the info
        // dialog is being restored. A non-expandable playlist is built straight from the resource
        // arrays under a fixed path, with the stored modes and the class name as its id. When the
        // manager is busy, flags are recomputed only on a fresh start, and refresh progress shows
        // if it is expanding.
        if (!Audio374355_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374355_track_types, R.array.Audio374355_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylistIfStale(n);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio374355/playlist_842556_662530_374355";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio374355_track_files, R.array.Audio374355_track_titles, R.array.Audio374355_track_descriptions, R.array.Audio374355_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374355_track_types, R.array.Audio374355_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio374355_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows gathered track info and clears showingTrackInfo when closed; 3 is
     * an indeterminate progress dialog whose cancel stops a running lookup and removes the dialog,
     * so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio374355.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio374355.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio374355.this.trackInfoTask != null) {
                            Audio374355.this.trackInfoTask.cancel(true);
                            Audio374355.this.trackInfoTask = null;
                            Audio374355.this.pendingTrackInfoItem = null;
                            Audio374355.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog: for 2 it fills the kept view from the
     * trackInfo fields, and for 3 it starts the lookup for pendingTrackInfoItem, choosing the task
     * by the item's kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    // An empty title is replaced by the track_has_no_title string, so the title
                    // row is never blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together and hidden together,
                // so an empty field leaves no bare heading.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio374355.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // Live streams are looked up by URL unless that URL equals lastBadHtml, in which
                // case the dialog opens at once with empty info.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    if (this.differsFromLastBad(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final StreamInfoTask trackInfoTask = new StreamInfoTask(new Audio374355TrackLoad(this, pendingTrackInfoItem));
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, TrackInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    // Assets are opened relative to the playlist folder, e.g. folder "music" and
                    // uri "a.mp3" give "music/a.mp3"; an empty or absent folder uses the uri as
                    // is. If opening fails, the task and item are dropped and an error toast is
                    // posted.
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio374355TrackDetails(this, pendingTrackInfoItem));
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String assetPath;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            }
                            else {
                                assetPath = uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio374355.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Any other item is looked up by its uri with RemoteInfoTask.
                    final RemoteInfoTask trackInfoTask3 = new RemoteInfoTask(new Audio374355TrackDetails(this, pendingTrackInfoItem));
                    this.trackInfoTask = trackInfoTask3;
                    trackInfoTask3.execute(new String[] { pendingTrackInfoItem.uri });
                }
            }
            else {
                // Showing dialog 3 without a pending item only posts an error toast.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio374355.this, R.string.error_no_item_for_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens;
     * a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedShuffle;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedShuffle = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedShuffle = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedShuffle != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    checkedId = R.id.repeat_mode_single;
                }
                else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    checkedId = R.id.repeat_mode_all;
                }
                else {
                    checkedId = R.id.repeat_mode_off;
                }
                final MenuItem checkedRepeat = repeatMenu.findItem(checkedId);
                if (checkedRepeat != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Finishes a storage permission request from setSoundWithPermission. Codes 1, 2 and 3 map to
     * sound types 1, 2 and 4 when the first result is granted; an empty result array, which the
     * platform returns when the request is interrupted, counts as denied. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Tints the controls. -1 means take the primary colour of the toolbar theme; if the theme
     * attribute is absent, textColor keeps its previous value. accentColor defaults to textColor
     * and becomes the theme's secondary text colour when the theme exists. Play, pause, previous,
     * next, title and times use textColor, while the shuffle and repeat indicators start in
     * accentColor until their update methods pick a colour per mode.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.textColor);
        }
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio374355.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio374355_activity_title);
    }

    /**
     * Example: "Audio".toLowerCase() is "audio", so the result is "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null url or one equal to lastBadHtml; while lastBadHtml is null, every non-null
     * url differs.
     */
    private boolean differsFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * If the refresh item is not yet known, the request is remembered and onCreateOptionsMenu
     * applies it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and stores the
     * mode name under REPEAT_MODE. The toast appears only for a non-empty message, and menu
     * choices pass null.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.loadPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each when
     * turning shuffle on, and stores the name under PLAYLIST_MODE. The service's list is not
     * reshuffled again when hasSameOrder reports it already matches the local one.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.loadPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads the mode from the named preferences, defaulting to SEQUENTIAL when nothing is stored;
     * a stored name with no matching constant makes valueOf throw. The playlist and the service
     * are consulted only if no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        final SharedPreferences prefs = this.loadPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode;
        if (savedMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else {
            shuffleMode = savedMode;
        }
        return shuffleMode;
    }

    /**
     * Same lookup for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        final SharedPreferences prefs = this.loadPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode;
        if (savedMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        else {
            repeatMode = savedMode;
        }
        return repeatMode;
    }

    /**
     * Refreshes the control strip from the service. It looks up the seek bar afresh on each call
     * and does nothing without it. The controls are live only when the service plays this
     * playlist; otherwise everything resets to 0:00, the no_track title, the play button and no
     * blink.
     */
    private void updateMediaControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no view is cached, no status is
                // known or the status is the no_track text, so an error message shown by
                // AudioServiceReceiver is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String formattedPos;
                // A position of -1 means the service has none and shows as 0 and "0:00"; a
                // duration of -1 likewise shows as "0:00".
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    formattedPos = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    formattedPos = "0:00";
                }
                this.setCurrentTime(formattedPos);
                final int duration = this.audioService.getDuration();
                String formattedDuration;
                if (duration != -1) {
                    formattedDuration = TimeFormatter.format(duration);
                }
                else {
                    formattedDuration = "0:00";
                }
                this.setTotalTime(formattedDuration);
                // Starts the once-a-second progressUpdater loop while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek the player, and only while it plays this playlist; the time
            // label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio374355.this.audioService != null) {
                        if (Audio374355.this.isPlayingThisPlaylist()) {
                            Audio374355.this.audioService.seekTo(progress);
                        }
                        Audio374355.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only while playing this playlist and the play button shows otherwise,
     * so exactly one is visible when both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses textColor; SEQUENTIAL and any other mode restore
     * the shuffle drawable in accentColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in
     * textColor; OFF and anything else use the plain drawable in accentColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            if (repeatMode == Playlist.RepeatMode.OFF) {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Starts SetRingtoneService for a track after a chain of checks: external storage must be
     * mounted, the index valid, the track not a live stream, and a ringtone (type 1) needs
     * telephony. Each failed check shows a toast, naming the sound type where it matters.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Types 1, 2 and 4 match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
     * the callers here only pass these, and any other value throws.
     */
    private String getSoundTypeLabel(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Named private preferences holding the shuffle and repeat modes, separate from
     * getPreferences(0), which holds the scroll position.
     */
    private SharedPreferences loadPrefs() {
        return this.getSharedPreferences("com.mivorio.dev662530.app842556.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when both exist and the service's playlist has the same identity as the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * -1 means no toolbar colour was found, so the strip background is left as is; the title
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Attaches an adapter on the first call and afterwards swaps its playlist, then scrolls to the
     * saved listIndex. A pending auto-play starts only when the service is stopped, or paused on
     * another playlist, so current playback is not interrupted. Example: AutoPlayTrack 4 with the
     * service stopped plays track 4 and clears the request. Without a service the request is left
     * for onServiceConnected.
     */
    void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio374355));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else if (this.autoPlayFirstTrack) {
                final boolean a2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                    this.playTrack(0);
                }
            }
            else {
                return;
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in ms;
     * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(final long lng) {
        final Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.LOAD", null, this, Audio374355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374355_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.MAX_AGE_MILLISECS", lng);
        this.startService(intent);
    }

    /**
     * Starts a rebuild: a template playlist with the fixed path, automatic expand policy, stored
     * modes and class-name id is handed to the manager through setCurrentPlaylist, while the track
     * arrays travel as resource ids and the result is saved after expanding. Refresh progress
     * shows until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio374355_PlaylistManager.class);
        final Playlist.PlaylistExpander a = new Playlist.PlaylistExpander(this);
        a.path = "Audio374355/playlist_842556_662530_374355";
        a.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        a.shuffleMode = this.getShuffleMode();
        a.repeatMode = this.getRepeatMode();
        a.id = this.getClass().getName();
        Audio374355_PlaylistManager.setCurrentPlaylist(a.build());
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374355_track_files);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374355_track_titles);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374355_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374355_track_types);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374355_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, set before the SAVE
     * intent is sent; only the file name goes in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.action.SAVE", null, this, Audio374355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.FILENAME", "Audio374355_playlist.json");
        Audio374355_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both time setters look their view up once and reuse it, retrying the lookup while it is
     * null.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then starts playback only if the adapter has an item at the index
     * and the service exists. The service gets the playlist and a fresh retry count first, and
     * trackTitleView is cleared so the title is looked up again. If not bound, the same intent is
     * used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        final AudioItem item = (playlistAdapter != null) ? ((AudioItem) playlistAdapter.getItem(index)) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app842556.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateMediaControls();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so it survives into the saved bundle.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * No TelephonyManager counts as telephony present; phone type 0 is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Resets the bar to 0 and the label to "0:00" after a stop.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and forces the view visible since the blink may have
     * left it invisible.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * True when the cache service is bound, the name is non-empty and the service's path for it
     * exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Records a lookup result and opens dialog 2. The task and pending item are cleared at once,
     * and the UI work is posted to the handler. A TrackInfo other than the empty one adds its
     * stream title and listener statistics. Example: item title "Radio" and stream title "Song"
     * give "Radio", two line separators, then "Song". Artist, album and year are blanked, the
     * description comes from the item and the dialog scroll resets to the top.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio374355.this.removeDialog(3);
                    String shoutcast;
                    // The comparison with TrackInfo.empty() is by reference; a status of 0 reads
                    // as offline and any other value as online.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (trackInfo.getStreamTitle().length() > 0) {
                            Audio374355.this.trackInfoTitle = trackInfoItem.title + property + property + trackInfo.getStreamTitle();
                        }
                        else {
                            Audio374355.this.trackInfoTitle = trackInfoItem.title;
                        }
                        int statusRes;
                        if (trackInfo.status != 0) {
                            statusRes = R.string.metadata_status_online;
                        }
                        else {
                            statusRes = R.string.metadata_status_offline;
                        }
                        shoutcast = Audio374355.this.getString(statusRes) + property
                                + Audio374355.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + property
                                + Audio374355.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + property
                                + Audio374355.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + property
                                + Audio374355.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    else {
                        Audio374355.this.trackInfoTitle = trackInfoItem.title;
                        shoutcast = "";
                    }
                    Audio374355.this.trackInfoShoutcast = shoutcast;
                    Audio374355.this.trackInfoArtist = "";
                    Audio374355.this.trackInfoAlbum = "";
                    Audio374355.this.trackInfoYear = "";
                    Audio374355.this.trackInfoDescription = trackInfoItem.description;
                    Audio374355.this.trackInfoScrollY = 0;
                    Audio374355.this.showingTrackInfo = true;
                    Audio374355.this.showDialog(2);
                    Audio374355.this.differsFromLastBad(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings each tracked cache entry in line with the files on disk and with
     * the player. It reads activity fields from the worker thread, checks for cancellation on each
     * track, and returns whether anything changed so onPostExecute can redraw the list.
     */
    final class cacheTask extends AsyncTask
    {
        Audio374355 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service nothing is reconciled and the result is false.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = CachePolicy.isCacheEnabled();
                final boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.matches(currentItem);
                            // An entry marked available whose file is gone, or when caching is
                            // off, loses availability; a DOWNLOADED entry that is not available
                            // regains it if the file exists, or drops back to NONE.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, QUEUED downloadable non-live tracks start
                                // downloading; a PLAYING or STREAMING entry that is not the
                                // player's current track of this playlist becomes STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other player state
                            // it is left as is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only file availability is reconciled.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem track = this.activity.playlist.getItem(j);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, a
     * failed load triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service takes the new list
                // only if it has none or holds the current one.
                final boolean updateService = Audio374355.this.audioService != null && (Audio374355.this.audioService.getPlaylist() == null || Audio374355.this.audioService.getPlaylist().isSamePlaylist(Audio374355.this.playlist));
                // The stored modes override whatever modes the loaded playlist carries.
                final Playlist.RepeatMode repeatMode = Audio374355.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio374355.this.getShuffleMode();
                final Playlist loaded = Audio374355_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio374355.this.playlist = loaded;
                    Audio374355.this.playlist.repeatMode = repeatMode;
                    Audio374355.this.playlist.shuffleMode = shuffleMode;
                    this.setPlaylistInline(Audio374355.this.playlist);
                    Audio374355.this.refreshTrackList();
                    Audio374355.this.updateModeIcons();
                    // A loaded list is sent back for saving, and the controls and blink refresh to
                    // match the service.
                    Audio374355.this.savePlaylist();
                    if (updateService) {
                        Audio374355.this.audioService.setPlaylist(Audio374355.this.playlist);
                        Audio374355.this.audioService.retryCount = 0;
                    }
                    Audio374355.this.updateMediaControls();
                    if (Audio374355.this.audioService != null && Audio374355.this.isPlayingThisPlaylist() && Audio374355.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio374355.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio374355.this.expandPlaylist();
                return;
            }
            // No save is sent here, since expandPlaylist already asked for saving after expanding;
            // progress hides even if no playlist came back.
            if ("com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio374355.this.audioService != null && (Audio374355.this.audioService.getPlaylist() == null || Audio374355.this.audioService.getPlaylist().isSamePlaylist(Audio374355.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio374355.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio374355.this.getShuffleMode();
                final Playlist expanded = Audio374355_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio374355.this.playlist = expanded;
                    Audio374355.this.playlist.repeatMode = repeatMode;
                    Audio374355.this.playlist.shuffleMode = shuffleMode;
                    this.setPlaylistInline(Audio374355.this.playlist);
                    Audio374355.this.refreshTrackList();
                    Audio374355.this.updateModeIcons();
                    if (updateService) {
                        Audio374355.this.audioService.setPlaylist(Audio374355.this.playlist);
                        Audio374355.this.audioService.retryCount = 0;
                    }
                }
                Audio374355.this.hideRefreshProgress();
                return;
            }
            // Only the ERROR broadcast acts, and only an ERROR_EXPANDING status hides the refresh
            // progress.
            if (!"com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app842556.Audio374355.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev662530.app842556.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio374355.this.hideRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the service while keeping its place. Callers assign the
         * playlist field first, so matches compares against the new list. When it differs but has
         * the same identity, the service's index is kept if it still points at its current item,
         * else that item is searched by item, then uri. Example: the current track moved from
         * index 3 to 5, so the new list's index becomes 5. A list of another identity is not
         * handed over.
         */
        private void setPlaylistInline(final Playlist playlist) {
            if (Audio374355.this.audioService != null && playlist != null) {
                final Playlist servicePlaylist = Audio374355.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(Audio374355.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio374355.this.audioService.getCurrentItem())) {
                            index = -1;
                            final AudioItem currentItem = Audio374355.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // An item that is not found leaves index at -1, and the new list keeps its own
                        // current index.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    playlist.playerState = Audio374355.this.audioService.getState();
                }
                Audio374355.this.audioService.setPlaylist(playlist);
                Audio374355.this.audioService.retryCount = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev662530.app842556.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app842556.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring every one of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio374355.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app842556.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app842556.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, since valueOf throws
                // otherwise. Preparing shows the title and pause button and resets the position;
                // Stopped resets the bar and blanks a title other than no_track; Playing refreshes
                // everything, restarting the progress loop; Paused starts the blink. The list
                // redraws after each state.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio374355.this.audioService != null) {
                            Audio374355.this.setTrackTitle(Audio374355.this.audioService.getNowPlayingText());
                        }
                        Audio374355.this.updatePlayPauseButtons(true);
                        Audio374355.this.stopTimeBlink();
                        if (Audio374355.this.seekBar != null) {
                            Audio374355.this.seekBar.setProgress(0);
                        }
                        Audio374355.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio374355.this.resetSeekBar();
                        Audio374355.this.updatePlayPauseButtons(false);
                        Audio374355.this.stopTimeBlink();
                        if (Audio374355.this.statusText != null && !Audio374355.this.statusText.equals(Audio374355.this.getString(R.string.no_track))) {
                            Audio374355.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio374355.this.updateMediaControls();
                        Audio374355.this.updatePlayPauseButtons(true);
                        Audio374355.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio374355.this.updatePlayPauseButtons(false);
                        Audio374355.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio374355.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra reads as 0.
            if ("com.mivorio.dev662530.app842556.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio374355.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev662530.app842556.extra.SEEK_POSITION", 0);
                    Audio374355.this.seekBar.setProgress(intExtra);
                    Audio374355.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            // An empty text shows the no_track string; while stopped, a non-empty text blanks the
            // title unless it already shows no_track.
            if ("com.mivorio.dev662530.app842556.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio374355.this.getString(R.string.no_track);
                }
                else if (Audio374355.this.audioService != null && Audio374355.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio374355.this.statusText != null && !Audio374355.this.statusText.equals(Audio374355.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio374355.this.setTrackTitle(text);
                return;
            }
            // An ERROR broadcast shows its message as the track title; TRACK_CHANGED takes no step
            // here.
            if (!"com.mivorio.dev662530.app842556.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app842556.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio374355.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
}
