/*
 * Fills Audio374369's track-info fields for one AudioItem once details arrive. It then refreshes
 * the playlist view, marks track info as showing, saves playback state and shows dialog 2, with
 * dialog 3 removed first.
 */
package com.mivorio.dev662530.app842556;

final class AudioItemLoadedHandler implements InfoCallback {
	final Audio374369 audio;
	final AudioItem item;

	AudioItemLoadedHandler(Audio374369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails ti) {
		audio.removeDialog(3);
		audio.resetBlink();

		this.audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item, and the shoutcast field is always cleared.
		if (ti != null) {
			this.audio.trackInfoArtist = ti.artist;
			this.audio.trackInfoAlbum = ti.album;
			this.audio.trackInfoYear = ti.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";			
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.savePlaybackState();
		audio.showDialog(2);		
	}

}
