/*
 * Fallback display for an item without fetched details: it closes dialog 3, stops the blink and
 * saves the playback position, then overwrites the owner's shared trackInfo fields.
 */
package com.mivorio.dev662530.app842556;

final class Audio374358ResetInfo
  implements Runnable
{
  final Audio374358 owner;
  final AudioItem item;

  Audio374358ResetInfo(Audio374358 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are cleared.
   */
  @Override
  public final void run()
  {
	this.owner.removeDialog(3);
    this.owner.stopBlink();
    // The position is saved before the trackInfo fields are overwritten.
    this.owner.savePlaybackPosition();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
