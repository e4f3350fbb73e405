/*
 * Runnable that removes dialog 3, resets the blinker and saves playback state, then fills the
 * owner's track-info fields from the item alone, blanks artist, album, year and shoutcast,
 * refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374354ResetInfo implements Runnable {
	final Audio374354 owner;
	final AudioItem item;
	
	Audio374354ResetInfo(Audio374354 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.resetBlinker();
		owner.savePlaybackState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
