/*
 * InfoCallback that removes dialog 3 and starts the time blink, copies artist, album and year from
 * the received details into the owner (or blanks them when details are null), and refreshes the
 * track list before showing dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374355TrackDetails implements InfoCallback {
	final Audio374355 owner;
	final AudioItem item;
	
	Audio374355TrackDetails(Audio374355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackDetails(TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.startTimeBlink();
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
		owner.refreshTrackList();
		owner.showingTrackInfo = true;
		// Unlike Audio374355ResetInfo, position state is saved after the track-info fields are
		// set.
		owner.savePositionState();
		owner.showDialog(2);
	}
}
