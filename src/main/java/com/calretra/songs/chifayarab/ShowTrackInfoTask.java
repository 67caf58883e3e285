/*
 * A Runnable that shows track info using only the item's own title and description. Artist, album,
 * year and shoutcast are cleared. It removes dialog 3, stops any lookup in progress and resets the
 * dialog before filling the fields. It then refreshes the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.calretra.songs.chifayarab;

final class ShowTrackInfoTask
  implements Runnable
{
  private final Audio535853 audio;
  private final AudioItem item;

  ShowTrackInfoTask(Audio535853 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio535853.stopTrackInfoLookup(this.audio);
    Audio535853.resetTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio535853.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
