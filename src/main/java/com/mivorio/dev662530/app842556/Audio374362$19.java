package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class Audio374362$19 implements Runnable
{
    final Audio374354 outer;

    Audio374362$19(Audio374354 audio374362)
    {
        outer = audio374362;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
