package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

final class Audioplayer160041734557313f8db6Closure17
        implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1600417345_57313f8db6 activity;

    Audioplayer160041734557313f8db6Closure17(final Audioplayer_1600417345_57313f8db6 activity,final AudioItem item) {
        super();
        this.activity=activity;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1600417345_57313f8db6.access$5300(this.activity);
        this.activity.trackTitle=item.title;
        if(info!=null){
            this.activity.trackArtist=info.artist;
            this.activity.trackAlbum=info.album;
            this.activity.trackYear=info.year;
        }else{
            this.activity.trackArtist="";
            this.activity.trackAlbum="";
            this.activity.trackYear="";
        }
        this.activity.trackComment="";
        this.activity.trackUrl=item.url;
        Audioplayer_1600417345_57313f8db6.access$5100(this.activity);
        this.activity.infoRequested=true;
        Audioplayer_1600417345_57313f8db6.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
