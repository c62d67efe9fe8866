package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** A track's tags */
final class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;

    /**
     * Reads the item's tags off the main thread, from its local copy when it has one, else
     * from its URL.  Then, on the main thread, the callback hears them, or onFailure runs
     * when the source can't be read.  Cancelling the returned task drops the answer.
     */
    static AsyncTask<?, ?, ?> lookup(final AudioItem item, final TrackInfoCallback callback,
                                     final Runnable onFailure) {
        return new AsyncTask<Void, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... none) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (item.path != null) {
                        retriever.setDataSource(item.path);
                    } else {
                        retriever.setDataSource(item.url, new HashMap<String, String>());
                    }
                    TrackInfo info = new TrackInfo();
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
                        return null;
                    }
                    return info;
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // nothing is left to free
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (failed) {
                    onFailure.run();
                } else {
                    callback.onTrackInfo(info);
                }
            }
        }.execute();
    }

    /** The text of a track's info dialog: one line for each field that has a value */
    static String describe(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }
}
