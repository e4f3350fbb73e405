package com.mivorio.dev662530.app842556;

final class AudioItemLoadedHandler implements TrackInfoListener {
	final Audio374369 audio;
	final AudioItem item;

	AudioItemLoadedHandler(Audio374369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		audio.removeDialog(3);
		Audio374369.access$5300(audio);

		this.audio.trackInfoTitle = item.title;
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
		Audio374369.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio374369.access$5500(audio);
		audio.showDialog(2);		
	}

}
