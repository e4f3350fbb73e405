/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched;
 * TrackInfoLoadCallback runs it on any load error.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio374356 audio;

    UnableToGetInfoTask(Audio374356 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
