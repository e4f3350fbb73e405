package com.mivorio.dev662530.app842556;

final class TrackDetailsCallback implements TrackDetailsListener
{
	final Audio374370 owner;
	final AudioItem item;
	TrackDetailsCallback(Audio374370 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	@Override
	public final void onInfoLoaded(TrackDetails info) 
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		owner.removeDialog(3);
		
		owner.releaseCurrentCover();
		owner.trackTitle = item.title;

		// Without details the fields are blanked, so values from a previously shown track do not
		// remain.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackComment = "";
		owner.trackUrl = item.url;

		owner.showCover();
		owner.trackInfoShowing = true;

		owner.lockOrientation();
		owner.showDialog(2);
	}
};
