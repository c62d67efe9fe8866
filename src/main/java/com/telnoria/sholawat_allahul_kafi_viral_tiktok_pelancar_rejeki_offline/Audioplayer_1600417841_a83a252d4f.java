/*
 * A player screen that uses another build's PlaylistManager for its prefix, its loading and its
 * current playlist, and answers taps on its track list. A tap downloads the track, keeping the
 * last message with code -3 or -1 in statusMessage, and plays the track with that message once it
 * arrives. A long press looks up the track's tags with three handlers. The listener and the
 * timeout both fill the info fields, build the text with describeTrackInfo and show dialog 2,
 * while the failure handler only takes down dialog 3 and shows a toast. The info fields are the
 * state those handlers share with describeTrackInfo.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * The player screen of build 1600417841, on the PlaylistManager of build 1600416677: lists
 * the playlist's tracks.  Tap a track to download and play it; long-press it for its info.
 */
public class Audioplayer_1600417841_a83a252d4f extends AudioplayerActivity {
    /**
     * Written only by TrackDownloadListener.onMessage for codes -3 and -1; other codes leave it
     * unchanged, and play receives whatever it last held.
     */
    String statusMessage;
    /**
     * Written by TrackInfoListener or TrackInfoTimeout; describeTrackInfo reads the title, artist,
     * album and genre.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Becomes true once the listener or the timeout has built the info text.
     */
    boolean infoAvailable;

    public Audioplayer_1600417841_a83a252d4f() {
        // The prefix here and the three overrides below all go to the same manager class, so
        // change them together.
        super(Audioplayer_1600416677_709fd0ed23_PlaylistManager.getPackagePrefix());
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1600416677_709fd0ed23_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600416677_709fd0ed23_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600416677_709fd0ed23_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is fixed when the listener is built, so onTrackDownloaded plays the row that
        // was tapped.
        download(position, new TrackDownloadListener(this, adapter.getItem(position)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        // The failure handler gets no item because it writes no info field.
        lookUpTrackInfo(item, new TrackInfoListener(this, item),
                new TrackInfoTimeout(this, item), new TrackInfoFailure(this));
        // true consumes the long press.
        return true;
    }

    /* A download finished */
    void onTrackDownloaded(AudioItem item, Track track) {
        play(item, track, statusMessage);
    }

    /* Builds the text of the track info dialog */
    void describeTrackInfo() {
        // Genre, not year, is the fourth field. The text comes from whatever the handlers last
        // wrote, so it must run after they fill the fields.
        describeTrack(infoTitle, infoArtist, infoAlbum, infoGenre);
    }

    static final class TrackDownloadListener implements TrackDownloader.DownloadListener {
        final Audioplayer_1600417841_a83a252d4f activity;
        final AudioItem audioItem;

        TrackDownloadListener(Audioplayer_1600417841_a83a252d4f activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onDownloaded(Track track) {
            this.activity.onTrackDownloaded(this.audioItem, track);
        }

        @Override
        public final void onMessage(String message, int code) {
            // only the messages for these two codes are kept
            if (code == -3 || code == -1) {
                this.activity.statusMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1600417841_a83a252d4f activity;
        final AudioItem audioItem;

        TrackInfoListener(Audioplayer_1600417841_a83a252d4f activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            this.activity.stopTrackInfoTimeout();
            this.activity.infoTitle = this.audioItem.title;
            // The lookup returns null only when all four tags are missing, so any single tag may
            // still be null here. For example, a file tagged with just an artist gives null album
            // and genre.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                // Blanked so that a tagless source does not show the fields left by an earlier
                // lookup.
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            // The item's local path, which stays null for an item whose path was never set.
            this.activity.infoPath = this.audioItem.path;
            // Runs only after every field above has been written, since the text is built from
            // them.
            this.activity.describeTrackInfo();
            this.activity.infoAvailable = true;
            this.activity.cancelTrackInfoLookup();
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1600417841_a83a252d4f activity;
        final AudioItem audioItem;

        TrackInfoTimeout(Audioplayer_1600417841_a83a252d4f activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Unlike the listener, this handler calls stopTrackInfoTimeout and
            // cancelTrackInfoLookup before writing any field.
            this.activity.removeDialog(3);
            this.activity.stopTrackInfoTimeout();
            this.activity.cancelTrackInfoLookup();
            this.activity.infoTitle = this.audioItem.title;
            // No tags are known on this path, so all three are blanked and the text holds only the
            // title.
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.audioItem.path;
            this.activity.describeTrackInfo();
            this.activity.infoAvailable = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1600417841_a83a252d4f activity;

        TrackInfoFailure(Audioplayer_1600417841_a83a252d4f activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and infoAvailable keep their values.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
