/*
 * CANCEL intents are caught in onStartCommand on the main thread and record a cancel time per URI,
 * while download requests queue and run one at a time in onHandleIntent on the worker thread. A
 * request is cancelled when its TIMESTAMP is not later than the recorded time for its URI; this is
 * checked before connecting and again after each chunk written. Each broadcast carries the
 * request's extras, so receivers can match it to their download.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, writing to TO_PATH + ".part" until it is complete.
 * Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with
 * the request's extras.  CANCEL with FROM_URI cancels that download, running or
 * still queued.  A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
    /* When each URI was last cancelled; a download requested before that is cancelled */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread even while a download is in progress, so a cancel
        // is recorded at once instead of waiting in the queue behind that download. Without a
        // TIMESTAMP the current time is used, which cancels every earlier request for that URI.
        if (intent != null
            && "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI"),
                            intent.getLongExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TIMESTAMP",
                                                System.currentTimeMillis()));
        // The CANCEL intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        // Example: with a recorded cancel time of 1000, a request stamped 1000 is cancelled and
        // one stamped 1001 goes ahead. A request without TIMESTAMP reads 0, so any recorded cancel
        // of its URI cancels it. Entries are kept for the service's lifetime.
        Long    cancelTime = cancelTimes.get(request.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI"));
        return cancelTime != null
               && cancelTime >= request.getLongExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TIMESTAMP", 0);
    }

    private void broadcast(Intent intent, Intent request)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added after the event's own extras, such as PROGRESS_BYTES or
        // ERROR_MESSAGE.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Any intent that carries an action is skipped here, so download requests must be sent
        // without one.
        if (request.getAction() != null)
            return;     // CANCEL was handled in onStartCommand
        String  toPath = request.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TO_PATH");
        File    partialFile = new File(toPath + ".part");
        // Checked before connecting, so a request cancelled while it waited in the queue opens no
        // connection and goes straight to CANCELLED.
        boolean cancelled = isCancelled(request);
        HttpURLConnection   connection = null;
        try
        {
            if (!cancelled)
            {
                connection = (HttpURLConnection)new URL(request.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.FROM_URI"))
                                                        .openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.ACCEPT_HEADER"));
                // Any status other than 200, for example 206 or 404, goes to the ERROR broadcast
                // carrying the code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                // Parameters are stripped: "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
                // type becomes the string "null" through String.valueOf.
                String          type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                List<String>    unacceptableTypes = request.getStringArrayListExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptableTypes != null && unacceptableTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type);
                // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be
                // -1.
                long    totalBytes = connection.getContentLength();

                // Sent only after the status and content type are accepted.
                broadcast(new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.DOWNLOADING"),
                          request);
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(partialFile))
                {
                    byte[]  buffer = new byte[65536];
                    long    progressBytes = 0;
                    // The loop ends at end of stream, when read returns -1, or once a cancel is
                    // seen. isCancelled is re-read after each written chunk, so a cancel takes
                    // effect within one chunk.
                    for (int count; !cancelled && (count = input.read(buffer)) > 0; cancelled = isCancelled(request))
                    {
                        output.write(buffer, 0, count);
                        progressBytes += count;
                        // One PROGRESS broadcast per chunk. For a 150000-byte body read in full
                        // buffers, PROGRESS_BYTES goes 65536, 131072, 150000.
                        broadcast(new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.PROGRESS")
                                          .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PROGRESS_BYTES", progressBytes)
                                          .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.TOTAL_BYTES", totalBytes),
                                  request);
                    }
                }
            }
            // By this point try-with-resources has closed both streams, so the partial file can be
            // deleted.
            if (cancelled)
            {
                partialFile.delete();
                broadcast(new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.CANCELLED"),
                          request);
                return;
            }
            // Only a complete download gets the final name, so TO_PATH never holds a partial file;
            // a failed rename goes to ERROR, which deletes the partial file.
            if (!partialFile.renameTo(new File(toPath)))
                throw new IOException("Unable to write " + toPath);
            broadcast(new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.DOWNLOADED"),
                      request);
        }
        catch (IOException e)
        {
            // Reached on connection errors, a rejected status or type, write failures and rename
            // failures; each removes the partial file before ERROR is broadcast.
            partialFile.delete();
            broadcast(new Intent("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.FileDownloader.broadcast.ERROR")
                              .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.ERROR_MESSAGE", e.toString()),
                      request);
        }
        finally
        {
            // Runs on every path, including cancellation and errors.
            if (connection != null)
                connection.disconnect();
        }
    }
}
