/*
 * Receives the outcome of a stream-info lookup for one AudioItem. On success, it hands the info
 * and the item to the Audio535853 instance to display. On failure, it records the URL in
 * lastBadUrl for codes -1 and -3, and ignores all other codes.
 */
package com.calretra.songs.chifayarab;

final class ShowTrackInfoListener implements StreamInfoFetcher.Listener
{
  private final Audio535853 audio;
  private final AudioItem item;

  ShowTrackInfoListener(Audio535853 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    audio.showStreamInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 remember the failing URL
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
      audio.lastBadUrl = url;
      return;
    // Code -1 leaves the switch and reaches the assignment below, while -2 and unlisted codes
    // return before it.
    case -1:
    }
    audio.lastBadUrl = url;
  }
}
