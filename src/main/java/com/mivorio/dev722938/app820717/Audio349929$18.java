/*
 * Shows the track-info dialog for one audio item using only its title and description, with the
 * artist, album, year and Shoutcast fields set to empty.
 */
package com.mivorio.dev722938.app820717;

final class Audio349929$18 implements Runnable {
    final Audio349929 audio;
    final AudioItem audioItem;
    
    Audio349929$18(Audio349929 audio, AudioItem audioItem) {
	    super();
	    this.audio = audio;
	    this.audioItem = audioItem;
    }
    
	@Override
	public final void run() {
    	// Remove the pending dialog
    	audio.removeDialog(3);
    	// Reset track info
    	audio.clearTrackInfo();
    	// The view is refreshed right after clearing and before the new values are bound.
    	audio.refreshTrackInfoView();
    	// Save title
    	audio.trackInfoTitle = audioItem.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = audioItem.description;
    	audio.bindTrackInfo();
    	audio.showingTrackInfo = true;
    	// Show track info
    	audio.showDialog(2);
	}
    
}
