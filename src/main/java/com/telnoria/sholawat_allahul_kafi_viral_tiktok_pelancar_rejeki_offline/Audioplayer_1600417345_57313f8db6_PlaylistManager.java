/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome twice: as a local broadcast and as a status name stored in
 * shared preferences. Loading reads a file through Playlist.PlaylistLoader and rejects it when its
 * timestamp is older than a maximum age. Expanding builds a fuller playlist from four string-array
 * resources, taking the name and other details from the static current playlist. Cancel requests
 * arrive in onStartCommand on the main thread and mark the running loader or expander, which the
 * worker checks after each step.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600417345_57313f8db6_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600417345_57313f8db6.PlaylistManager.";
	private static final String PREFS_NAME = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600417345_57313f8db6.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * The extra keys use their own fixed prefix rather than PREFIX, so they must be matched
	 * exactly by callers.
	 */
	private static final String EXTRA_FILENAME = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Key within the PREFS_NAME preferences that holds the name of the last PlaylistStatus set.
	 */
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance and by the static getters; it changes only through
	 * setCurrentPlaylist, which both success broadcasts call.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by a cancel request and read on the worker thread, hence
	 * volatile; once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, and held here so that a cancel or onDestroy can reach the
	 * running one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1600417345_57313f8db6_PlaylistManager() {
		super("Audioplayer_1600417345_57313f8db6_PlaylistManager");
	}

	/**
	 * A max age of 0 skips the age check in loadPlaylist; an intent lacking this extra would
	 * instead get the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// create the load intent:
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1600417345_57313f8db6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it loads and passes the age check, and null in every other
	 * case. A cancelled or failed loader sets no status, so the status stays as the caller left
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// playlist is loaded, now check age:
					long playlistAge = now - loader.timestamp;
					// For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the result is STALE. A negative
					// age, meaning a timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0 //
							&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to 24 hours
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel that arrives during loading discards even a loaded playlist. An
				// expander left over from an earlier expand in this instance also counts here.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers stale, not found and read errors; the not-loaded broadcast
				// carries the status that tells them apart.
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currPlaylist = getCurrentPlaylist();
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currPlaylistId = currPlaylist.id;

				// Each id falls back to 0 when the extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than the empty string. A null
				// filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expandedPlaylist = null;
				Resources resources;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylistId);
				}
				else if (currPlaylist != null
						&& (resources = getResources()) != null
						&& (expander = new Playlist.PlaylistExpander(
								currPlaylist.id, currPlaylist.name)) != null) {
					String[] files = resources
							.getStringArray(filesResId);
					String[] titles = resources
							.getStringArray(titlesResId);

					String[] descriptions = resources
							.getStringArray(descriptionsResId);
					String[] trackTypes = resources
							.getStringArray(trackTypesResId);

					// Only the tracks come from the resources; these descriptive fields are copied
					// from the playlist being expanded.
					expander.description = currPlaylist.description;
					expander.author = currPlaylist.author;
					expander.category = currPlaylist.category;
					expander.artwork = currPlaylist.artwork;

					expandedPlaylist = expander.expand(files, titles,
							descriptions, trackTypes).toPlaylist();
				}

				// A cancel takes precedence over a finished expansion, so its result is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, while broadcastExpanded makes
					// the expanded one current.
					AudioService.onPlaylistExpanded(currPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						// Saving follows the broadcast, so receivers see the expanded broadcast
						// before the saved or error broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currPlaylistId);
				}
			}
			else {
				// Any other action, including a queued cancel intent, does nothing here.
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(),
							intent.getStringExtra(EXTRA_FILENAME));
				}
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// This is set again because the expand path arrives with status EXPANDED; the SAVING
		// status is what keeps onDestroy from cancelling the save loader.
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist for writing and replaces any loader left from
		// loading.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers calling
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status name so receivers can tell which step failed; the filename and playlist
	 * id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers calling
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The field feeds the broadcast extras, and the stored copy lets other components read the
	 * status through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String statusSetting, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusSetting, status.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Returns UNKNOWN until any status has been stored; otherwise the stored name is turned
		// back into the enum.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each of these checks reads the stored status, so they can be called from any context without
	 * a reference to the service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
}
