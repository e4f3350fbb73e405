/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info was
 * unavailable.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class Audio374354InfoFailed implements Runnable {
	final Audio374354 owner;
	
	Audio374354InfoFailed(Audio374354 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
