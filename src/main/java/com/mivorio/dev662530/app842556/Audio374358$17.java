package com.mivorio.dev662530.app842556;

final class Audio374358$17
  implements TrackInfoListener
{
  final Audio374358 this$0;
  final AudioItem val$item;

  Audio374358$17(Audio374358 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
	// Dialog 3 is removed first.
	this.this$0.removeDialog(3);
    Audio374358.access$5300(this.this$0);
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
    Audio374358.access$5100(this.this$0);
    // Set before showDialog(2), along with all the trackInfo fields.
    this.this$0.showingTrackInfo = true;
    Audio374358.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
