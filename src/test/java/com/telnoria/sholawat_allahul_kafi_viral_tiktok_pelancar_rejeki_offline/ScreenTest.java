/*
 * Launches each of two player screens as Android would and checks three user-facing jobs. On first
 * launch the shipped playlist is expanded and saved. A tap downloads a track from LocalServer and
 * plays it. A long press looks up the track's metadata and shows it in a dialog. Robolectric
 * shadows supply media info, metadata and failures per URL. Host.run delivers the started services
 * and background work after each action.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of both builds' player screens, launched as Android launches them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> builds() {
        return List.of(new Object[] {"1600417345"}, new Object[] {"1600417841"});
    }

    private final boolean build1600417841;
    private ListView list;
    private Activity activity;

    public ScreenTest(String build) {
        // Any value other than "1600417841" selects the 1600417345 screen.
        build1600417841 = build.equals("1600417841");
    }

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Builds the screen through setup() and lets Host finish the started work. It then keeps the
     * tracks list view for titles() and the click tests.
     */
    private Activity launch() {
        Class<? extends Activity> screen = build1600417841 ? Audioplayer_1600417841_a83a252d4f.class
                : Audioplayer_1600417345_57313f8db6.class;
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.run();
        list = activity.findViewById(R.id.tracks);
        return activity;
    }

    private String[] titles() {
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((AudioItem) list.getAdapter().getItem(i)).title;
        }
        return titles;
    }

    /**
     * Screen 1600417841 is read through the 1600416677 manager's status. The other screen uses the
     * 1600417345 manager.
     */
    private PlaylistStatus status() {
        return build1600417841 ? Audioplayer_1600416677_709fd0ed23_PlaylistManager.readStatus(Host.app())
                : Audioplayer_1600417345_57313f8db6_PlaylistManager.getStatus(Host.app());
    }

    /**
     * Arguments alternate a file URL and a title and must come in pairs: ("u1", "T1", "u2", "T2")
     * gives two tracks.
     */
    private static void savePlaylist(String... filesAndTitles) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        for (int i = 0; i < filesAndTitles.length; i += 2) {
            playlist.tracks.add(new Track(filesAndTitles[i], filesAndTitles[i + 1], null, "audio/mpeg"));
        }
        new Playlist.PlaylistLoader(playlist).save(Host.app(), "playlist");
    }

    private String infoShown() {
        // Reads the message of the AlertDialog the activity registered under id 2.
        return shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString();
    }

    @Test
    public void launchExpandsTheShippedPlaylistThenListsTheSavedOne() {
        launch();
        String[] shipped = Host.app().getResources().getStringArray(R.array.track_titles);
        assertArrayEquals(shipped, titles());
        assertEquals(PlaylistStatus.SAVED, status());

        // Host.start acts as a new process while files stay. The second launch therefore lists the
        // saved playlist, and the stored status becomes FRESH.
        Host.start();
        launch();
        assertArrayEquals(shipped, titles());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void tapDownloadsAndPlaysTheTrackOrShowsWhyNot() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The first URL serves 200,000 bytes. The second path is outside /audio/ and /page/,
            // so LocalServer answers it with a 404.
            savePlaylist(server.url("/audio/track.mp3"), "Served", server.url("/missing.mp3"), "Missing");
            // The download lands as track.mp3 in the public Music directory. The media info
            // registered below lets the shadow player prepare that path.
            String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    "track.mp3").getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            Activity activity = launch();

            list.performItemClick(null, 0, 0);
            Host.run();
            assertEquals(path, ((AudioItem) list.getAdapter().getItem(0)).path);
            // A file length equal to AUDIO_BYTES shows the whole body was written.
            assertEquals(LocalServer.AUDIO_BYTES, new File(path).length());
            assertTrue(Host.service(AudioService.class).player.isPlaying());

            list.performItemClick(null, 1, 1);
            Host.run();
            // The two screens keep their last message in differently named fields. Either way it
            // must match the latest toast.
            String message = ReflectionHelpers.getField(activity, build1600417841 ? "statusMessage" : "errorMessage");
            assertEquals("Unable to download Missing", message);
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void longPressShowsTheTrackInfoOrWhyNot() throws Exception {
        savePlaylist("https://example.com/tagged.mp3", "Tagged", "https://example.com/plain.mp3", "Plain",
                "https://example.com/broken.mp3", "Broken");
        ShadowMediaMetadataRetriever.addMetadata("https://example.com/tagged.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("https://example.com/tagged.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("https://example.com/tagged.mp3",
                build1600417841 ? MediaMetadataRetriever.METADATA_KEY_GENRE : MediaMetadataRetriever.METADATA_KEY_YEAR,
                build1600417841 ? "Genre" : "Year");
        // tagged.mp3 gets three tags, plain.mp3 gets none, and broken.mp3 throws, so its lookup
        // fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://example.com/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        activity = launch();

        for (int i = 0; i < 3; i++) {
            // Each long press shows progress dialog 3 before Host.run lets the lookup finish.
            list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
            Host.run();
        }
        // the third lookup failed: the progress dialog is removed and a toast says so
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Host.run();
        // A track with no tags shows its title alone.
        assertEquals("Plain", infoShown());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.run();
        // The lines are title, artist and album, then genre or year depending on the build.
        assertEquals("Tagged\nArtist\nAlbum\n" + (build1600417841 ? "Genre" : "Year"), infoShown());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Only the main looper advances, by exactly the timeout. The background lookup stays
        // queued, so the screen gives up and shows the title alone.
        ShadowLooper.idleMainLooper(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Tagged", infoShown());
        Host.run();  // the late answer is dropped
        assertEquals("Tagged", infoShown());
    }
}
