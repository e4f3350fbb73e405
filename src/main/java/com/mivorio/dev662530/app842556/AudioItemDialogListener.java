/*
 * Forwards StreamInfoTask results for one AudioItem to Audio374369. Track info goes to
 * onTrackInfoLoaded. On errors, the body text is stored for codes -3 and -1, and a
 * TrackInfoErrorRunnable then runs on the calling thread.
 */
package com.mivorio.dev662530.app842556;

final class AudioItemDialogListener implements StreamInfoTask.LoadCallback {
	final Audio374369 audio;
	final AudioItem item;

	AudioItemDialogListener(Audio374369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String bodyText, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = bodyText;
			break;
		}
		new TrackInfoErrorRunnable(audio).run();
	}
}
