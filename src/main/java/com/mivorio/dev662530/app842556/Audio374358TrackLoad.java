package com.mivorio.dev662530.app842556;

final class Audio374358TrackLoad
  implements StreamInfoTask.LoadCallback
{
  final Audio374358 this$0;
  final AudioItem val$item;

  Audio374358TrackLoad(Audio374358 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  /**
   * Forwards the info together with the item this listener was created for.
   */
  @Override
  public final void onTrackInfo(TrackInfo si)
  {
    this.this$0.showTrackInfo(this.val$item, si);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; every error says the info failed.
    if ((code == -3 || code == -1))
    {
    	this.this$0.lastBadHtml = html;
    }
    new Audio374358InfoFailed(this.this$0).run();
  }
}
