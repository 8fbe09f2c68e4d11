/*
 * Shows the track-info dialog with only the item's title and description, clearing the artist,
 * album, year and Shoutcast fields.
 */
package com.mivorio.dev722938.app820717;

final class   Audio348316$18 implements  Runnable{
final Audio348316 outer ;
final AudioItem item;
Audio348316$18(Audio348316 outer , AudioItem item) {
	this .outer  = outer ;
	this .item = item;
}


@Override
public final void run() {
	outer .removeDialog(3);
	// The timer is cancelled and restarted before the fields are filled and the dialog is shown.
	outer .cancelShowTrackInfoTimer();
	outer .restartShowTrackInfoTimer();

	outer .trackInfoTitle = item.title;
	outer .trackInfoArtist = "";
	outer .trackInfoAlbum = "";
	outer .trackInfoYear = "";
	outer .trackInfoShoutcast = "";
	outer .trackInfoDescription = item.description;
	outer .setCreativeCommonsValues();
	outer .showingTrackInfo = true;
	outer .showDialog(2);
}
}
