/*
 * Shows dialog 2 on the Audio170766 screen with only the item's title and description, clearing
 * artist, album, year and Shoutcast text. Unlike the details listener, it refreshes the playlist
 * view before the fields are set.
 */
package com.zenreVex.laguaremafc2018;

final class Audio170766_TrackInfoRunnable
  implements Runnable
{
  final Audio170766 owner;
  final AudioItem item;

  Audio170766_TrackInfoRunnable(Audio170766 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopTitleBlink();
    owner.refreshPlaylistView();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackFields();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
