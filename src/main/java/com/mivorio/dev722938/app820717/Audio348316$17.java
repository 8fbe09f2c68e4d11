/*
 * Fills the outer activity's track-info fields from a fetched TrackInfo, blanks artist, album and
 * year when it is null, then shows the track-info dialog with its timer restarted.
 */
package com.mivorio.dev722938.app820717;

final class   Audio348316$17 implements TrackInfoListener{
final Audio348316 outer ;
final AudioItem item;
Audio348316$17(Audio348316 outer , AudioItem item) {
	this .outer  = outer ;
	this .item = item;
}


@Override
public final void onTrackInfo(TrackInfo trackInfo ) {
	// Dialog 3 is shown while the track info is fetched
	outer .removeDialog(3);

	// The timer is cancelled before the fields change and restarted only after showingTrackInfo is
	// set.
	outer .cancelShowTrackInfoTimer();

	// trackInfo could be null
	outer .trackInfoTitle = item.title;
	if (trackInfo  != null) {
		outer .trackInfoArtist = trackInfo.artist;
		outer .trackInfoAlbum = trackInfo.album;
		outer .trackInfoYear = trackInfo.year;
	} else {
		outer .trackInfoArtist = "";
		outer .trackInfoAlbum = "";
		outer .trackInfoYear = "";
	}
	outer .trackInfoShoutcast = "";
	outer .trackInfoDescription = item.description;
	outer .setCreativeCommonsValues();
	outer .showingTrackInfo = true;
	outer .restartShowTrackInfoTimer();
	// Dialog 2 shows the track info
	outer .showDialog(2);
}
}
