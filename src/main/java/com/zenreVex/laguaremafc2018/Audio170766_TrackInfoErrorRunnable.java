/*
 * On failing to get track info, removes dialog 3 from the Audio170766 screen and shows a long
 * toast saying the info is unavailable.
 */
package com.zenreVex.laguaremafc2018;

import android.widget.Toast;

final class Audio170766_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio170766 owner;

  Audio170766_TrackInfoErrorRunnable(Audio170766 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
