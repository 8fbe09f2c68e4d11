package com.mivorio.dev722938.app820717;

// Shows fetched stream info and remembers the URL on error codes -3 and -1
final class   Audio348316$16 implements Callbacks.Callback {
final Audio348316 outer ;
final AudioItem item;
Audio348316$16(Audio348316 outer , AudioItem item) {
	this .outer  = outer ;
	this .item = item;
}


@Override
public final void onInfo(ShoutcastInfo info ) {
	outer.showTrackInfo(item,info );
}

@Override
public final void onError(String url, int errorCode) {
	// Only error codes -3 and -1 record the URL. Any other code is ignored.
	if (errorCode == -3 ||
		errorCode == -1) {
		outer.lastBadUrl = url;
	}
}
}
