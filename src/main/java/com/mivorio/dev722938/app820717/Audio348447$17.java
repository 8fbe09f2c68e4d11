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
		
		Audio348447.resetTrackInfo(owner);
		owner.infoTitle = item.title;
		if(ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio348447.updateTrackInfoViews(owner);

		owner.trackInfoReady = true;
		Audio348447.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
