/*
 * Listener that turns a TrackInfo result for one AudioItem into Audio348364's track-info fields,
 * with the title and description taken from the item, then sets showingTrackInfo and shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev722938.app820717;

final class Audio348364$TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio348364.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, the same
		// as ShowTrackInfo.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio348364.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio348364.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio348364 audio;
	final AudioItem item;

	Audio348364$TrackInfoListener(Audio348364 audio1, AudioItem audioitem)
	{
		super();
		audio = audio1;
		item = audioitem;
	}
}
