/*
 * Runs the same playlist jobs against each of two PlaylistManager service classes: load, expand,
 * save, cancel and status queries. The build parameter picks the class and its static helpers.
 * Each job is requested with startService, and Host.run then delivers the queued intents and
 * drains the workers. The test checks the broadcasts caught by the receiver registered in setUp,
 * the static current playlist and the stored status. Host.start clears both managers' current
 * playlist and the running services before each test.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import static com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheServiceTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of both builds' PlaylistManagers, started by intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every manager extra key, such as FILENAME, STATUS, PLAYLIST_ID and
     * MAX_AGE_MILLISECS.
     */
    private static final String E = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> builds() {
        // Each array is one run. Its string names the run in the report and is mapped to a flag by
        // the constructor.
        return List.of(new Object[] {"1600417345"}, new Object[] {"1600416677"});
    }

    private final boolean build1600416677;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String build) {
        // Any value other than "1600416677" selects the 1600417345 manager.
        build1600416677 = build.equals("1600416677");
    }

    @Before
    public void setUp() {
        Host.start();
        app = Host.app();
        // The names given to listen drop the leading P from the build's prefix. received() later
        // strips the full prefix from each caught action, which leaves names such as
        // broadcast.PLAYLIST_LOADED.
        String broadcast = prefix().substring(P.length()) + "broadcast.";
        AudioCacheServiceTest.listen(broadcasts, null, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "ERROR");
    }

    /**
     * The two managers expose their prefix under different method names. The test drops the
     * prefix's last character to name the preferences file that holds the status.
     */
    private String prefix() {
        return build1600416677 ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.getPackagePrefix()
                : Audioplayer_1600417345_57313f8db6_PlaylistManager.getPrefix();
    }

    private Class<? extends Service> manager() {
        return build1600416677 ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.class
                : Audioplayer_1600417345_57313f8db6_PlaylistManager.class;
    }

    private Playlist current() {
        return build1600416677 ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1600417345_57313f8db6_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Sets the static current playlist on both managers, so whichever build runs sees it.
     */
    private void setCurrent(Playlist playlist) {
        Audioplayer_1600416677_709fd0ed23_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1600417345_57313f8db6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private PlaylistStatus status() {
        return build1600416677 ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.readStatus(app)
                : Audioplayer_1600417345_57313f8db6_PlaylistManager.getStatus(app);
    }

    private Intent intent(String action, String filename) {
        // The explicit component routes the intent to this build's manager. The action is the
        // prefix plus "action." plus the job name, for example …action.LOAD. A null filename
        // simply stores a null extra.
        return new Intent(prefix() + "action." + action, null, app, manager()).putExtra(E + "FILENAME", filename);
    }

    private void start(Intent intent) {
        app.startService(intent);
    }

    /** Each broadcast's name and its STATUS extra */
    private List<String> received() {
        List<String> received = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each entry is the action after the prefix, a space, then the STATUS extra. A missing
            // extra prints as "null", e.g. "broadcast.PLAYLIST_LOADED null".
            received.add(intent.getAction().substring(prefix().length()) + " " + intent.getStringExtra(E + "STATUS"));
        }
        return received;
    }

    /**
     * A one-track playlist with every metadata field set, so tests can check which fields survive
     * expanding and saving.
     */
    static Playlist sample() {
        Playlist playlist = new Playlist("sample", "Sample");
        playlist.description = "Sholawat";
        playlist.author = "Telnoria";
        playlist.artwork = "cover.png";
        playlist.tracks.add(new Track("https://example.com/one.mp3", "One", "First", "audio/mpeg"));
        return playlist;
    }

    private static String[] files(Playlist playlist) {
        String[] files = new String[playlist.tracks.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = playlist.tracks.get(i).file;
        }
        return files;
    }

    /**
     * Reads a saved file back with PlaylistLoader directly, without the manager, to check what was
     * written.
     */
    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        return loader.getPlaylist(app);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        // The file is written before any intent, so the first LOAD finds it.
        new Playlist.PlaylistLoader(sample()).save(app, "saved");
        start(manager() == Audioplayer_1600416677_709fd0ed23_PlaylistManager.class
                ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.createLoadIntent(app, "saved")
                : Audioplayer_1600417345_57313f8db6_PlaylistManager.createLoadIntent(app, "saved"));
        // Three loads in one batch: an existing name, a missing name and an empty name. They are
        // expected to answer in that order with LOADED, NOT_FOUND and ERROR_LOADING.
        start(intent("LOAD", "missing"));
        start(intent("LOAD", ""));
        Host.run();
        assertEquals(List.of("broadcast.PLAYLIST_LOADED null", "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND",
                "broadcast.ERROR ERROR_LOADING"), received());
        assertEquals("sample", broadcasts.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertArrayEquals(files(sample()), files(current()));

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed below, so that
        // load reports STALE.
        Thread.sleep(5);
        start(intent("LOAD", "saved").putExtra(E + "MAX_AGE_MILLISECS", 1L));
        Host.run();
        // The index is 3 because the three earlier broadcasts stay in the list.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", received().get(3));
    }

    @Test
    public void expandsTheCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        Intent expand = intent("EXPAND", "expanded").putExtra(E + "FILES_RES_ID", R.array.track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
        start(expand);
        Host.run();
        // Host.start left no current playlist, so this first expand fails with ERROR_EXPANDING.
        assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING"), received());

        setCurrent(sample());
        start(expand);
        Host.run();
        // subList(1, 3) skips the earlier error. An expand with SAVE_AFTER_EXPANDING sends
        // EXPANDED and then SAVED.
        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"),
                received().subList(1, 3));
        Playlist expanded = current();
        // The id, name, description, author and artwork carry over from the current playlist. The
        // track files must equal the track_files array exactly.
        assertEquals("sample Sample Sholawat Telnoria cover.png", expanded.id + " " + expanded.name + " "
                + expanded.description + " " + expanded.author + " " + expanded.artwork);
        assertArrayEquals(app.getResources().getStringArray(R.array.track_files), files(expanded));
        assertEquals("Allahul Kafi (Viral TikTok)", expanded.tracks.get(1).title);
        // The file saved under "expanded" holds the same track files as the in-memory result.
        assertArrayEquals(files(expanded), files(load("expanded")));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        setCurrent(sample());
        start(intent("SAVE", "saved"));
        Host.run();
        assertEquals(List.of("broadcast.PLAYLIST_SAVED null"), received());
        // After a save, the stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = load("saved");
        assertEquals("sample Sholawat", saved.id + " " + saved.description);
        assertArrayEquals(files(sample()), files(saved));
    }

    @Test
    public void cancelStopsTheManagerAndFailsWhatItHandlesAfter() throws Exception {
        Playlist playlist = sample();
        setCurrent(playlist);
        new Playlist.PlaylistLoader(playlist).save(app, "saved");
        // CANCEL is queued ahead of LOAD and EXPAND. The manager stops itself, and the jobs queued
        // after it fail with CANCELLED_ statuses instead of running.
        start(intent("CANCEL", null));
        start(intent("LOAD", "saved"));
        start(intent("EXPAND", "expanded").putExtra(E + "FILES_RES_ID", R.array.track_files));
        Host.run();
        assertTrue(shadowOf(Host.service(manager())).isStoppedBySelf());
        assertEquals(List.of("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"),
                received().subList(0, 2));
        assertFalse(received().toString().contains("EXPANDED"));
        // The very same object is still current, because the cancelled jobs never replaced it.
        assertSame(playlist, current());
    }

    @Test
    public void statusQueriesReportTheStoredStatus() {
        // With nothing stored yet, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Each line holds a stored status and the expected results of status(),
        // isLoadingOrExpanding, isSavingOrExpanding and isExpanding. For example, EXPANDING counts
        // as both loading and saving.
        String[] expected = {"LOADING true false false", "EXPANDING true true true", "SAVING false true false",
            "FRESH false false false"};
        for (String line : expected) {
            String stored = line.split(" ")[0];
            // Writes the STATUS key straight into the preferences file named by the prefix minus
            // its last character. commit() writes synchronously, so the queries read the value
            // just stored.
            app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored).commit();
            assertEquals(line, status() + " " + (build1600416677
                    ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.isLoadingOrExpanding(app) + " "
                            + Audioplayer_1600416677_709fd0ed23_PlaylistManager.isSavingOrExpanding(app) + " "
                            + Audioplayer_1600416677_709fd0ed23_PlaylistManager.isExpanding(app)
                    : Audioplayer_1600417345_57313f8db6_PlaylistManager.isLoadingOrExpanding(app) + " "
                            + Audioplayer_1600417345_57313f8db6_PlaylistManager.isSavingOrExpanding(app) + " "
                            + Audioplayer_1600417345_57313f8db6_PlaylistManager.isExpanding(app)));
        }
    }
}
