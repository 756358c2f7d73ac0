package com.zenreVex.laguaremafc2018;

import android.widget.Toast;

final class Audio170766$19
  implements Runnable
{
  final Audio170766 this$0;

  Audio170766$19(Audio170766 paramAudio)
  {
    this.this$0 = paramAudio;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 and shows a long toast instead of the track info.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
