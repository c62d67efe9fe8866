/*
 * Each start with a PATH extra reuses one MediaPlayer, resetting it so the new file replaces
 * whatever was playing. prepare() runs synchronously, and the player is released only when the
 * service is destroyed.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** The player: started with a downloaded track's local file (extra PATH), it plays it */
public class AudioService extends Service {
	private static Playlist playlist;
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String path = intent != null ? intent.getStringExtra(
				"com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PATH")
				: null;
		if (path != null) {
			if (player == null) {
				player = new MediaPlayer();
			}
			try {
				// reset returns the player to the idle state, the only state in which
				// setDataSource is allowed after an earlier track.
				player.reset();
				player.setDataSource(path);
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
				// stopSelf with this start id stops the service only if no later start request has
				// arrived meanwhile.
				stopSelf(startId);
			}
		}
		// After being killed, the service is not recreated until someone starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
