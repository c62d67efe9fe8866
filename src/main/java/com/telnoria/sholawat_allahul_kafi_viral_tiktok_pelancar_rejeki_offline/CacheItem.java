package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

/**
 * One entry of the audio cache: where its file is kept, whether the download
 * finished, its status and how many bytes have come so far.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String      path = "";
    boolean     downloaded;
    Status      status = Status.READY;
    int         progress;

    static CacheItem    empty()
    {
        return new CacheItem();
    }
}
