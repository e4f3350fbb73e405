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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
