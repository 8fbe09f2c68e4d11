/*
 * Runnable that fills the outer activity's track info from the item alone, leaving artist, album,
 * year and shoutcast empty. It replaces dialog 3 with dialog 2 and marks the track info as
 * showing.
 */
package com.mivorio.dev722938.app820717;

final class Audio354098$18
  implements Runnable
{
  final Audio354098 outer;
  final AudioItem item;

  Audio354098$18(Audio354098 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio354098.resetTrackInfo(this.outer);
    // Here the dialog is prepared before the fields are set, while the listener for received track
    // info prepares it after updating the views.
    Audio354098.prepareTrackInfoDialog(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio354098.updateTrackInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
