package com.mivorio.dev722938.app820717;

// Display track information fetched from remote audio server
final class Audio348019$17 implements TrackInfoListener {
   final Audio348019 outer;
	  final AudioItem item;

	  Audio348019$17(Audio348019 audio348019, AudioItem audioItem) {
	    outer = audio348019;
	    item = audioItem;
	  }

	  // Display remote track info
	  @Override
	  public final void onTrackInfo(final TrackInfo ti) {
	    // Dialog 3 is removed before dialog 2 is shown.
	    outer.removeDialog(3);
	    outer.releaseShoutcastInfo();
	    // Display any remote track info as well as Shoutcast data
	    // where possible
	    outer.trackInfoTitle = item.title;
	    // With no remote info, artist, album and year are set to empty strings so values from an
	    // earlier track do not show.
	    if (ti != null) {
	      outer.trackInfoArtist = ti.artist;
	      outer.trackInfoAlbum = ti.album;
	      outer.trackInfoYear = ti.year;
	    } else {
	      outer.trackInfoArtist = "";
	      outer.trackInfoAlbum = "";
	      outer.trackInfoYear = "";
	    }
	    // The Shoutcast text is reset before addShoutcastInfoToTrackInfo runs, so no text from an
	    // earlier track carries over.
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.addShoutcastInfoToTrackInfo();
	    // Display track info dialog
	    outer.showingTrackInfo = true;
	    outer.updateOptionsMenu();
	    outer.showDialog(2);
	  }

	}
