package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The player screen of build 1600417345: lists the playlist's tracks.  Tap a track to
 * download and play it; long-press it for its info.
 */
public class Audioplayer_1600417345_57313f8db6 extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    static final String PLAYLIST_FILE = "playlist";
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean infoRequested;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<AudioItem> adapter;
    private TrackDownloader downloader;
    private String trackInfoText;
    private Runnable trackInfoTimeout;
    private AsyncTask<?, ?, ?> trackInfoLookup;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1600417345_57313f8db6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1600417345_57313f8db6_PlaylistManager.setCurrentPlaylist(
                        new Playlist(getPackageName(), getString(R.string.app_name)));
                startService(new Intent(Audioplayer_1600417345_57313f8db6_PlaylistManager.getPrefix() + "action.EXPAND", null,
                        context, Audioplayer_1600417345_57313f8db6_PlaylistManager.class)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
                return;
            }
            adapter.clear();
            for (Track track : Audioplayer_1600417345_57313f8db6_PlaylistManager.getCurrentPlaylist().tracks) {
                adapter.add(new AudioItem(track));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(this);
        tracks.setOnItemLongClickListener(this);
        downloader = new TrackDownloader(this);

        IntentFilter filter = new IntentFilter(Audioplayer_1600417345_57313f8db6_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1600417345_57313f8db6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1600417345_57313f8db6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1600417345_57313f8db6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        access$5300(this);
        access$5500(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        downloader.download(Audioplayer_1600417345_57313f8db6_PlaylistManager.getCurrentPlaylist().tracks.get(position),
                new Audioplayer160041734557313f8db6Closure16(this, adapter.getItem(position)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioItem item = adapter.getItem(position);
        showDialog(3);
        trackInfoLookup = TrackInfo.lookup(item, new Audioplayer160041734557313f8db6Closure17(this, item),
                new Runnable() {
                    @Override
                    public void run() {
                        access$5300(Audioplayer_1600417345_57313f8db6.this);
                        handler.post(new Audioplayer160041734557313f8db6Closure19(Audioplayer_1600417345_57313f8db6.this));
                    }
                });
        trackInfoTimeout = new Audioplayer160041734557313f8db6Closure18(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        return true;
    }

    /* A download finished: play the local copy, or show why there is none */
    static void access$3300(Audioplayer_1600417345_57313f8db6 activity, AudioItem item, Track track) {
        if (track == null) {
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        item.path = track.file;
        activity.adapter.notifyDataSetChanged();
        activity.startService(new Intent(activity, AudioService.class)
                .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PATH", item.path));
    }

    /* Builds the text of the track info dialog */
    static void access$5100(Audioplayer_1600417345_57313f8db6 activity) {
        activity.trackInfoText = TrackInfo.describe(activity.trackTitle, activity.trackArtist,
                activity.trackAlbum, activity.trackYear);
    }

    /* Stops the track info timeout */
    static void access$5300(Audioplayer_1600417345_57313f8db6 activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /* Cancels the track info lookup: its answer is dropped */
    static void access$5500(Audioplayer_1600417345_57313f8db6 activity) {
        if (activity.trackInfoLookup != null) {
            activity.trackInfoLookup.cancel(true);
            activity.trackInfoLookup = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
        super.onPrepareDialog(id, dialog);
    }
}
