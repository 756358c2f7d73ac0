package com.zenreVex.laguaremafc2018;

final class Audio170766$16
  implements ShoutcastMetadataTask.ResultListener
{
  final Audio170766 this$0;
  final AudioItem val$item;

  Audio170766$16(Audio170766 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo paramTrackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -1 and -3 record the returned text in lastBadHtml; -2 and any other code
    // return without touching it.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
