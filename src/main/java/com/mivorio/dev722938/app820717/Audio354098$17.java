/*
 * Listener that refills the outer activity's track-info fields from the item and the received
 * info, then shows dialog 2 after removing dialog 3. The title and description always come from
 * the item. Artist, album and year come from the info, or are empty when it is null, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev722938.app820717;

final class Audio354098$17
  implements TrackInfoListener
{
  final Audio354098 outer;
  final AudioItem item;

  Audio354098$17(Audio354098 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio354098.resetTrackInfo(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio354098.updateTrackInfoViews(this.outer);
    // The views are updated before showingTrackInfo is set and before the dialog is prepared and
    // shown.
    this.outer.showingTrackInfo = true;
    Audio354098.prepareTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
