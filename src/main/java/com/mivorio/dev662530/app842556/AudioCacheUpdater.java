package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extras KEY, the URL, and PATH) in a cache map file
 * that isn't the current one (extra AUDIO_CACHE_FILENAME), and saves it. Broadcasts SAVED or ERROR
 * with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev662530.app842556.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev662530.app842556.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(IdGenerator.next(), AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(EXTRA + "KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            try {
                map = AudioCacheMap.fromJson(Playlist.readAll(openFileInput(fileName)));
            } catch (IOException | JSONException e) {
                map = new AudioCacheMap(null);
            }
        }
        map.setPath(url, intent.getStringExtra(EXTRA + "PATH"));
        map.setAvailable(url, true);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        Intent reply = new Intent(PREFIX + (AudioCacheSaver.write(this, fileName, map) ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
