package com.mivorio.dev722938.app820717;

final class Audio348447$18 implements Runnable {
	
	final Audio348447 owner;
	final AudioItem item;
	
	Audio348447$18(Audio348447 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Like the null-info case of Audio348447$17, except prepareTrackInfoDialog runs before the
	 * fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audio348447.resetTrackInfo(owner);
		Audio348447.prepareTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio348447.updateTrackInfoViews(owner);

		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
