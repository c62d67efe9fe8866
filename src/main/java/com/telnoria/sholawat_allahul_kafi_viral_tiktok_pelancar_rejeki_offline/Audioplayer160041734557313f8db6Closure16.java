package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

final class Audioplayer160041734557313f8db6Closure16
        implements TrackDownloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1600417345_57313f8db6 activity;

    Audioplayer160041734557313f8db6Closure16(final Audioplayer_1600417345_57313f8db6 activity,final AudioItem item) {
        super();
        this.activity=activity;
        this.item=item;
    }

    @Override
    public final void onDownloaded(Track track) {
        Audioplayer_1600417345_57313f8db6.access$3300(this.activity,item,track);
    }

    @Override
    public final void onMessage(String message,int code) {
        if(code==-3||code==-1){
            this.activity.errorMessage=message;
        }
    }
}
