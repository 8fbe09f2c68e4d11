/*
 * Receives the result of a ShoutcastInfoFetcher request for one AudioItem: info is handed to
 * Audio348364 together with that item, and errors with code -3 or -1 keep their message in
 * lastBadHtml.
 */
package com.mivorio.dev722938.app820717;

final class Audio348364$ResultListener
	implements ShoutcastInfoFetcher.Callback
{

	@Override
	public final void onInfo(ShoutcastInfo shoutcastinfo)
	{
		Audio348364.access$3300(audio, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Errors with any other code are dropped.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
			return;
		}
	}

	final Audio348364 audio;
	final AudioItem item;

	Audio348364$ResultListener(Audio348364 audio1, AudioItem audioitem)
	{
		super();
		audio = audio1;
		item = audioitem;
	}
}
