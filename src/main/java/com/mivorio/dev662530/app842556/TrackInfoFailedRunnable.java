/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable {
    final Audio374363 owner;

    TrackInfoFailedRunnable(Audio374363 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
