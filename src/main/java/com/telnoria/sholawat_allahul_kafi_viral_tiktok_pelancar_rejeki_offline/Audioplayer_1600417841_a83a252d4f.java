package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The player screen of build 1600417841, on the PlaylistManager of build 1600416677: lists
 * the playlist's tracks.  Tap a track to download and play it; long-press it for its info.
 */
public class Audioplayer_1600417841_a83a252d4f extends AudioplayerActivity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoAvailable;

    public Audioplayer_1600417841_a83a252d4f() {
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
        download(position, new Audioplayer1600417841A83a252d4fClosure16(this, adapter.getItem(position)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        lookUpTrackInfo(item, new Audioplayer1600417841A83a252d4fClosure17(this, item),
                new Audioplayer1600417841A83a252d4fClosure18(this, item), new Audioplayer1600417841A83a252d4fClosure19(this));
        return true;
    }

    /* A download finished */
    static void access$3300(Audioplayer_1600417841_a83a252d4f activity, AudioItem item, Track track) {
        activity.play(item, track, activity.statusMessage);
    }

    /* Builds the text of the track info dialog */
    static void access$5100(Audioplayer_1600417841_a83a252d4f activity) {
        activity.describeTrack(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre);
    }

    /* Stops the track info timeout */
    static void access$5300(Audioplayer_1600417841_a83a252d4f activity) {
        activity.stopTrackInfoTimeout();
    }

    /* Cancels the track info lookup */
    static void access$5500(Audioplayer_1600417841_a83a252d4f activity) {
        activity.cancelTrackInfoLookup();
    }
}
