package com.calretra.songs.chifayarab;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class UnableToGetInfoTask
  implements Runnable
{
  private final Audio535853 audio;

  UnableToGetInfoTask(Audio535853 paramAudio535853)
  {
    this.audio = paramAudio535853;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
