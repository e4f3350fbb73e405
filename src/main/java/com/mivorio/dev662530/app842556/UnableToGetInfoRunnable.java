/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched; the load callback runs it on error.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio374360 audio;

    UnableToGetInfoRunnable(Audio374360 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
