package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.widget.Toast;

final class Audioplayer1600417841A83a252d4fClosure19 implements Runnable {
    final Audioplayer_1600417841_a83a252d4f activity;

    Audioplayer1600417841A83a252d4fClosure19(Audioplayer_1600417841_a83a252d4f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
