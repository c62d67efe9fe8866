package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

final class Audioplayer1600417841A83a252d4fClosure16 implements TrackDownloader.DownloadListener {
    final Audioplayer_1600417841_a83a252d4f activity;
    final AudioItem audioItem;

    Audioplayer1600417841A83a252d4fClosure16(Audioplayer_1600417841_a83a252d4f activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(Track track) {
        Audioplayer_1600417841_a83a252d4f.access$3300(this.activity, this.audioItem, track);
    }

    @Override
    public final void onMessage(String str, int i) {
        // only the messages for these two codes are kept
        if (i == -3 || i == -1) {
            this.activity.statusMessage = str;
        }
    }
}
