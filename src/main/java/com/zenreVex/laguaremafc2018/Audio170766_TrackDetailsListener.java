/*
 * Fills the Audio170766 screen's track info fields from an asset's tags once the read ends, then
 * shows dialog 2. It first removes dialog 3 and stops the title blink.
 */
package com.zenreVex.laguaremafc2018;

final class Audio170766_TrackDetailsListener
  implements DialogResultListener
{
  final Audio170766 owner;
  final AudioItem item;

  Audio170766_TrackDetailsListener(Audio170766 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackDetails details)
  {
    owner.removeDialog(3);
    owner.stopTitleBlink();
    owner.trackInfoTitle = item.title;
    // A null result from a failed read blanks artist, album and year, so the previous track's
    // values are not kept.
    if (details != null)
    {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // All fields are assigned before updateTrackFields runs and before the playlist view refresh.
    owner.updateTrackFields();
    owner.showingTrackInfo = true;
    owner.refreshPlaylistView();
    owner.showDialog(2);
  }
}
