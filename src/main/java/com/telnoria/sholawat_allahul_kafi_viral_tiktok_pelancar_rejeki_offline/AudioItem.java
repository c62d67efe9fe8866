package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

/** A row of a player screen's list: a track's title, its URL, and the path of its local copy once downloaded */
final class AudioItem {
    final String title;
    final String url;
    String path;

    AudioItem(Track track) {
        this.title = track.title;
        this.url = track.file;
    }

    @Override
    public String toString() {
        return title;
    }
}
