package com.mivorio.dev662530.app842556;

/**
 * Forwards loaded track info to the owner. Error codes -3 and -1 keep the failed stream's address,
 * so it is not asked again; every error closes the progress dialog and says so.
 */
final class Audio374355TrackLoad implements StreamInfoTask.LoadCallback {
	final Audio374355 owner;
	final AudioItem item;
	
	Audio374355TrackLoad(Audio374355 owner, AudioItem item) {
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
		new Audio374355InfoFailed(owner).run();
	}
}
