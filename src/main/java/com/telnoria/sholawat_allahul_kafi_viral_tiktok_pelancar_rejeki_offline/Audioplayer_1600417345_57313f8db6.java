package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The player screen of build 1600417345, on its PlaylistManager: lists the playlist's
 * tracks.  Tap a track to download and play it; long-press it for its info.
 */
public class Audioplayer_1600417345_57313f8db6 extends AudioplayerActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean infoRequested;

    public Audioplayer_1600417345_57313f8db6() {
        super(Audioplayer_1600417345_57313f8db6_PlaylistManager.getPrefix());
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1600417345_57313f8db6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600417345_57313f8db6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600417345_57313f8db6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        download(position, new Audioplayer160041734557313f8db6Closure16(this, adapter.getItem(position)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        lookUpTrackInfo(item, new Audioplayer160041734557313f8db6Closure17(this, item),
                new Audioplayer160041734557313f8db6Closure18(this, item), new Audioplayer160041734557313f8db6Closure19(this));
        return true;
    }

    /* A download finished */
    static void access$3300(Audioplayer_1600417345_57313f8db6 activity, AudioItem item, Track track) {
        activity.play(item, track, activity.errorMessage);
    }

    /* Builds the text of the track info dialog */
    static void access$5100(Audioplayer_1600417345_57313f8db6 activity) {
        activity.describeTrack(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear);
    }

    /* Stops the track info timeout */
    static void access$5300(Audioplayer_1600417345_57313f8db6 activity) {
        activity.stopTrackInfoTimeout();
    }

    /* Cancels the track info lookup */
    static void access$5500(Audioplayer_1600417345_57313f8db6 activity) {
        activity.cancelTrackInfoLookup();
    }
}
