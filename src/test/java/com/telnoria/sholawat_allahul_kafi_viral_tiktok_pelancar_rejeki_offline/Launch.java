/*
 * Launches the two player screens through Robolectric's full activity lifecycle and lets Host run
 * the work those launches start. It then prints each screen's track list, with titles and URLs, to
 * standard output. Nothing is asserted.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.Activity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches each launcher screen as Android would, and prints the tracks it lists. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Host.start();
        for (Class<? extends Activity> screen : new Class[] {
                Audioplayer_1600417345_57313f8db6.class, Audioplayer_1600417841_a83a252d4f.class}) {
            // setup() drives create, start, resume and visible, as a real launch would.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The list is read only after the work started by the launch has run to completion.
            Host.run();
            ListView tracks = activity.findViewById(R.id.tracks);
            System.out.println(screen.getSimpleName() + " lists " + tracks.getAdapter().getCount() + " tracks:");
            for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
                AudioItem item = (AudioItem) tracks.getAdapter().getItem(i);
                // The printed numbering starts at 1, hence i + 1.
                System.out.println("  " + (i + 1) + ". " + item.title + "  <" + item.url + ">");
            }
        }
    }
}
