/*
 * Receives a remote track's tags, copies them with the item's own title and description into the
 * owner's track-info fields, then saves state and shows dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class RemoteInfoCallback implements InfoCallback
{
	final Audio374370 owner;
	final AudioItem item;
	RemoteInfoCallback(Audio374370 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	@Override
	public final void onTrackDetails(TrackDetails info) 
	{
		owner.removeDialog(3);
		
		owner.startBlink();
		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year so the previous track's values are not
		// shown.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateAdapter();
		owner.showingTrackInfo = true;

		owner.savePlaybackState();
		owner.showDialog(2);
	}
};
