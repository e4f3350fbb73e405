package com.mivorio.dev662530.app842556;

/**
 * Used when there is no TrackInfo. Unlike AudioItemLoadedHandler, savePlaybackState runs before the
 * fields are set.
 */
final class AudioItemLoadedRunnable implements Runnable {
	final Audio374369 audio;
	final AudioItem item;

	AudioItemLoadedRunnable(Audio374369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's own title and description
		audio.removeDialog(3);
		
		audio.resetBlink();
		
		audio.savePlaybackState();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}
}
