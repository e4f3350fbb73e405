/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev662530.app842556;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio374369 audio;

	TrackInfoErrorRunnable(Audio374369 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
