/*
 * Receives the tags found for one AudioItem and shows them. It removes dialog 3 and stops the
 * lookup, then fills the Audio535853 track-info fields from the item and the tags. It refreshes
 * the views, resets the dialog and shows dialog 2.
 */
package com.calretra.songs.chifayarab;

final class TrackInfoLoadCallback
  implements TagsListener
{
  private final Audio535853 audio;
  private final AudioItem item;

  TrackInfoLoadCallback(Audio535853 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTags(TrackTags tags)
  {
    this.audio.removeDialog(3);
    Audio535853.stopTrackInfoLookup(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Null tags leave artist, album and year empty, so the dialog still opens with the item's own
    // title and description.
    if (tags != null)
    {
      this.audio.trackInfoArtist = tags.artist;
      this.audio.trackInfoAlbum = tags.album;
      this.audio.trackInfoYear = tags.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio535853.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    // Unlike ShowTrackInfoTask, the dialog reset here comes after the views are updated.
    Audio535853.resetTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
