package com.zenreVex.laguaremafc2018;

final class Audio170765_TrackInfoResultListener
  implements ShoutcastMetadataTask.ResultListener
{
  final Audio170765 owner;
  final AudioItem item;

  Audio170765_TrackInfoResultListener(Audio170765 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    owner.onTrackInfoLoaded(item, trackInfo);
  }

  @Override
  public final void onError(String result, int code)
  {
    // Only error codes -1 and -3 record the returned text in lastBadHtml; -2 and any other code
    // return without touching it.
    switch (code)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    owner.lastBadHtml = result;
  }
}
