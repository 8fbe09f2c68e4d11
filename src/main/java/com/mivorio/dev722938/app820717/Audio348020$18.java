package com.mivorio.dev722938.app820717;

final class Audio348020$18 implements Runnable
{
    final Audio348020 outer_p;
    final AudioItem item_p;
    
    Audio348020$18(final Audio348020 outer, final AudioItem item_p) {
        super();
        this.outer_p = outer;
        this.item_p = item_p;
    }
    
    /**
     * Runs when no track info is available. Only title and uri come from item_p, the other fields
     * are blanked, and dialog 2 still opens.
     */
    @Override
    public final void run() {
        this.outer_p.removeDialog(3);
        Audio348020.resetTrackInfo(this.outer_p);
        Audio348020.prepareTrackInfoDialog(this.outer_p);
        this.outer_p.infoTitle = this.item_p.title;
        this.outer_p.infoArtist = "";
        this.outer_p.infoAlbum = "";
        this.outer_p.infoGenre = "";
        this.outer_p.infoComment = "";
        this.outer_p.infoLocation = this.item_p.uri;
        Audio348020.updateTrackInfoViews(this.outer_p);
        this.outer_p.trackInfoReady = true;
        this.outer_p.showDialog(2);
    }
}
