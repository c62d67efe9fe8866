package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

/**
 * Events of the audio cache.  AudioCacheService implements it; its status
 * listener hears each change of an entry's status.
 */
public interface CacheEventListener
{
    interface StatusListener
    {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
