package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

final class Audioplayer1600417841A83a252d4fClosure17 implements TrackInfoCallback {
    final Audioplayer_1600417841_a83a252d4f activity;
    final AudioItem audioItem;

    Audioplayer1600417841A83a252d4fClosure17(Audioplayer_1600417841_a83a252d4f activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1600417841_a83a252d4f.access$5300(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        Audioplayer_1600417841_a83a252d4f.access$5100(this.activity);
        this.activity.infoAvailable = true;
        Audioplayer_1600417841_a83a252d4f.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
