package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (extra FILENAME, in the app's files folder) and registers the map with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev662530.app842556.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.fromJson(Playlist.readAll(openFileInput(fileName)));
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
