package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.widget.Toast;

final class Audioplayer160041734557313f8db6Closure19
        implements Runnable {
    final Audioplayer_1600417345_57313f8db6 activity;

    Audioplayer160041734557313f8db6Closure19(final Audioplayer_1600417345_57313f8db6 activity) {
        super();
        this.activity=activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity,R.string.unable_to_get_track_info,1).show();
    }
}
