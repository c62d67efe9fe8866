package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

final class Audioplayer1600417841A83a252d4fClosure18 implements Runnable {
    final Audioplayer_1600417841_a83a252d4f activity;
    final AudioItem audioItem;

    Audioplayer1600417841A83a252d4fClosure18(Audioplayer_1600417841_a83a252d4f activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1600417841_a83a252d4f.access$5300(this.activity);
        Audioplayer_1600417841_a83a252d4f.access$5500(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        Audioplayer_1600417841_a83a252d4f.access$5100(this.activity);
        this.activity.infoAvailable = true;
        this.activity.showDialog(2);
    }
}
