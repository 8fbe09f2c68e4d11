package com.mivorio.dev722938.app820717;

final class Audio349929$17 implements TrackInfoListener {
    final Audio349929 audio;
    final AudioItem audioItem;
    
    Audio349929$17(Audio349929 audio, AudioItem audioItem) {
	    super();
	    this.audio = audio;
	    this.audioItem = audioItem;
    }
    
	/**
	 * A null trackInfo still shows the dialog, with empty artist, album and year. Shoutcast text
	 * is always cleared, and the description always comes from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	// Got the track info, remove the pending dialog
    	audio.removeDialog(3);
    	// Reset track info
    	audio.clearTrackInfo();
    	// Save title
    	audio.trackInfoTitle = audioItem.title;
    	// Save other values if we could
    	if (trackInfo != null) {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
    	} else {
    		// Couldn't get track info
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = audioItem.description;
    	audio.bindTrackInfo();
    	audio.showingTrackInfo = true;
    	// Show track info
    	audio.refreshTrackInfoView();
    	audio.showDialog(2);
	}
    
}
