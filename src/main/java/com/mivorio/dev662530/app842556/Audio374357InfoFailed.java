/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class Audio374357InfoFailed implements Runnable {
    final Audio374354 owner;

    Audio374357InfoFailed(Audio374354 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
