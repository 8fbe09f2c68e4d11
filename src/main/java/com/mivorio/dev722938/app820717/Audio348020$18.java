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
     * Runs when no track info is available. Only title and url come from item_p, the other fields
     * are blanked, and dialog 2 still opens.
     */
    @Override
    public final void run() {
        this.outer_p.removeDialog(3);
        Audio348020.access$5300(this.outer_p);
        Audio348020.access$5500(this.outer_p);
        this.outer_p.trackTitle = this.item_p.title;
        this.outer_p.trackArtist = "";
        this.outer_p.trackAlbum = "";
        this.outer_p.trackGenre = "";
        this.outer_p.trackComment = "";
        this.outer_p.trackUrl = this.item_p.url;
        Audio348020.access$5100(this.outer_p);
        this.outer_p.trackInfoReady = true;
        this.outer_p.showDialog(2);
    }
}
