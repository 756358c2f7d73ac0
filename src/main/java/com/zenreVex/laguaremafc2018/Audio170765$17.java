package com.zenreVex.laguaremafc2018;

final class Audio170765$17
  implements DialogResultListener
{
  final Audio170765 this$0;
  final AudioItem val$item;

  Audio170765$17(Audio170765 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackDetails paramTrackDetails)
  {
    // Dialog 3 is removed before dialog 2 is shown. When the details are null, the artist, album
    // and year fields are set to empty strings, so older values are not left behind.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackDetails != null)
    {
      this.this$0.trackInfoArtist = paramTrackDetails.artist;
      this.this$0.trackInfoAlbum = paramTrackDetails.album;
      this.this$0.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.updatePlaylistAdapter();
    this.this$0.showDialog(2);
  }
}
