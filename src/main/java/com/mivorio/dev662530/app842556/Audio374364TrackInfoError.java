/*
 * Runnable called by Audio374364TrackLoad.onError that closes the owner's dialog 3 and shows a
 * long toast saying track info could not be obtained.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class Audio374364TrackInfoError implements Runnable {
    final Audio374354 activity;

    Audio374364TrackInfoError(Audio374354 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
