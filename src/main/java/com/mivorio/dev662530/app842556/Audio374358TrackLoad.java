package com.mivorio.dev662530.app842556;

final class Audio374358TrackLoad
  implements StreamInfoTask.LoadCallback
{
  final Audio374358 owner;
  final AudioItem item;

  Audio374358TrackLoad(Audio374358 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Forwards the info together with the item this listener was created for.
   */
  @Override
  public final void onTrackInfo(TrackInfo si)
  {
    this.owner.showTrackInfo(this.item, si);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; every error says the info failed.
    if ((code == -3 || code == -1))
    {
    	this.owner.lastBadHtml = html;
    }
    new Audio374358InfoFailed(this.owner).run();
  }
}
