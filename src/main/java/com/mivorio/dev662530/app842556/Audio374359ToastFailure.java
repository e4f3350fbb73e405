/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

/**
 * Indicates that the info could not be obtained.
 */
final class Audio374359ToastFailure implements Runnable {

    final Audio374354 audio;

    Audio374359ToastFailure(final Audio374354 audio) {

        this.audio = audio;
    }

    @Override
    public final void run() {

        // Dialog 3 is closed first, as the success paths also do before showing the info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
