/*
 * Callback bound to an outer Audio354098 and one item. A result is passed to showTrackInfo; on
 * error codes -1 or -3 the html is kept in lastBadHtml.
 */
package com.mivorio.dev722938.app820717;

final class Audio354098$16
  implements Callbacks.Callback
{
  final Audio354098 outer;
  final AudioItem item;

  Audio354098$16(Audio354098 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // Code -2 and any unlisted code return without recording the html.
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.outer.lastBadHtml = html;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio354098.showTrackInfo(this.outer, this.item, info);
  }
}
