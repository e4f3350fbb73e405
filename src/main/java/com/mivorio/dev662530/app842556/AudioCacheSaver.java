package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a file name (extra FILENAME) to that file in the app's files
 * folder. Broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev662530.app842556.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(IdGenerator.next(), savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev662530.app842556.extra.FILENAME");
        Intent reply = new Intent(PREFIX + (write(this, fileName, AudioCacheService.getCacheMap(fileName)) ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev662530.app842556.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static android.app.Notification savingNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    /** Writes the map to the file; false when there is no map or it can't be written. */
    static boolean write(android.content.Context context, String fileName, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        try {
            byte[] data = map.toJson().getBytes("UTF-8");
            OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
