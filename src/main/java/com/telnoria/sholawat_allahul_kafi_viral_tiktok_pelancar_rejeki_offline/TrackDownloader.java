/*
 * Ties the player screens to AudioCacheService through a local broadcast receiver and a service
 * binding, both set up in the constructor and undone by close. download stores the track and its
 * listener under the track's URL, then asks the service to fetch it. A DOWNLOADED or
 * ALREADY_IN_CACHE broadcast removes both entries and gives the listener a copy of the track whose
 * file is the TO_PATH extra. A refused request, or an ERROR or CANCELLED status, removes them too
 * and sends a message followed by null.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The player screens' client of AudioCacheService: binds it, makes the screens'
 * cache file current, and downloads tracks through it.  Each track's listener hears
 * the track with the path of its local copy, or a message and then null.
 */
final class TrackDownloader extends BroadcastReceiver implements ServiceConnection {
    interface DownloadListener {
        void onDownloaded(Track track);

        void onMessage(String message, int code);
    }

    private static final String CACHE_FILE = "audio_cache";

    private final Context context;
    /**
     * Both maps are keyed by URL and always filled and emptied together. A second download of the
     * same URL before the first is answered replaces the earlier listener, which then hears
     * nothing.
     */
    private final Map<String, Track> tracks = new HashMap<String, Track>();
    private final Map<String, DownloadListener> listeners = new HashMap<String, DownloadListener>();
    private AudioCacheService service;

    TrackDownloader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    void download(Track track, DownloadListener listener) {
        tracks.put(track.file, track);
        listeners.put(track.file, listener);
        // bindService connects asynchronously, so service is null until onServiceConnected runs. A
        // download asked for straight after construction therefore fails at once with code -3.
        if (service == null || !service.downloadFile(track.file)) {
            fail(track.file, -3);
        }
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
    }

    /* code -3: the download was refused, as there is no network; -1: it failed or was cancelled */
    private void fail(String url, int code) {
        Track track = tracks.remove(url);
        DownloadListener listener = listeners.remove(url);
        if (listener != null) {
            // track is non-null whenever listener is, because the two maps change in step, so
            // track.title can't throw here.
            listener.onMessage(code == -3 ? context.getString(R.string.network_unavailable)
                    : context.getString(R.string.download_failed, track.title), code);
            listener.onDownloaded(null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Status changes other than ERROR or CANCELLED are dropped, so the lookup below runs only
        // for the DOWNLOADED and ALREADY_IN_CACHE actions.
        if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
            String status = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.STATUS");
            if (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status)) {
                fail(intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILE"), -1);
            }
            return;
        }
        String url = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI");
        Track track = tracks.remove(url);
        DownloadListener listener = listeners.remove(url);
        // A broadcast for a URL not requested through this object finds no listener and is
        // ignored.
        if (listener != null) {
            listener.onDownloaded(new Track(intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH"),
                    track.title, track.description, track.type));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // With a binder of another kind, service stays null and every download fails with -3.
        if (binder instanceof ServiceBinder) {
            service = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
            service.setCurrentFile(CACHE_FILE);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Listeners still waiting stay in the maps. They are answered only if a matching broadcast
        // later arrives.
        service = null;
    }
}
