/*
 * Runs one MediaPlayer at a time over a shared Playlist, driven by start intents whose actions are
 * built from ACTION_PREFIX and by bound screens calling its public methods. A PLAY that names a
 * playlist the service does not hold is recorded as pending, and the caller's load intent is
 * fired. When a playlist manager hands the matching playlist back through onPlaylistLoaded or
 * onPlaylistExpanded, playback starts on the main thread. Each track goes through play, which
 * prepares asynchronously; onPrepared then starts it and enters the foreground, and onCompletion
 * advances the playlist or stops. Every state change goes through setState, which mirrors it into
 * the playlist and broadcasts it locally.
 */
package com.mivorio.dev662530.app842556;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it for its state and send it the actions
 * below; it reports through local broadcasts (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, ERROR) and shows a media notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PREFIX = "com.mivorio.dev662530.app842556.audio.action.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev662530.app842556.broadcast.";
    static final String EXTRA_PREFIX = "com.mivorio.dev662530.app842556.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hand-over; null when none runs. */
    private static AudioService instance;

    /** Where the next track starts, in ms, when auto resume is on; the screens set 0 to start from the top. */
    public int retryCount;
    private boolean autoResume;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /** A track asked for (PLAY with PLAYLIST_ID) before its playlist was handed over. */
    private String pendingPlaylistId;
    /**
     * -1 asks play for the playlist's current index, or for the first track when that index is
     * invalid too.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;

    /** A playlist manager loaded a playlist: a play request waiting for it goes ahead. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist: a play request waiting for it goes ahead. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Acts only when a service is running and the loaded playlist's id equals the one a PLAY is
     * waiting for; once pendingPlaylistId has been cleared or moved on, a late load matches
     * nothing and is ignored.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Managers call this from their worker thread.
            new android.os.Handler(service.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // pendingTrack is read when the posted task runs, not when it is posted, so a
                    // PLAY arriving in between changes which track starts. Clearing the id first
                    // makes a hand-over that arrives after this runs fail the check above.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrack);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any start command, so handOver can find this service by the time a
        // request is pending.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; below that the channel id given to the
        // builder is ignored. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if it still points here, so an instance created since then
        // keeps receiving hand-overs.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch because equals(null) is
        // false.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Ask the playlist's manager for it; play goes on in handOver.
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                // Without a load intent the request stays pending until a manager hands that
                // playlist over on its own. A cancelled intent clears the pending id, which drops
                // the request.
                android.app.PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (android.app.PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlayerState.Paused && (track == -1 || (playlist != null && track == playlist.indexOf(currentItem)))) {
                // Only the paused track itself resumes: the screens set the current index to a tapped row before PLAY.
                resume();
            } else {
                // Any other PLAY starts the track over. Paused at index 2, a TRACK_INDEX of 2 or
                // -1 resumes, while 3 restarts playback at track 3.
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance returns false nothing changes, and the current track keeps playing or
            // stays paused.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous() returns no result, so the current index is always replayed, even when
                // it did not move.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next track starts at retryCount rather than at its beginning. */
    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing a remote file or stream over the network rather than a local file. */
    public boolean isStreaming() {
        // streaming keeps the value from the last play, so the state check hides it once playback
        // has stopped or failed.
        return streaming && state != PlayerState.Stopped;
    }

    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title shown while a track plays, "" when none. */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlayerState.Stopped) {
            return "";
        }
        // An item with no title (null or "") shows its uri instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** ms into the track, -1 when no track is loaded. */
    public int getPosition() {
        // Guarded by isTrackLoaded, so player is non-null; during Preparing it answers -1 rather
        // than querying an unprepared player.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** ms, -1 when no track is loaded or its length is unknown (a live stream). */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            // The requested position is sent, not the one the player actually lands on after
            // seeking.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped, and the getters below then report OFF and
        // SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Starts the playlist's track at index (the current one for -1, else the first). */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Falls back in two steps: index -1 with a current index of 4 plays track 4, and if the
        // current index is invalid too, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time. TRACK_CHANGED goes out while state still holds the previous track's value.
        releasePlayer();
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheMap.shared();
            // A cached copy wins over the remote uri, but assets are checked first and never read
            // from the cache.
            String cached = cache != null && cache.isAvailable(currentItem.uri) ? cache.getPath(currentItem.uri) : null;
            // Reset for each track; only the remote branch below sets it to true.
            streaming = false;
            if (currentItem.isAsset()) {
                // Assets live under the playlist's folder when it has one: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String file = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(file);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before the now-playing broadcast because getNowPlayingText returns
            // "" while Stopped. In the other order, a track started after a stop would broadcast
            // an empty title.
            setState(PlayerState.Preparing);
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_play, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so playback begins retryCount ms in; with auto resume off
        // or retryCount at 0, the track starts from the beginning.
        if (autoResume && retryCount > 0) {
            mp.seekTo(retryCount);
        }
        mp.start();
        setState(PlayerState.Playing);
        // The notification is built after the state is Playing, so its title is read while
        // getNowPlayingText no longer returns "" for Stopped.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion advances with reason COMPLETED rather than MANUAL; when advance returns
        // false, playback stops and the notification is removed.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing is ignored, and the track still
        // starts once it is prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Reached only from onStartCommand while Paused, and Paused is set only while a player is
        // held, because stop and fail release the player and set Stopped.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        // The state broadcasts are sent only on a real change, but the foreground notification is
        // removed every time.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            broadcastNowPlaying();
        }
        stopForeground(true);
    }

    private void fail(String message) {
        releasePlayer();
        // Unlike stop, this broadcasts Stopped and ERROR even when the service is already stopped.
        setState(PlayerState.Stopped);
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so anything holding the playlist sees the player's state
            // without binding to the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // All of an intent's categories must appear in a receiver's IntentFilter, so receivers
        // must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Ongoing, so the user cannot swipe it away; the text shows the playlist title, or "" when
        // there is no playlist or title.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
