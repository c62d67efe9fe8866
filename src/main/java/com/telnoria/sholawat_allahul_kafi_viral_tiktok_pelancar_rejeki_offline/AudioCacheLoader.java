/*
 * Each request runs on the IntentService's single worker thread, one intent at a time. It looks up
 * the map registered under the file name, reads the private file into that map or into a fresh one
 * sized by AudioCacheService.getCacheSize(), and reports the outcome with a local broadcast.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into the cache map registered under that
 * name, or into a new map that it registers, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // This one name is both the key in AudioCacheService's registry and the name of the
        // private file that getFileStreamPath resolves.
        String  cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
        AudioCacheMap   cacheMap = AudioCacheService.findMap(cacheFileName);
        // Starts as LOADED; a catch below overwrites it, so the broadcast carries the failure when
        // there is one.
        String  action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.LOADED";
        try
        {
            // An existing map keeps its own entries, because AudioCacheMap.load skips keys it
            // already holds; a new map gets no delete listener.
            AudioCacheMap   loadedMap = (cacheMap != null ? cacheMap
                                         : new AudioCacheMap(AudioCacheService.getCacheSize(), null));
            loadedMap.load(getFileStreamPath(cacheFileName));
            // Registering only after load returns means a missing or unreadable file never leaves
            // an empty map in the registry.
            if (cacheMap == null)
                AudioCacheService.registerMap(cacheFileName, loadedMap);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it has to be caught first to be told
            // apart from ERROR.
            action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            action = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent  loadedIntent = new Intent(action);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
        // The flag is passed through unchanged, false when absent; this service does not act on
        // it.
        loadedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.MERGE_AND_DELETE",
                              intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(loadedIntent);
    }
}
