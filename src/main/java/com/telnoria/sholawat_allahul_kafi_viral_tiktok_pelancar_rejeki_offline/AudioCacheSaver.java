/*
 * Each request first puts the service in the foreground, then finds the map AudioCacheService
 * registered under FILENAME and writes it with AudioCacheMap.save on the worker thread. A missing
 * registration becomes an IOException, so it is reported exactly like a failed write. The static
 * startForeground helper is also used by AudioCacheUpdater.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /* A cache worker started with startForegroundService shows that it runs, as Android requires */
    static void startForeground(Service service)
    {
        // Each worker calling this passes the same notification id and the "audio_cache" channel,
        // so they show one shared notification.
        service.startForeground(R.id.audio_cache_notification,
                                new NotificationCompat.Builder(service, "audio_cache")
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Done before anything can fail, so the foreground requirement is met even when the save
        // goes wrong.
        startForeground(this);
        String  cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
        AudioCacheMap   cacheMap = AudioCacheService.findMap(cacheFileName);
        String  action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.SAVED";
        try
        {
            // Turned into an IOException so the catch below reports it as ERROR, the same as a
            // failed write.
            if (cacheMap == null)
                throw new IOException("No cache registered as " + cacheFileName);
            // save opens the file with a new FileOutputStream, which replaces whatever the file
            // held before.
            cacheMap.save(getFileStreamPath(cacheFileName));
        }
        catch (IOException e)
        {
            action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.ERROR";
        }
        Intent  savedIntent = new Intent(action);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
        // Only FILENAME is echoed back here, unlike AudioCacheUpdater, which echoes every extra of
        // the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(savedIntent);
    }
}
