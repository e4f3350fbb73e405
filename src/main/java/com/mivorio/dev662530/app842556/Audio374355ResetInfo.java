/*
 * Runnable that removes dialog 3, starts the time blink and saves position state, then fills the
 * owner's track-info fields from the item alone, blanks artist, album, year and shoutcast,
 * refreshes the track list and shows dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374355ResetInfo implements Runnable {
	final Audio374355 owner;
	final AudioItem item;
	
	Audio374355ResetInfo(Audio374355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.startTimeBlink();
		owner.savePositionState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
