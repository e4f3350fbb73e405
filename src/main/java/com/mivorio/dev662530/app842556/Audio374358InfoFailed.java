/*
 * Failure step for Audio374358TrackLoad.onError, telling the user that the owner could not get the
 * track info.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class Audio374358InfoFailed
  implements Runnable
{
  final Audio374358 owner;

  Audio374358InfoFailed(Audio374358 owner)
  {
    this.owner = owner;
  }

  /**
   * Removes dialog 3, then shows a long toast.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
