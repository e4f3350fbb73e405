/*
 * Once track details arrive, removes dialog 3, stops the blink, fills the owner's track-info
 * fields from the item and the details, and shows dialog 2; null details keep the item's title but
 * leave artist, album and year empty.
 */
package com.mivorio.dev662530.app842556;

final class Audio374358TrackDetails
  implements InfoCallback
{
  final Audio374358 owner;
  final AudioItem item;

  Audio374358TrackDetails(Audio374358 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails ti)
  {
	this.owner.removeDialog(3);
    this.owner.stopBlink();
    if (ti != null)
    {
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = ti.artist;
    	this.owner.trackInfoAlbum = ti.album;
    	this.owner.trackInfoYear = ti.year;
    }
    else
    {
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.savePlaybackPosition();
    this.owner.showDialog(2);
  }
}
