package com.mivorio.dev722938.app820717;

final class Audio348020$17 implements TrackInfoListener
{
    final Audio348020 outer_p;
    final AudioItem item_p;
    
    Audio348020$17(final Audio348020 outer, final AudioItem item_p) {
        super();
        this.outer_p = outer;
        this.item_p = item_p;
    }
    
    /**
     * Fills the track fields for item_p from the received info and shows dialog 2 in place of
     * dialog 3. Missing info sets artist, album and genre to empty strings, so no values remain
     * from an earlier track.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer_p.removeDialog(3);
        Audio348020.resetTrackInfo(this.outer_p);
        this.outer_p.infoTitle = this.item_p.title;
        if (trackInfo != null) {
            this.outer_p.infoArtist = trackInfo.artist;
            this.outer_p.infoAlbum = trackInfo.album;
            this.outer_p.infoGenre = trackInfo.genre;
        }
        else {
            this.outer_p.infoArtist = "";
            this.outer_p.infoAlbum = "";
            this.outer_p.infoGenre = "";
        }
        this.outer_p.infoComment = "";
        this.outer_p.infoLocation = this.item_p.uri;
        Audio348020.updateTrackInfoViews(this.outer_p);
        // Set before prepareTrackInfoDialog and showDialog(2) run.
        this.outer_p.trackInfoReady = true;
        Audio348020.prepareTrackInfoDialog(this.outer_p);
        this.outer_p.showDialog(2);
    }
}
