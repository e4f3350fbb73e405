/*
 * Removes the owner's dialog 3, then shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {
    final Audio374370 owner;

    MissingItemRunnable(Audio374370 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
