/*
 * Runnable that fills Audio348364's track-info fields from the AudioItem alone, setting the title
 * and description and blanking artist, album, year and Shoutcast, then sets showingTrackInfo and
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev722938.app820717;

final class Audio348364$ShowTrackInfo
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio348364.access$5300(audio);
		Audio348364.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio348364.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio348364 audio;
	final AudioItem item;

	Audio348364$ShowTrackInfo(Audio348364 audio1, AudioItem audioitem)
	{
		super();
		audio = audio1;
		item = audioitem;
	}
}
