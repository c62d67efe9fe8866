/*
 * A player screen that ties the shared AudioplayerActivity to one PlaylistManager and answers taps
 * on its track list. A tap starts a download whose listener keeps the last message with code -3 or
 * -1 in errorMessage and, once the track arrives, plays it with that message. A long press starts
 * a tag lookup with three handlers. The listener fills the track fields from the tags and the
 * timeout fills them with blanks, and each of these two then builds the text with
 * describeTrackInfo and shows dialog 2. The failure handler only shows a toast. The track fields
 * are the state those handlers share with describeTrackInfo.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * The player screen of build 1600417345, on its PlaylistManager: lists the playlist's
 * tracks.  Tap a track to download and play it; long-press it for its info.
 */
public class Audioplayer_1600417345_57313f8db6 extends AudioplayerActivity {
    /**
     * Written only by TrackDownloadListener.onMessage and passed to play when a download finishes;
     * it holds the last such message this screen received, across downloads.
     */
    String errorMessage;
    /**
     * The track fields are written by TrackInfoListener or TrackInfoTimeout, and describeTrackInfo
     * reads the title, artist, album and year from them.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Set to true by the tag listener and by the timeout, each time after the info text has been
     * built.
     */
    boolean infoRequested;

    public Audioplayer_1600417345_57313f8db6() {
        // The superclass gets this manager's prefix, and the three overrides below go to the same
        // manager class, so change all four together.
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
        // The listener holds the item taken from this position now, so the finished download plays
        // the row that was tapped.
        download(position, new TrackDownloadListener(this, adapter.getItem(position)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        // The listener and the timeout get the item because their answer comes later and must name
        // the row; the failure handler needs only the activity.
        lookUpTrackInfo(item, new TrackInfoListener(this, item),
                new TrackInfoTimeout(this, item), new TrackInfoFailure(this));
        // Returning true consumes the long press.
        return true;
    }

    /* A download finished */
    void onTrackDownloaded(AudioItem item, Track track) {
        play(item, track, errorMessage);
    }

    /* Builds the text of the track info dialog */
    void describeTrackInfo() {
        // It builds the text from the fields as they stand, so it must run after a handler has
        // written them.
        describeTrack(trackTitle, trackArtist, trackAlbum, trackYear);
    }

    static final class TrackDownloadListener
            implements TrackDownloader.DownloadListener {
        final AudioItem item;
        final Audioplayer_1600417345_57313f8db6 activity;

        TrackDownloadListener(final Audioplayer_1600417345_57313f8db6 activity,final AudioItem item) {
            super();
            this.activity=activity;
            this.item=item;
        }

        @Override
        public final void onDownloaded(Track track) {
            this.activity.onTrackDownloaded(item,track);
        }

        @Override
        public final void onMessage(String message,int code) {
            // Messages with any other code are ignored, and errorMessage keeps its value.
            if(code==-3||code==-1){
                this.activity.errorMessage=message;
            }
        }
    }

    static final class TrackInfoListener
            implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1600417345_57313f8db6 activity;

        TrackInfoListener(final Audioplayer_1600417345_57313f8db6 activity,final AudioItem item) {
            super();
            this.activity=activity;
            this.item=item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.activity.removeDialog(3);
            this.activity.stopTrackInfoTimeout();
            this.activity.trackTitle=item.title;
            // A null info means the source had none of the four tags, so all three fields are
            // blanked. A non-null info can still hold null tags: a file tagged with only a genre
            // gives null artist, album and year.
            if(info!=null){
                this.activity.trackArtist=info.artist;
                this.activity.trackAlbum=info.album;
                this.activity.trackYear=info.year;
            }else{
                this.activity.trackArtist="";
                this.activity.trackAlbum="";
                this.activity.trackYear="";
            }
            this.activity.trackComment="";
            this.activity.trackUrl=item.url;
            // Must come after the field writes above, since the text is built from them.
            this.activity.describeTrackInfo();
            this.activity.infoRequested=true;
            this.activity.cancelTrackInfoLookup();
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout
            implements Runnable {
        final AudioItem item;
        final Audioplayer_1600417345_57313f8db6 activity;

        TrackInfoTimeout(final Audioplayer_1600417345_57313f8db6 activity,final AudioItem item) {
            super();
            this.activity=activity;
            this.item=item;
        }

        @Override
        public final void run() {
            // Unlike the listener, the timeout cancels the lookup before writing any field.
            this.activity.removeDialog(3);
            this.activity.stopTrackInfoTimeout();
            this.activity.cancelTrackInfoLookup();
            this.activity.trackTitle=item.title;
            // No tags are known on this path, so the built text holds only the title.
            this.activity.trackArtist="";
            this.activity.trackAlbum="";
            this.activity.trackYear="";
            this.activity.trackComment="";
            this.activity.trackUrl=item.url;
            this.activity.describeTrackInfo();
            this.activity.infoRequested=true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure
            implements Runnable {
        final Audioplayer_1600417345_57313f8db6 activity;

        TrackInfoFailure(final Audioplayer_1600417345_57313f8db6 activity) {
            super();
            this.activity=activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // This handler neither stops the timeout nor touches the track fields or
            // infoRequested.
            Toast.makeText(this.activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
        }
    }
}
