/*
 * onCreate registers playlistReceiver for the manager's three broadcasts and asks the subclass's
 * PlaylistManager to load PLAYLIST_FILE. A LOADED or EXPANDED broadcast refills the adapter from
 * getCurrentPlaylist(). NOT_LOADED installs an empty playlist and asks the same manager to expand
 * the shipped arrays and save the result; its EXPANDED broadcast then fills the list. Subclasses
 * supply the load intent and hold the current playlist, and managerPrefix ties the action names to
 * their manager. Downloads go through TrackDownloader, and play hands the finished file to
 * AudioService.
 */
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * What both builds' player screens share: the list of the playlist's tracks, which the
 * screen's PlaylistManager loads or expands from the shipped arrays, downloading and playing
 * a track, and the track info dialogs (2: the info, 3: in progress).
 */
abstract class AudioplayerActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * The private file the manager loads from, and the file the expansion saves to once built.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * A track info lookup that runs longer than 10 seconds triggers the caller's timeout runnable.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    private final String managerPrefix;
    /**
     * Bound to the main looper, so the timeout and failure runnables always run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    ArrayAdapter<AudioItem> adapter;
    private TrackDownloader downloader;
    private String trackInfoText;
    private Runnable trackInfoTimeout;
    private AsyncTask<?, ?, ?> trackInfoLookup;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED returns before the adapter is touched; the list is filled later, when the
            // EXPAND request answers with EXPANDED.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
                // Taking the component from the load intent makes the EXPAND request reach the
                // same manager service, while the action name follows managerPrefix.
                startService(new Intent(managerPrefix + "action.EXPAND")
                        .setComponent(createLoadIntent().getComponent())
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                        .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
                return;
            }
            // The list is rebuilt from scratch, so a repeated broadcast does not add duplicate
            // rows; there is one item per track, in track order.
            adapter.clear();
            for (Track track : getCurrentPlaylist().tracks) {
                adapter.add(new AudioItem(track));
            }
        }
    };

    /**
     * managerPrefix begins each action name, as in managerPrefix + "broadcast.PLAYLIST_LOADED".
     */
    AudioplayerActivity(String managerPrefix) {
        this.managerPrefix = managerPrefix;
    }

    /** The screen's PlaylistManager: its intent to load PLAYLIST_FILE, and its current playlist */
    abstract Intent createLoadIntent();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(this);
        tracks.setOnItemLongClickListener(this);
        // Created for the screen's lifetime and closed in onDestroy.
        downloader = new TrackDownloader(this);

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is requested, so a quick reply cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Removing the timeout and cancelling the lookup first keeps either one from running
        // against a destroyed screen.
        stopTrackInfoTimeout();
        cancelTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    /** Downloads the playlist's track at that position for the listener */
    final void download(int position, TrackDownloader.DownloadListener listener) {
        // Adapter positions index the playlist's tracks directly; this holds because the receiver
        // adds items in track order.
        downloader.download(getCurrentPlaylist().tracks.get(position), listener);
    }

    /** A download finished: plays the local copy, or shows the message saying why there is none */
    final void play(AudioItem item, Track track, String message) {
        // A null track means the download failed; only then is the message shown.
        if (track == null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // The finished track's file is the local copy; storing it on the item and notifying the
        // adapter updates that row before playback starts.
        item.path = track.file;
        adapter.notifyDataSetChanged();
        startService(new Intent(this, AudioService.class)
                .putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.extra.PATH", item.path));
    }

    /** Shows dialog 3 while the item's tags are looked up; the timeout runs if the lookup outlasts it */
    final void lookUpTrackInfo(AudioItem item, TrackInfoCallback callback, Runnable timeout, final Runnable failure) {
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        // The failure wrapper removes the timeout and then posts failure to the main handler, so
        // failure runs on the UI thread and the timeout does not also fire.
        trackInfoLookup = TrackInfo.lookup(item, callback, new Runnable() {
            @Override
            public void run() {
                stopTrackInfoTimeout();
                handler.post(failure);
            }
        });
        // Kept in a field so stopTrackInfoTimeout and onDestroy can remove it; a later lookup
        // replaces it.
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    /** Builds the text of the track info dialog, which is made anew to show it */
    final void describeTrack(String... fields) {
        // removeDialog discards the cached dialog 2, so the next showDialog(2) rebuilds it with
        // the new text rather than reusing the old message.
        removeDialog(2);
        trackInfoText = TrackInfo.describe(fields);
    }

    final void stopTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /** The lookup's answer is dropped */
    final void cancelTrackInfoLookup() {
        if (trackInfoLookup != null) {
            // With cancel(true) the task's thread may be interrupted, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            trackInfoLookup.cancel(true);
            trackInfoLookup = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog, which is why describeTrack removes
        // dialog 2 before changing the text.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id goes to the superclass.
        return super.onCreateDialog(id);
    }
}
