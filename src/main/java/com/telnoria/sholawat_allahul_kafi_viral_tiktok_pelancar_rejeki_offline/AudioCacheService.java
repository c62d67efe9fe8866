/*
 * Keeps an in-memory audio cache map keyed by source URI, starts helper services to download,
 * load, save and update cache files, and reports each change as a local broadcast. Public methods
 * such as download, cancelDownload and deleteCachedFile act on the current map. Four inner
 * receivers handle the helpers' result broadcasts and update shared state: savingFileName,
 * loadingFileName, the pending-download set and the change and save times. A static registry maps
 * cache file names to maps so a map can be found by name. A foreground notification is held while
 * activeDownloads is above zero, and onCreate must run before anything is broadcast.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages and stores information about different cached audio files,
 * as well as progress for their download and loading.
 */
public class AudioCacheService extends Service
        implements CacheEventListener
{
    /**
     * Static registry shared by all instances, from cache file name to map. It stays null until
     * the first registerMap call, so findMap returns null before then. It is a ConcurrentHashMap
     * so lookups and updates from different threads do not corrupt it.
     */
    private static Map<String, AudioCacheMap>   cacheMaps;

    /**
     * Optional extra receiver of status changes. statusListenerImpl calls it only when it is
     * non-null, and only after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheEventListener.StatusListener   statusListener;

    /**
     * Name of the cache file the current map belongs to. An empty value means no name has been
     * chosen yet; setCurrentFile then merges into the target map instead of saving first.
     */
    private String  currentFileName     = "";
    /**
     * savingFileName stops startSaver from starting a second save under the same name until the
     * saver receiver clears it. It stays null until onCreate sets it to "". When a save finishes,
     * the saver receiver loads queuedFileName if it is non-empty.
     */
    private String  savingFileName, queuedFileName = "";
    /**
     * Guards loadCache against starting a second load of the same file. The loader receiver clears
     * it when a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result arrives for that name.
     */
    private String  loadingFileName;

    /**
     * Both fields hold System.currentTimeMillis values and start at 0. A status change or an
     * applied load raises lastChangeTime, and a confirmed save raises lastSaveTime.
     * hasUnsavedChanges compares the two.
     */
    private long    lastSaveTime, lastChangeTime;  // System times

    /**
     * Set in onCreate. Every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager  broadcastManager;

    /**
     * Each receiver is created and registered in onCreate and then unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;

    /**
     * Built lazily once and then reused. The start and progress updates all rebuild the same
     * builder and post under one notification id.
     */
    private NotificationCompat.Builder  notificationBuilder;
    private NotificationManager         notificationManager;
    /**
     * Number of open foreground holds. startForegroundNotification adds one for each download call
     * that is not already pending. finishDownload removes one and clamps the count at zero.
     */
    private int                         activeDownloads;
    /**
     * URIs handed to the downloader whose completion has not yet been handled. The set is null
     * while empty, because removePendingDownload drops it once the last entry goes.
     */
    private Set<String>                 pendingDownloads;

    /**
     * Given to every map this service creates or adopts. It turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast that carries the path.
     */
    private AudioCacheMap.DeleteListener  deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String fileName, String filePath, boolean success)
        {
            if (success)
                broadcastDeleted(fileName, filePath);
            else
                broadcastErrorMessage(fileName,
                                      getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * statusListenerImpl is declared below and is still null at this point, which is why onCreate
     * attaches it afterwards.
     */
    private AudioCacheMap       audioCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);

    /**
     * Receives every status change from the current map. It records the change time first, so
     * saveIfChanged and ONLY_IF_CHANGED saves see work to do. Then it broadcasts the change and
     * forwards it to statusListener.
     */
    private CacheEventListener.StatusListener   statusListenerImpl
            = new CacheEventListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Android creates services through a public no-argument constructor, so this must stay.
     */
    public AudioCacheService() {}

    /* Return number of entries to hold in the cache */
    static int    getCacheSize()
    {
        // Fixed entry capacity given to every AudioCacheMap built in this class.
        return 1024;
    }

    /**
     * Each call counts as one hold and reposts the foreground notification under the same id,
     * which replaces the shown notification instead of adding another. finishDownload is the
     * matching release.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the text after the last '/', or after the last '\' when no '/' is present. For
     * example, "/data/files/a.mp3" gives "a.mp3" and "C:\x\b.ogg" gives "b.ogg". A name with no
     * separator comes back unchanged, null gives "", and a path ending in '/' gives "".
     */
    static String    getFileName(String filePath)
    {
        if (filePath == null)
            return "";
        int     nameIndex = filePath.lastIndexOf('/');
        if (nameIndex < 0)
            nameIndex = filePath.lastIndexOf('\\');
        if (nameIndex >= 0)
            filePath = filePath.substring(nameIndex + 1);
        return filePath;
    }

    /**
     * Asks the AudioCacheUpdater service to record a finished download in a cache file other than
     * the current one. It returns without doing anything if any of the three strings is null or
     * empty. The service is started with ContextCompat.startForegroundService.
     */
    private void sendSetDownloaded(String cacheFileName, String fromUri,
                                   String toPath, Intent intent)
    {
        if (cacheFileName == null || cacheFileName.isEmpty()
            || fromUri == null || fromUri.isEmpty()
            || toPath == null || toPath.isEmpty())
            return;

        Intent  updaterIntent = new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                           null, getApplicationContext(), AudioCacheUpdater.class);
        // The original extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel on to the
        // updater. The three puts below then override any extras of the same name.
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());
        updaterIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updaterIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.KEY", fromUri);
        updaterIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A non-null map is stored under the name, replacing any earlier one. A null map removes the
     * entry. An empty or null name is ignored.
     */
    static public void registerMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(fileName, cacheMap);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when nothing is
     * registered under the name.
     */
    static public AudioCacheMap findMap(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    // Mark a file as notfound in SharedPreferences
    static private void    markNotFound(Context ctx, String cacheFileName)
    {
        if (cacheFileName == null || cacheFileName.length() <= 0)
            return;
        SharedPreferences   prefs = ctx.getSharedPreferences("AudioCacheService",
                                                             Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor    editor = prefs.edit();
        if (editor == null)
            return;
        // loadFileIfNeeded reads this same key from the same preferences file and skips the file
        // once the key is true.
        String  key = "notfound_" + cacheFileName;
        editor.putBoolean(key, true);
        // apply queues the write and returns without waiting for it to reach disk.
        editor.apply();
    }

    /**
     * Registers the map under the name, records the name as saving, and starts AudioCacheSaver
     * with only the name as an extra. It does nothing when the name is empty, the map is null, or
     * that name is already being saved.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cacheMap)
    {
        if (cacheFileName == null || cacheFileName.length() <= 0
            || cacheMap == null || cacheFileName.equals(savingFileName))
            return;
        Intent  intent = new Intent(this, AudioCacheSaver.class);
        // Registering before the start puts the map in cacheMaps under this name before the saver
        // service receives the name.
        registerMap(cacheFileName, cacheMap);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
        savingFileName = cacheFileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under the name, it creates an empty map, wires its status listener,
     * registers it and starts loading the file into it; the merge flag plays no part in that case.
     * Otherwise it adopts the registered map and, when merge is true and the maps differ, first
     * merges the current map into it. In both cases currentFileName becomes the new name.
     */
    private void switchCache(String cacheFileName, boolean merge)
    {
        AudioCacheMap   cacheMap;

        cacheMap = findMap(cacheFileName);
        if (cacheMap == null)
        {
            audioCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
            audioCacheMap.statusListener = statusListenerImpl;
            registerMap(cacheFileName, audioCacheMap);
            loadCache(cacheFileName);
        }
        else
        {
            // Rewiring the listeners makes changes in the adopted map raise this instance's
            // broadcasts and change time.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListenerImpl;
            if (merge && audioCacheMap != null && cacheMap != audioCacheMap)
                cacheMap.merge(audioCacheMap);
            audioCacheMap = cacheMap;
        }
        currentFileName = cacheFileName;
    }

    /**
     * Absorbs another cache file into the current one. The map loaded for cacheFileName receives
     * the current map's entries and then becomes the current map under currentFileName. After that
     * the other file is deleted, flagged as not found and dropped from the registry. It returns
     * false without changes for an empty name, for the current name, or when no map is registered
     * under the name.
     */
    private boolean mergeCache(String cacheFileName)
    {
        AudioCacheMap   cacheMap;

        if (cacheFileName == null || cacheFileName.length() <= 0
            || cacheFileName.equals(currentFileName))
            return false;
        cacheMap = findMap(cacheFileName);
        if (cacheMap == null)
            return false;
        if (cacheMap != null)
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListenerImpl;
            if (cacheMap != audioCacheMap && audioCacheMap != null)
                cacheMap.merge(audioCacheMap);
            audioCacheMap = cacheMap;
            registerMap(currentFileName, audioCacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // cache files are kept.
        File    cacheFile = getFileStreamPath(cacheFileName);
        String  cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onDeleted(boolean succeeded)
                {
                    if (!succeeded)
                        broadcastErrorMessage(cacheFilePath,
                                              getString(R.string.unable_to_delete_file, cacheFilePath));
                }
            }).execute(cacheFilePath);
        // The flag makes later loadFileIfNeeded calls for this name return early instead of
        // starting another merge load.
        markNotFound(this, cacheFileName);

        // Removing the entry means findMap no longer returns the absorbed map under its old name.
        if (cacheFileName != null && cacheFileName.length() > 0
                                  && cacheMaps != null)
            cacheMaps.remove(cacheFileName);
        return true;
    }

    /**
     * Starts AudioCacheLoader for the name unless that same name is already loading. If the name
     * was queued, the queue is cleared so the saver receiver does not start a second load of it.
     */
    final void  loadCache(String cacheFileName)
    {
        if (cacheFileName == null || cacheFileName.length() <= 0
            || cacheFileName.equals(loadingFileName))
            return;
        Intent  intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(intent);
        if (cacheFileName.equals(queuedFileName))
            queuedFileName = "";
    }

    private void saveCache(String cacheFileName)
    {
        // Always saves the current map, whatever name is given. setCurrentFile relies on this: it
        // passes the old name while the old map is still current.
        startSaver(cacheFileName, audioCacheMap);
    }

    private void    saveIfChanged()
    {
        // Only starts a save when a change came after the last confirmed save.
        if (hasUnsavedChanges())
            startSaver(currentFileName, audioCacheMap);
    }

    private boolean hasUnsavedChanges()
    {
        // For example, a change at 1000 and a save at 900 gives true. With both times still 0 it
        // gives false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The status goes out as its enum name so receivers can rebuild it by name. The URI travels in
     * the FILE extra.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.STATUS", status.name());
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDeleted, broadcastDownloaded and broadcastAlreadyInCache send the same pair of
     * extras, the source URI and the local path, and differ only in the action.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED is sent both after a normal load of the current file and after a merge load.
     */
    final void broadcastLoaded(String cacheFileName)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports a cancel for the name this service is tracking.
     */
    final void broadcastCancelled(String cacheFileName)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage is
     * the variant that fills both.
     */
    final void broadcastError()
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent  intent = new Intent();

        intent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id matches the channel created in onCreate. The notification is ongoing and only
     * alerts once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder  getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat
                                        .Builder(getApplicationContext(), "audio_cache")
                                      .setContentTitle(getString(R.string.status_downloading))
                                      .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                      .setSmallIcon(android.R.drawable.stat_sys_download)
                                      .setTicker("")
                                      .setOnlyAlertOnce(true)
                                      .setOngoing(true)
                                      .setShowWhen(false);
        return notificationBuilder;
    }

    final boolean   isPendingDownload(String fromUri)
    {
        // Returns false for a null URI or while no download is pending.
        return (pendingDownloads != null
                && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * The set is created on first use because removePendingDownload sets it to null when it
     * empties.
     */
    private void    addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    private void    removePendingDownload(String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Releases one foreground hold. When the count reaches zero, it starts a save if there are
     * unsaved changes and then removes the notification. Clamping at zero keeps the count from
     * going negative when releases outnumber holds. For example, two downloads give 2; the first
     * finish leaves 1 and keeps the notification; the second gives 0, which saves and drops it.
     */
    private void    finishDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /********** START PUBLIC API **********/

    /********** START PUBLIC QUERY METHODS **********/

    // Returns the directory in which files in the cache are stored
    public final String   getCacheDirectory()
    {
        // Returns "" once onDestroy has nulled the map.
        return (audioCacheMap != null ? audioCacheMap.getDirectory()
                                      : "");
    }

    /********** END PUBLIC QUERY METHODS **********/

    /********** START PUBLIC ITEM QUERY METHODS **********/

    /** Returns whether the cache has an entry for the given URI */
    public final boolean  hasFile(String fromUri)
    {
        // Each item query below delegates to the current map. When the map is null, as after
        // onDestroy, it falls back to false, "" or CacheItem.empty().
        return (audioCacheMap != null
                ? audioCacheMap.hasFile(fromUri)
                : false);
    }

    /** Returns whether the cached entry is complete */
    public final boolean  isCached(String fromUri)
    {
        return (audioCacheMap != null
                ? audioCacheMap.isCached(fromUri)
                : false);
    }

    /** Retrieves the local path to a file in the cache */
    public final String   getFilePath(String fromUri)
    {
        return (audioCacheMap != null
                ? audioCacheMap.getFilePath(fromUri)
                : "");
    }

    /** Retrieves the local path to a file in the cache that may be partially downloaded */
    public final String   getPartialPath(String fromUri)
    {
        return (audioCacheMap != null
                ? audioCacheMap.getPartialPath(fromUri)
                : "");
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers can use the
     * result without a null check.
     */
    public final CacheItem    getItem(String fromUri)
    {
        return (audioCacheMap != null
                ? audioCacheMap.getItem(fromUri)
                : CacheItem.empty());
    }

    /********** END PUBLIC ITEM QUERY METHODS **********/

    /********** START PUBLIC OPERATION REQUESTS **********/

    /** Download a given file.  The fromUri is the key for the cached entry */
    public final boolean  downloadFile(String fromUri)
    {
        // Plain download: the file is not re-fetched if already cached, nothing plays afterwards,
        // and there is no callback intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy is already on disk, or when
     * a download was started. Returns false when there is no map, the URI is empty, or no network
     * is available. The optional PendingIntent is fired after the download when autoplay is true.
     */
    public final boolean  download(String fromUri, boolean overwrite,
                             boolean autoplay, PendingIntent intent)
    {
        // The duplicate check runs before the foreground hold is taken, so a repeated request does
        // not raise activeDownloads.
        if (isPendingDownload(fromUri))
            return true;

        // The hold is taken before the checks, so each later exit must account for it. The cached
        // and failure branches call finishDownload. The started branch leaves the release to the
        // receiver that sees DOWNLOADED, CANCELLED or ERROR.
        startForegroundNotification(getNotificationBuilder()
                                        .setContentText("")
                                        .build());
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Requires both the cached flag and the file on disk. If the entry is flagged cached
            // but the file is gone, execution falls through to a fresh download.
            if (!overwrite && audioCacheMap.isCached(fromUri))
            {
                String toPath = audioCacheMap.getFilePath(fromUri);
                if (new File(toPath).exists())
                {
                    audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();
                    return true;
                }
            }
            // Without a network the status is left as it was, and the method ends at the release
            // and false below.
            if (NetworkChecker.isAvailable())
            {
                // QUEUED is set before the downloader is started, so cancelDownload can act on the
                // item at once.
                audioCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Ensure directory exists
                new File(audioCacheMap.getDirectory()).mkdirs();

                // Prepare in-memory structures
                String  filePath = audioCacheMap.newFilePath(fromUri);
                // A new local path is generated and stored for each fetch. TO_PATH below is read
                // back from the map after this store.
                audioCacheMap.setFilePath(fromUri, filePath);

                Intent  downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI",
                                  fromUri);
                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH",
                                  audioCacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.ACCEPT_HEADER",
                                  "audio/*");
                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY",
                                  autoplay);
                // The receiver compares this name with currentFileName. A result that arrives
                // after the service has switched cache files is therefore handed to
                // sendSetDownloaded for the file the download was started under.
                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUDIO_CACHE_FILENAME",
                                  currentFileName);
                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TIMESTAMP",
                                  System.currentTimeMillis());
                if (intent != null)
                    downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY_INTENT",
                                      intent);
                downloadIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.OVERWRITE",
                                  overwrite);
                ArrayList<String>   unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.UNACCEPTABLE_MIME_TYPES",
                                                 unacceptableTypes);
                startService(downloadIntent);
                // Only this branch marks the URI pending, because only this branch leaves the
                // foreground hold open.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /** Cancel a pending download */
    public final void cancelDownload(String fromUri)
    {
        // Acts only on items that are QUEUED or DOWNLOADING; any other status or an unknown URI is
        // ignored. The item's status is not changed here. It becomes CANCELLED when the downloader
        // reports back.
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = audioCacheMap.getStatus(fromUri);

            if (status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING)
            {
                Intent  intent = new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.action.CANCEL",
                                            null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /** Deletes a file from the cache */
    public final boolean deleteCachedFile(String fromUri)
    {
        // Returns false only for a missing map, an empty URI or an entry that is not cached.
        // Otherwise it returns true at once, so true means the delete was started or the entry was
        // reset, not that the file is gone. With an empty path nothing changes, but it still
        // returns true.
        if (audioCacheMap == null || fromUri == null || fromUri.length() <= 0
            || !audioCacheMap.isCached(fromUri))
            return false;

        String  filePath = audioCacheMap.getFilePath(fromUri);

        if (filePath != null && filePath.length() > 0)
        {
            // An existing file is deleted on a background task. The entry is reset only on
            // success, and a failed delete leaves the entry as it was and broadcasts an error. A
            // missing file resets the entry immediately and sends no broadcast.
            if (new File(filePath).exists())
                // Launch task to delete actual file
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                   {
                                       @Override
                                       public final void onDeleted(boolean result)
                                       {
                                           if (result)
                                           {
                                               audioCacheMap.setDownloaded(fromUri, false);
                                               audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                               broadcastDeleted(fromUri, filePath);
                                           }
                                           else
                                           {
                                               broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                           }
                                       }
                                   }).execute(filePath);
            else
            {
                audioCacheMap.setDownloaded(fromUri, false);
                audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /********** END PUBLIC OPERATION REQUESTS **********/

    /********** START CONTROL REQUESTS **********/

    public final void setItemFlag(String fromUri, boolean downloaded)
    {
        // setItemFlag and the setters below are no-ops when the map is null.
        if (audioCacheMap != null)
            audioCacheMap.setDownloaded(fromUri, downloaded);
    }

    /********** END CONTROL REQUESTS **********/

    /********** START INTERNAL CONTROL REQUESTS **********/

    public final void setItemStatus(String fromUri, CacheItem.Status status)
    {
        if (audioCacheMap != null)
            audioCacheMap.setStatus(fromUri, status);
    }

    public final void setItemProgress(String fromUri, int contentLength)
    {
        if (audioCacheMap != null)
            audioCacheMap.setProgress(fromUri,
                                        contentLength);
    }

    public final void setItemProgressStatus(String fromUri, int contentLength,
                                      CacheItem.Status status)
    {
        if (audioCacheMap != null)
            audioCacheMap.setProgressStatus(fromUri,
                                        contentLength,
                                        status);
    }

    /**
     * Switches the service to another cache file. The same name does nothing. With no current
     * name, switchCache merges what was gathered so far into the target. Otherwise the old map is
     * registered and saved under its own name, and then the switch happens without a merge. For
     * example, with current "a", setCurrentFile("b") saves "a" and then adopts the map registered
     * as "b" or loads "b". With a null map it switches directly.
     */
    public final void    setCurrentFile(String cacheFileName)
    {
        if (cacheFileName.length() <= 0)
            return;
        if (audioCacheMap != null)
        {
            if (cacheFileName.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(cacheFileName, true);
                return;
            }

            // Store any modifications in the background
            registerMap(currentFileName, audioCacheMap);
            saveCache(currentFileName);
        }
        switchCache(cacheFileName, false);
    }

    /**
     * Starts a merge-and-delete load of another cache file unless it was flagged as not found or
     * is the current file. Unlike loadCache it never sets loadingFileName. Its outcome is handled
     * through the MERGE_AND_DELETE branches of the loader receiver: mergeCache on LOADED, or the
     * not-found flag on FILE_NOT_FOUND.
     */
    public final void loadFileIfNeeded(String cacheFileName)
    {
        if (cacheFileName.length() > 0)
        {
            boolean         notFound = false;
            if (cacheFileName.length() > 0)
            {
                SharedPreferences   prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    String  key = "notfound_" + cacheFileName;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            if (notFound)
                return;
            if (cacheFileName.equals(currentFileName))
                return;

            Intent  intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
            intent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /********** END INTERNAL CONTROL REQUESTS **********/

    /********** END PUBLIC API **********/

    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader results; each action string matches at most one branch. isCurrent
         * tells whether the download was started under the current cache file. Events for other
         * files are still applied when the current map has an entry for that URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (cacheFileName != null && cacheFileName.equals(currentFileName))
                isCurrent = true;
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Drops the event when the URI neither belongs to the current cache file nor
                // appears in the current map.
                if ( (!isCurrent && !audioCacheMap.hasFile(fromUri)) )
                    return;

                String  filePath = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH");

                audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Adding the URI again has no effect if it is already present. The event is
                // re-broadcast under this service's own DOWNLOADING action.
                addPendingDownload(fromUri);

                Intent  downloadingIntent = new Intent();

                downloadingIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Updates the map and the foreground hold only for downloads this map knows about.
                // The block below handles recording in another cache file separately.
                if (isCurrent || audioCacheMap.hasFile(fromUri))
                {
                    String  filePath = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH");

                    audioCacheMap.setDownloaded(fromUri, true);
                    audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // A cancelled PendingIntent only means nothing plays; the exception is
                    // swallowed so the rest of the bookkeeping still runs.
                    if (intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY",
                                               false))
                    {
                        PendingIntent   pintent = intent.getParcelableExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY_INTENT");
                        if (pintent != null)
                            try
                            {
                                pintent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                    }

                    // Read before removePendingDownload, because after the removal
                    // isPendingDownload would always be false.
                    boolean    wasPending = isCurrent || isPendingDownload(fromUri);

                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, filePath);
                    if (wasPending)
                        finishDownload();
                }

                // Downloads started under another cache file are also recorded there through the
                // updater. If the first block already removed the URI from the pending set, the
                // updater's SAVED reply only re-broadcasts DOWNLOADED and does not release another
                // hold.
                if (!isCurrent)
                {
                    // Record the download in the cache file it belongs to
                    String  filePath = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH");
                    sendSetDownloaded(cacheFileName, fromUri, filePath,
                                      intent);
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if ( (!isCurrent && !audioCacheMap.hasFile(fromUri)) )
                    return;

                // Missing extras default to 0. Only the notification changes; the map gets no
                // progress update here.
                long    filePos    = intent.getLongExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PROGRESS_BYTES", 0);
                long    fileLength = intent.getLongExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TOTAL_BYTES", 0);
                String  filePath = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH");
                String  name = (filePath != null ? getFileName(filePath)
                                : "");
                Notification    notification
                        = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress( (int)fileLength, (int)filePos, false )
                                .build();

                // Posting under the startForeground id updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if ( (!isCurrent && !audioCacheMap.hasFile(fromUri)) )
                    return;

                // The status is set to CANCELLED for every accepted URI. The hold is released only
                // when the download is current or still pending, so a cancel for an untracked
                // download leaves activeDownloads alone.
                audioCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (isCurrent || isPendingDownload(fromUri))
                {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if ( (!isCurrent && !audioCacheMap.hasFile(fromUri)) )
                    return;

                audioCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                String  errorMessage = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.ERROR_MESSAGE");
                // A non-empty error text goes out in the FILE extra of the ERROR broadcast.
                // Without a text, broadcastError sends an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent  errorIntent = new Intent();

                    errorIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();

                if (isCurrent || isPendingDownload(fromUri))
                {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and ignores those for any name other than savingFileName.
     * Each outcome clears savingFileName, so the next save can start, and then loads any queued
     * file. Only SAVED moves lastSaveTime, so a cancelled or failed save leaves the changes
     * counted as unsaved.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName))
                {
                    lastSaveTime = System.currentTimeMillis();

                    Intent  savedIntent = new Intent();

                    savedIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // loadCache already empties queuedFileName when the names match; the
                        // explicit reset also covers the case where loadCache returned early.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName))
                {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED result for a normal load is applied only while
     * its name is still current, so a load that finishes after a switch to another file is
     * ignored. switchCache then adopts the map registered under the name, first merging in the
     * current entries when the two maps differ.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(cacheFileName))
                        {
                            // The change time is raised only when the merge actually happened, so
                            // the next save writes the absorbed entries under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if (cacheFileName.equals(currentFileName))
                    {
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // Cleared only in this branch, because merge loads never set
                        // loadingFileName.
                        loadingFileName = "";
                    }
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName))
                {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String  cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                // For a merge load, a missing file is flagged so loadFileIfNeeded stops retrying
                // it. For a normal load, an error is broadcast only when the result belongs to the
                // active load.
                if (intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else
                {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");
                // Failures of merge loads are dropped without a broadcast.
                if (intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.MERGE_AND_DELETE", false))
                    return;
                if (cacheFileName != null && cacheFileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to sendSetDownloaded, where KEY carries the source URI and
     * PATH the local file. SAVED fires autoplay if asked and always broadcasts DOWNLOADED. The
     * hold is released only if the URI is still pending. CANCELLED and ERROR only release a hold
     * that is still pending.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String  key = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String  fileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PATH");

                if (intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY",
                                           false))
                {
                    PendingIntent   pintent = intent.getParcelableExtra(
                            "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY_INTENT");
                    if (pintent != null)
                        try
                        {
                            pintent.send();
                        }
                        catch (PendingIntent.CanceledException e) {}
                }
                if (isPendingDownload(key))
                {
                    // Wrap up
                    removePendingDownload(key);
                    broadcastDownloaded(key, fileName);
                    finishDownload();
                }
                else
                    broadcastDownloaded(key, fileName);
            }
            else if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String  key = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPendingDownload(key))
                {
                    // Wrap up
                    removePendingDownload(key);
                    finishDownload();
                }
            }
            else if ("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String  key = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPendingDownload(key))
                {
                    // Wrap up
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /********* overrides from base class Service *********/
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a ServiceBinder constructed with this instance for clients that bind to the
        // service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Prepares the broadcast manager, the notification channel and the map, then registers the
     * four receivers. The broadcast manager comes first because the receiver registrations and
     * every broadcast use it.
     */
    @Override
    public void onCreate()
    {
        // The service is being created
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Below that, the builder's channel id is
        // not used by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel( "audio_cache",
                                                                   getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel is low importance, hidden on the lock screen, and shows no badge, lights
            // or vibration, so download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that was nulled or left as AudioCacheMap.EMPTY is replaced with a real map before
        // the listener is attached.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY)
            audioCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
        // Attached here because statusListenerImpl was still null when the field initializer built
        // the map.
        audioCacheMap.statusListener = statusListenerImpl;

        if (downloaderReceiver == null)
        {
            // Create a new IntentFilter for recognized intents
            IntentFilter intentFilter = new IntentFilter("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            // Create a new IntentFilter for recognized intents
            IntentFilter intentFilter = new IntentFilter("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets savingFileName from null to "" so the saver checks compare against a
                // string.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Create a new IntentFilter for recognized intents
            IntentFilter intentFilter
                    = new IntentFilter("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Create a new IntentFilter for recognized intents
            IntentFilter intentFilter
                    = new IntentFilter("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first so no late result changes state. Then it saves unsaved
     * changes while the map is still set. Finally it detaches the listeners, because the map can
     * stay referenced from the static registry and must not call back into a destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was just reset, so startSaver will not skip this save as a duplicate.
        saveIfChanged();
        if (audioCacheMap != null)
        {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        // The service is no longer used and is being destroyed
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond having the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to the current file name when FILENAME is
     * empty. START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.action.START")) {}
        else if (action.equals("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.action.SAVE_CACHE"))
        {
            String  cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");

            if ( (cacheFileName == null || cacheFileName.length() == 0)
                 && currentFileName != null && currentFileName.length() > 0 )
                cacheFileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.ONLY_IF_CHANGED",
                                                           false);

            // For example, ONLY_IF_CHANGED with a change at 1000 and a save at 900 saves; with no
            // change since the last save it skips.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(cacheFileName);
        }
        else if (action.equals("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.action.LOAD_CACHE"))
        {
            String  cacheFileName = intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FILENAME");

            if ( (cacheFileName == null || cacheFileName.length() == 0)
                 && currentFileName != null && currentFileName.length() > 0 )
                cacheFileName = currentFileName;

            loadCache(cacheFileName);
        }
        else if (action.equals("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.action.SET_ITEM"))
        {}
        else if (action.equals("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.action.DOWNLOAD"))
        {
            // The extras map directly onto download's arguments, and OVERWRITE and AUTOPLAY
            // default to false.
            download(intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI"),
                     intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.OVERWRITE",
                                            false),
                     intent.getBooleanExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY",
                                            false),
                     intent.getParcelableExtra(
                            "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /********* overrides from base class Service *********/

    /********* optional overrides *********/
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved( rootIntent );
    }

}
