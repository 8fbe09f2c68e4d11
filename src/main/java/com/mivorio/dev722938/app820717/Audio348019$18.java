package com.mivorio.dev722938.app820717;

/**
 * Used when no track info is found: dialog 2 shows only the item's own title and description.
 */
final class Audio348019$18 implements Runnable {
   final Audio348019 outer;
	  final AudioItem item;

	  Audio348019$18(Audio348019 audio348019, AudioItem audioItem) {
	    outer = audio348019;
	    item = audioItem;
	  }
	  @Override
	  public final void run() {
	    outer.removeDialog(3);
	    Audio348019.resetTrackInfo(outer);
	    Audio348019.prepareTrackInfoDialog(outer);
	    // Could not find track info for the selected track
	    // so display whatever information the audio item has
	    outer.infoTitle = item.title;
	    // Fields are emptied so values from an earlier track are not shown.
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoYear = "";
	    outer.infoComment = "";
	    outer.infoDescription = item.description;
	    Audio348019.updateTrackInfoViews(outer);
	    outer.trackInfoReady = true;
	    // Display track info dialog
	    outer.showDialog(2);
	  }
	}
