package com.calretra.songs.chifayarab;

/**
 * Ties one stream info fetch back to the item it was started for.
 */
final class ShowTrackInfoListener implements StreamInfoFetcher.Listener
{
  private final Audio535853 audio;
  private final AudioItem item;

  ShowTrackInfoListener(Audio535853 paramAudio535853, AudioItem paramAudioItem)
  {
    this.audio = paramAudio535853;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    audio.showStreamInfo(this.item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 remember the failing URL
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
      audio.lastBadUrl = paramString;
      return;
    // -1 falls through to the assignment after the switch, so it has the same effect as -3.
    case -1:
    }
    audio.lastBadUrl = paramString;
  }
}
