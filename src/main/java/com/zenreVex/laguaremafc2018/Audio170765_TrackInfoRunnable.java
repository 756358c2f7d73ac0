/*
 * Shows dialog 2 on the Audio170765 screen with only the item's title and description, clearing
 * artist, album, year and Shoutcast text. Unlike the details listener, it refreshes the playlist
 * adapter before the fields are set.
 */
package com.zenreVex.laguaremafc2018;

final class Audio170765_TrackInfoRunnable
  implements Runnable
{
  final Audio170765 owner;
  final AudioItem item;

  Audio170765_TrackInfoRunnable(Audio170765 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.updatePlaylistAdapter();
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
