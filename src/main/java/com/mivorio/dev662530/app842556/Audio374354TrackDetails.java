/*
 * InfoCallback that removes dialog 3 and resets the blinker, copies artist, album and year from
 * the received details into the owner (or blanks them when details are null), and refreshes the
 * playlist view before showing dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374354TrackDetails implements InfoCallback {
	final Audio374354 owner;
	final AudioItem item;
	
	Audio374354TrackDetails(Audio374354 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackDetails(TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.resetBlinker();
		owner.trackInfoTitle = item.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		// Unlike Audio374354ResetInfo, playback state is saved after the track-info fields are
		// set.
		owner.savePlaybackState();
		owner.showDialog(2);
	}
}
