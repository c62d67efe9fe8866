package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

/** Hears the tags of a track, or null when its source holds none */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
