package com.mivorio.dev722938.app820717;

// Receives the result of a Shoutcast info request for an audio item
final class Audio348019$16 implements Callbacks.Callback {
   final Audio348019 outer;
	  final AudioItem item;

	  Audio348019$16(Audio348019 audio348019, AudioItem audioItem) {
	    outer = audio348019;
	    item = audioItem;
	  }

	  @Override
	  public final void onResult(final ShoutcastInfo si) {
	    // The item captured when the request was made is passed, not any later selection.
	    Audio348019.showTrackInfo(outer, item, si);
	  }
	  
	  // Keeps the response text for error codes -3 and -1
	  @Override
	  public final void onError(final String html, int errorCode) {
	    // Any other error code is ignored and errorMessage is left as it was.
	    if (errorCode == -3 
	          || errorCode == -1) {
	      outer.errorMessage = html;
	    }
	  }

}
