/*
 * Checks that AudioService, started with a file path in an intent extra, plays that very file. The
 * test registers media info for a temporary file so Robolectric's MediaPlayer shadow can prepare
 * it. It then starts the service and lets Host deliver the intent, and finally checks the
 * service's player state and data source.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import static com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.AudioCacheServiceTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheFileItIsStartedWith() throws Exception {
        Host.start();
        String path = File.createTempFile("track", ".mp3").getPath();
        // 60000 is the duration in milliseconds that the shadow reports for this source, and 0 is
        // its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host.app().startService(new Intent(Host.app(), AudioService.class).putExtra(P + "extra.PATH", path));
        // Under Robolectric, startService only records the intent. Host.run hands the intent to
        // the service and drains the loopers, so playback has begun before the assertions.
        Host.run();
        MediaPlayer player = Host.service(AudioService.class).player;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
    }
}
