package com.mivorio.dev662530.app842556;

final class Audio374358ResetInfo
  implements Runnable
{
  final Audio374358 this$0;
  final AudioItem val$item;

  Audio374358ResetInfo(Audio374358 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are cleared.
   */
  @Override
  public final void run()
  {
	this.this$0.removeDialog(3);
    this.this$0.stopBlink();
    this.this$0.savePlaybackPosition();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshList();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
