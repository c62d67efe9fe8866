package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the audio cache: one entry for each source URI.  It holds at most
 * the number of entries it is built with; past that the least recently used entry
 * is dropped and its file deleted.  Its methods are called from the main thread
 * and from the cache workers' threads.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleted(String fileName, String filePath, boolean success);
    }

    static final AudioCacheMap  EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener                     deleteListener;
    volatile CacheEventListener.StatusListener  statusListener;

    private final LinkedHashMap<String, CacheItem>  items;

    AudioCacheMap(final int maxEntries, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxEntries)
                    return false;
                drop(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void drop(String fromUri, String filePath)
    {
        File    file = new File(filePath);
        boolean success = !file.exists() || file.delete();
        DeleteListener  listener = deleteListener;
        if (listener != null)
            listener.onDeleted(fromUri, filePath, success);
    }

    private CacheItem   item(String fromUri)
    {
        CacheItem   item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /* The map is built before its service has a Context: files go to the public Music directory */
    String  getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                          .getAbsolutePath();
    }

    String  newFilePath(String fromUri)
    {
        return new File(getDirectory(), AudioCacheService.getFileName(fromUri)).getAbsolutePath();
    }

    synchronized boolean    hasFile(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    synchronized boolean    isCached(String fromUri)
    {
        CacheItem   item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem  getItem(String fromUri)
    {
        CacheItem   item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    String  getFilePath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    /* The file a download in progress writes to, renamed to the file path once complete */
    String  getPartialPath(String fromUri)
    {
        String  filePath = getFilePath(fromUri);
        return filePath.isEmpty() ? "" : filePath + ".part";
    }

    CacheItem.Status    getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    synchronized void   setFilePath(String fromUri, String filePath)
    {
        item(fromUri).path = filePath;
    }

    synchronized void   setDownloaded(String fromUri, boolean downloaded)
    {
        item(fromUri).downloaded = downloaded;
    }

    synchronized void   setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    void    setStatus(String fromUri, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(fromUri).status = status;
        }
        CacheEventListener.StatusListener   listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    void    setProgressStatus(String fromUri, int progress, CacheItem.Status status)
    {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /* Takes in the other map's entries, which replace its own */
    void    merge(AudioCacheMap other)
    {
        Map<String, CacheItem>  entries;
        synchronized (other)
        {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            items.putAll(entries);
        }
    }

    /* Writes the entries, least recently used first, to the file as JSON */
    void    save(File file) throws IOException
    {
        JSONArray   entries = new JSONArray();
        try
        {
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                    entries.put(new JSONObject().put("key", entry.getKey())
                                                .put("path", entry.getValue().path)
                                                .put("downloaded", entry.getValue().downloaded));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            writer.write(entries.toString());
        }
    }

    /* Reads the entries of a file written by save(); those it already has stay as they are */
    void    load(File file) throws IOException
    {
        byte[]  data = new byte[(int)file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file)))
        {
            input.readFully(data);
        }
        try
        {
            JSONArray   entries = new JSONArray(new String(data, "UTF-8"));
            synchronized (this)
            {
                for (int i = 0; i < entries.length(); i++)
                {
                    JSONObject  entry = entries.getJSONObject(i);
                    if (items.containsKey(entry.getString("key")))
                        continue;
                    CacheItem   item = item(entry.getString("key"));
                    item.path = entry.getString("path");
                    item.downloaded = entry.getBoolean("downloaded");
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
