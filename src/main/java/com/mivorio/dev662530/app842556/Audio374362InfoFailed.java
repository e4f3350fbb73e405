/*
 * Error step for Audio374354 that closes dialog 3, then shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class Audio374362InfoFailed implements Runnable
{
    final Audio374354 owner;

    Audio374362InfoFailed(Audio374354 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
