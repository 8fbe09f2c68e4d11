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
	    Audio348019.resetTrackInfo(outer);
	    // Display any remote track info as well as Shoutcast data
	    // where possible
	    outer.infoTitle = item.title;
	    // With no remote info, artist, album and year are set to empty strings so values from an
	    // earlier track do not show.
	    if (ti != null) {
	      outer.infoArtist = ti.artist;
	      outer.infoAlbum = ti.album;
	      outer.infoYear = ti.year;
	    } else {
	      outer.infoArtist = "";
	      outer.infoAlbum = "";
	      outer.infoYear = "";
	    }
	    // The Shoutcast text is reset before updateTrackInfoViews runs, so no text from an
	    // earlier track carries over.
	    outer.infoComment = "";
	    outer.infoDescription = item.description;
	    Audio348019.updateTrackInfoViews(outer);
	    // Display track info dialog
	    outer.trackInfoReady = true;
	    Audio348019.prepareTrackInfoDialog(outer);
	    outer.showDialog(2);
	  }

	}
