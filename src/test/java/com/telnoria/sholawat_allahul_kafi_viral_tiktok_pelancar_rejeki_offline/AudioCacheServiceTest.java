/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server, and AudioCacheMap
 * directly. Each test gets its service through Host and sends it work, either by direct calls or
 * by start intents whose action and extra names are P plus a short name. It then calls Host.run
 * before asserting. listen records local broadcasts, and sentBroadcasts reads the app's ordinary
 * broadcasts, which is where the autoplay PendingIntent lands. Several tests call Host.start again
 * to get a fresh service and check what it reads back from the saved cache index files.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix ends with a dot, so full names look like P + "extra.FROM_URI", and actions()
     * strips it back off.
     */
    static final String P = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.";

    private LocalServer server;
    private AudioCacheService cache;
    private String url;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The download source in most tests. Its last path segment gives the cached file name
        // a.mp3.
        url = server.url("/audio/a.mp3");
        Host.start();
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Records the given broadcasts of the app; the listener, if any, hears each first. */
    static List<Intent> listen(List<Intent> into, Consumer<Intent> listener, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The listener runs before the intent is recorded, so it sees the app's state at
                // the moment of that broadcast, which the progress check needs.
                if (listener != null) {
                    listener.accept(intent);
                }
                into.add(intent);
            }
        }, filter);
        return into;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    /**
     * These are the app's global broadcasts kept by Robolectric, not the local ones that listen
     * records.
     */
    private static List<String> sentBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static PendingIntent autoplay() {
        // A broadcast with action "autoplay", which sentBroadcasts reports once the service has
        // sent it.
        return PendingIntent.getBroadcast(Host.app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsShowingProgressThenAnswersFromTheCache() {
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        List<Integer> progress = new ArrayList<>();
        // Reads the download notification's progress extra at each PROGRESS broadcast, so the list
        // holds one value for each broadcast.
        listen(new ArrayList<>(), intent -> progress.add(shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS)),
                "FileDownloader.broadcast.PROGRESS");
        listen(broadcasts, null, "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");

        // The test expects the autoplay intent passed here to be sent once the download completes.
        Host.app().startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay()));
        Host.run();

        File file = new File(cache.getFilePath(url));
        assertEquals(LocalServer.AUDIO_BYTES, file.length());
        assertTrue(cache.isCached(url));
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADED"), actions());
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
        // Progress rises in steps of 65536: 65536, 131072, 196608, then 200000 after the last 3392
        // bytes, since 200000 - 196608 = 3392.
        assertEquals(List.of(65536, 131072, 196608, 200000), progress);
        assertTrue(sentBroadcasts().contains("autoplay"));

        // A second request for a cached URI returns true and broadcasts ALREADY_IN_CACHE instead
        // of downloading again.
        assertTrue(cache.downloadFile(url));
        Host.run();
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", actions().get(1));
        assertTrue(shadowOf(cache).isForegroundStopped());  // nothing is left downloading
    }

    @Test
    public void refusesAnUnacceptableTypeAndKeepsNoFile() {
        // Same file name as the audio URL but under /page; the test expects this source to end in
        // ERROR with neither the file nor its .part file left behind.
        String page = server.url("/page/a.mp3");
        cache.downloadFile(page);
        Host.run();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getPartialPath(page)).exists());
    }

    @Test
    public void cancelsAQueuedDownload() {
        // The cancel comes before Host.run, while the download is still only queued.
        cache.downloadFile(url);
        cache.cancelDownload(url);
        Host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getPartialPath(url)).exists());
    }

    @Test
    public void deletesACachedFile() {
        listen(broadcasts, null, "AudioCache.broadcast.DELETED");
        cache.downloadFile(url);
        Host.run();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // DELETE by start intent removes both the file and the entry and broadcasts DELETED once.
        Host.app().startService(new Intent(P + "AudioCache.action.DELETE", null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        Host.run();
        assertFalse(file.exists());
        assertEquals(List.of("AudioCache.broadcast.DELETED"), actions());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savesTheIndexThatANewProcessLoads() {
        cache.setCurrentFile("first");
        // The download is recorded in the index named first.
        cache.downloadFile(url);
        Host.run();
        // switched is flagged while first is still current, so it ends up in first's saved index.
        cache.setItemFlag("switched", true);
        cache.setCurrentFile("second");  // saves "first"
        cache.setItemFlag("saved", true);
        // SAVE_CACHE writes the current index, second, which holds saved.
        Host.app().startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, Host.app(), AudioCacheService.class));
        Host.run();

        // Host.start again gives a fresh service, which must read the entries back from the index
        // files.
        Host.start();
        AudioCacheService next = Host.service(AudioCacheService.class);
        next.setCurrentFile("first");
        Host.run();
        assertTrue(next.isCached(url));
        assertTrue(next.isCached("switched"));
        // saved was recorded only in second, so first's index does not have it.
        assertFalse(next.isCached("saved"));
        // Loading second by intent and making it current brings saved back.
        Host.app().startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "second"));
        next.setCurrentFile("second");
        Host.run();
        assertTrue(next.isCached("saved"));
    }

    @Test
    public void mergesAnOldCacheFileOnce() {
        cache.setCurrentFile("old");
        cache.downloadFile(url);
        Host.run();

        Host.start();
        AudioCacheService next = Host.service(AudioCacheService.class);
        next.setCurrentFile("new");
        next.setItemFlag("current", true);
        // Merges old's entries into the current index, new, which keeps its own entry current;
        // afterwards old's file is expected to be gone.
        next.loadFileIfNeeded("old");
        Host.run();
        assertTrue(next.isCached(url));
        assertTrue(next.isCached("current"));
        assertFalse(Host.app().getFileStreamPath("old").exists());

        // With old already merged and its file deleted, the second call is expected to start no
        // service.
        next.loadFileIfNeeded("old");
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasAskedFor() {
        cache.setCurrentFile("asked");
        Host.run();
        // The current file changes before Host.run lets the download run. The autoplay intent
        // still fires, but the entry goes to asked, the index that was current when download was
        // called, and not to other.
        cache.download(url, false, true, autoplay());
        cache.setCurrentFile("other");
        Host.run();
        assertTrue(sentBroadcasts().contains("autoplay"));
        assertFalse(cache.isCached(url));

        Host.start();
        AudioCacheService next = Host.service(AudioCacheService.class);
        next.setCurrentFile("asked");
        Host.run();
        assertTrue(next.isCached(url));
    }

    @Test
    public void dropsTheLeastRecentlyUsedEntryPastItsSize() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each dropped key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            new FileOutputStream(files[i]).close();
        }
        map.setFilePath("one", files[0].getPath());
        map.setFilePath("two", files[1].getPath());
        // isCached calls get on the access-ordered map, which makes one more recent than two.
        map.isCached("one");
        // The third entry makes the size 3 > 2, so removeEldestEntry drops two, now the least
        // recently used, and deletes its file. The delete succeeds, so the listener is told true.
        map.setFilePath("three", files[2].getPath());

        assertEquals(List.of("two true"), deleted);
        assertFalse(files[1].exists());
        assertFalse(map.hasFile("two"));
        assertTrue(map.hasFile("one") && map.hasFile("three") && files[0].exists());
    }

    @Test
    public void answersBoundQueriesFromTheCache() {
        List<AudioCacheService> bound = new ArrayList<>();
        // Binds rather than starts, so the test gets the service object through the ServiceBinder.
        Host.app().bindService(new Intent(Host.app(), AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add((AudioCacheService) ((ServiceBinder<?>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        Host.run();
        AudioCacheService service = bound.get(0);
        service.downloadFile(url);
        Host.run();

        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
        assertEquals(music, service.getCacheDirectory());
        assertTrue(service.hasFile(url) && service.isCached(url));
        // The file name is the URL's last segment, a.mp3, placed in the public Music directory,
        // and the partial path adds .part to it.
        assertEquals(music + "/a.mp3", service.getFilePath(url));
        assertEquals(music + "/a.mp3.part", service.getPartialPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // An unknown URI has no entry, so queries answer from an empty item: path "" and status
        // READY.
        assertFalse(service.hasFile("unknown") || service.isCached("unknown"));
        assertEquals("", service.getFilePath("unknown"));
        assertEquals(CacheItem.Status.READY, service.getItem("unknown").status);
    }
}
