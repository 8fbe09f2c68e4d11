package com.mivorio.dev722938.app820717;

final class Audio348447$17 implements TrackInfoListener {
	
	final Audio348447 owner;
	final AudioItem item;
	
	Audio348447$17(Audio348447 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Artist, album and year are blanked when ti is null. The views are updated before dialog 2 is
	 * shown, after dialog 3 is removed.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
