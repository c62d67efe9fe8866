/*
 * When no map is registered under AUDIO_CACHE_FILENAME, a temporary map is built from that file;
 * it is never registered and is dropped after the save. Either way the KEY entry gets PATH and the
 * downloaded flag, and the whole map is written back.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: marks KEY
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else
 * its file), saves that file, and broadcasts SAVED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Entering the foreground comes before the action check, so an intent with another action
        // also meets the foreground requirement.
        AudioCacheSaver.startForeground(this);
        if (!"com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        // The cache file name doubles as the registry key and as the private file name.
        String  cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUDIO_CACHE_FILENAME");
        String  key = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.KEY");
        String  action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap   cacheMap = AudioCacheService.findMap(cacheFileName);
            File            cacheFile = getFileStreamPath(cacheFileName);
            // The temporary map has no delete listener; if the file does not exist yet it starts
            // empty and the save below creates the file.
            if (cacheMap == null)
            {
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (cacheFile.exists())
                    cacheMap.load(cacheFile);
            }
            // setFilePath creates the entry when absent; in a map already at its size limit that
            // insert evicts the least recently used entry and deletes its file.
            cacheMap.setFilePath(key, intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.save(cacheFile);
        }
        catch (IOException e)
        {
            action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent  updatedIntent = new Intent(action);
        updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including KEY and PATH, so receivers can tell which
        // download this reply belongs to.
        updatedIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updatedIntent);
    }
}
