/*
 * Playlist holds the metadata and an ordered track list. Job gives both workers a volatile state
 * that another thread can set to CANCELLED: load, save and expand set RUNNING when they start, and
 * finish applies an end state only while the job is still RUNNING, so a cancel made during a run
 * is kept. PlaylistLoader reads and writes the playlist as one JSON object stamped with the save
 * time. PlaylistExpander builds a playlist from parallel resource arrays, and toPlaylist copies
 * its metadata fields onto it.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/** A playlist of sholawat tracks */
final class Playlist {
	final String id;
	final String name;
	String description;
	String author;
	String category;
	String artwork;
	String version;
	/**
	 * The list is filled in place by the loader and the expander.
	 */
	final List<Track> tracks = new ArrayList<Track>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The state of a job on a playlist, which another thread may cancel */
	abstract static class Job {
		enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a cancel written from another thread is seen by the worker's loop.
		 */
		volatile State state = State.PENDING;

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		void finish(State end) {
			// A state other than RUNNING, such as CANCELLED, is left unchanged.
			if (state == State.RUNNING) {
				state = end;
			}
		}
	}

	/** Saves a playlist to the app's private file as JSON, and loads it back */
	static final class PlaylistLoader extends Job {
		/** When the loaded playlist was saved (System time) */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when the file is absent */
		void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			// Starts as FAILED, so any exception leaves the job FAILED; only reaching the end of
			// the try block sets FINISHED.
			State end = State.FAILED;
			try {
				File file = context.getFileStreamPath(filename);
				// The whole file is read into one array sized by its length; a missing file makes
				// FileInputStream throw FileNotFoundException.
				byte[] data = new byte[(int) file.length()];
				try (DataInputStream input = new DataInputStream(
						new FileInputStream(file))) {
					input.readFully(data);
				}
				JSONObject json = new JSONObject(new String(data, "UTF-8"));
				Playlist loaded = new Playlist(json.getString("id"),
						json.getString("name"));
				// Absent fields come back as null rather than "", which matches how save omits
				// null fields.
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.version = json.optString("version", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.getString("file"),
							track.getString("title"),
							track.optString("description", null),
							track.optString("type", null)));
				}
				// Read last, so a file without "timestamp" fails the load and leaves the previous
				// playlist in place.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				end = State.FINISHED;
			} catch (JSONException e) {
				// JSON errors are reported as IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			} finally {
				finish(end);
			}
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			State end = State.FAILED;
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("type", track.type));
				}
				// org.json's put with a null value removes the key, so null fields are not written
				// at all and load reads them back as null.
				JSONObject json = new JSONObject()
						.put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description)
						.put("author", playlist.author)
						.put("category", playlist.category)
						.put("artwork", playlist.artwork)
						.put("version", playlist.version).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier content of the file.
				try (Writer output = new OutputStreamWriter(context.openFileOutput(
						filename, Context.MODE_PRIVATE), "UTF-8")) {
					output.write(json.toString());
				}
				end = State.FINISHED;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish(end);
			}
		}
	}

	/** Builds a playlist with one track for each entry of the given arrays */
	static final class PlaylistExpander extends Job {
		String description;
		String author;
		String category;
		String artwork;
		String version;
		private final Playlist playlist;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		PlaylistExpander expand(String[] files, String[] titles,
				String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			// The arrays are read in parallel by index, so titles, descriptions and trackTypes
			// must be at least as long as files. A cancel stops the loop before the next track is
			// added.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i],
						descriptions[i], trackTypes[i]));
			}
			// After a cancel the state stays CANCELLED, and the playlist keeps the tracks added so
			// far.
			finish(State.FINISHED);
			return this;
		}

		Playlist toPlaylist() {
			// The fields are copied at call time, so they must be set before calling; each call
			// returns the same instance.
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.version = version;
			return playlist;
		}
	}
}
