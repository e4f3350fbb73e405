/*
 * Handles intents one at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, and copyToMediaStore opens the track's bytes and copies them into a new media store
 * entry flagged for the chosen sound type; that entry's URI then becomes the device default.
 * Success and failure both end in one local broadcast carrying the sound type, plus a toast posted
 * to the main thread.
 */
package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (extra AUDIO_ITEM; a bundled file in AUDIO_FOLDER, or a remote file saved for
 * offline play) as the default sound of RINGTONE_TYPE: copies it to the shared media store and
 * hands it to RingtoneManager. Broadcasts RINGTONE_SET or ERROR and tells the listener by a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev662530.app842556.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.setData(sound);
            toast(getString(R.string.sound_set, item.title));
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
            toast(result.getStringExtra(PREFIX + "ERROR_MESSAGE"));
        }
        // Receivers must list the default category in their filter to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes include the sound type, so a receiver knows which default was set or
        // failed.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Bundled tracks are opened from assets under the folder. For example, folder "sounds" and
        // uri "bell.mp3" give "sounds/bell.mp3", and a null or empty folder means the assets root.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            AudioCacheMap cache = AudioCacheMap.shared();
            // A remote track can be used only once the offline cache holds it; otherwise this
            // IOException becomes the ERROR broadcast.
            if (cache == null || !cache.isAvailable(item.uri)) {
                throw new IOException("Not saved for offline play: " + item.uri);
            }
            in = new FileInputStream(cache.getPath(item.uri));
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.title);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // The three flags follow the type, so at most one is true; TYPE_ALARM, for example,
            // sets only IS_ALARM.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no entry for " + item.title);
            }
            OutputStream out = getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return sound;
        } finally {
            // The source stream is closed on every path once it has been opened, including when
            // the insert is refused.
            in.close();
        }
    }

    /**
     * Posts to the main looper so the toast is made on the main thread, not on the worker thread
     * that runs onHandleIntent.
     */
    private void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
