package com.zenreVex.laguaremafc2018;

final class Audio170766$18
  implements Runnable
{
  final Audio170766 this$0;
  final AudioItem val$item;

  Audio170766$18(Audio170766 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // The same sequence as the details callback, used when no details are available. Artist,
    // album, year and shoutcast are cleared, and only the title and description come from the
    // item.
    this.this$0.removeDialog(3);
    this.this$0.stopTitleBlink();
    this.this$0.refreshPlaylistView();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
