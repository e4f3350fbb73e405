package com.mivorio.dev662530.app842556;

/**
 * Forwards loaded track info to the owner. Error codes -3 and -1 keep the failed stream's address,
 * so it is not asked again; every error closes the progress dialog and says so.
 */
final class Audio374354TrackLoad implements StreamInfoTask.LoadCallback {
	final Audio374354 owner;
	final AudioItem item;
	
	Audio374354TrackLoad(Audio374354 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String responseString, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = responseString;
			break;
		}
		new Audio374354InfoFailed(owner).run();
	}
}
