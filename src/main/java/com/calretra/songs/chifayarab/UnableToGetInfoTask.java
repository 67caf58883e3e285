/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.calretra.songs.chifayarab;

import android.widget.Toast;

final class UnableToGetInfoTask
  implements Runnable
{
  private final Audio535853 audio;

  UnableToGetInfoTask(Audio535853 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
