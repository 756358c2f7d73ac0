package com.zenreVex.laguaremafc2018;

/**
 * Hands fetched track info to the owner together with the item it was asked for.
 */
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
  public final void onError(String url, int code)
  {
    // Only a missing or non-status page records the url in lastBadHtml; a cancel or any other code
    // returns without touching it.
    switch (code)
    {
    case ShoutcastMetadataTask.ERROR_CANCELLED:
    default:
      // The default shares the cancel branch. The two page errors fall out of the switch to the
      // assignment below.
      return;
    case ShoutcastMetadataTask.ERROR_NO_PAGE:
    case ShoutcastMetadataTask.ERROR_NOT_STATUS_PAGE:
    }
    // Only reached for ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE; nothing is shown to the user.
    owner.lastBadHtml = url;
  }
}
