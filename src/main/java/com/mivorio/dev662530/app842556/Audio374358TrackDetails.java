package com.mivorio.dev662530.app842556;

final class Audio374358TrackDetails
  implements InfoCallback
{
  final Audio374358 this$0;
  final AudioItem val$item;

  Audio374358TrackDetails(Audio374358 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails ti)
  {
	// Dialog 3 is removed first.
	this.this$0.removeDialog(3);
    this.this$0.stopBlink();
    // Title and description always come from the item. Without track info, artist, album and year
    // become empty strings.
    if (ti != null)
    {
    	this.this$0.trackInfoTitle = this.val$item.title;
    	this.this$0.trackInfoArtist = ti.artist;
    	this.this$0.trackInfoAlbum = ti.album;
    	this.this$0.trackInfoYear = ti.year;
    }
    else
    {
    	this.this$0.trackInfoTitle = this.val$item.title;
    	this.this$0.trackInfoArtist = "";
    	this.this$0.trackInfoAlbum = "";
    	this.this$0.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshList();
    // Set before showDialog(2), along with all the trackInfo fields.
    this.this$0.showingTrackInfo = true;
    this.this$0.savePlaybackPosition();
    this.this$0.showDialog(2);
  }
}
