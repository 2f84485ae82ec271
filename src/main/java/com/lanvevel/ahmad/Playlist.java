package com.lanvevel.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. Playlist files hold it as one JSON object.
 */
public class Playlist
{
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	String id;
	int revision;
	int version;
	int artistsCount;
	int tracksCount;
	String backupId;
	final List<Track> tracks = new ArrayList<>();

	private Playlist(String id, int revision)
	{
		this.id = id;
		this.revision = revision;
	}

	/**
	 * Makes the playlist that the storage has loaded. The context and flags are not needed for it.
	 */
	Playlist(Storage storage, Context context, byte flags)
	{
		// Needs a Storage whose load parsed a file; only such a load sets data.
		JSONObject data = storage.data;
		
		// Absent header fields read as "" or 0 rather than failing.
		id = data.optString("id");
		revision = data.optInt("revision");
		version = data.optInt("version");
		artistsCount = data.optInt("artistsCount");
		tracksCount = data.optInt("tracksCount");
		backupId = data.optString("backupId");
		
		JSONArray array = data.optJSONArray("tracks");
		for (int i = 0; (array != null) && (i < array.length()); ++i)
		{
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file"), track.optString("title"),
								 track.optString("description"), track.optString("type")));
		}
	}

	/**
	 * A job that another thread may cancel.
	 */
	abstract static class Task
	{
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile, so a cancel() from another thread is seen by the worker at its next
		 * isCancelled check.
		 */
		volatile State state = State.PENDING;

		void cancel() {
			// Overwrites any state, even FINISHED or FAILED.
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Loads a playlist file, or saves a playlist to one; the file is named by its full path.
	 */
	static class Storage extends Task
	{
		/** When the loaded file was written. */
		long timestamp;

		private JSONObject data;
		private Playlist playlist;

		Storage() {
		}

		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file; a file that is not a playlist leaves the
		 * state FAILED.
		 */
		void load(Context context, String fileName) throws IOException
		{
			// A task cancelled before it starts reads nothing and stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			
			File file = new File(fileName);
			byte[] bytes = new byte[(int) file.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				in.readFully(bytes);
			}
			// Taken after reading. The caller compares it with the time the load began.
			timestamp = file.lastModified();
			
			// A cancel during the read skips parsing: data stays null and the state stays
			// CANCELLED.
			if (isCancelled()) {
				return;
			}
			try
			{
				data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				state = State.FINISHED;
			}
			catch (JSONException e) {
				state = State.FAILED;
			}
		}

		void save(Context context, String fileName) throws IOException
		{
			// Unlike load, no cancel check is made. Once called, a save runs to the end.
			state = State.RUNNING;
			try (OutputStream out = new FileOutputStream(fileName))
			{
				JSONObject json = new JSONObject()
						.put("id", playlist.id)
						.put("revision", playlist.revision)
						.put("version", playlist.version)
						.put("artistsCount", playlist.artistsCount)
						.put("tracksCount", playlist.tracksCount)
						.put("backupId", playlist.backupId);
				
				JSONArray array = new JSONArray();
				for (Track track : playlist.tracks)
				{
					array.put(new JSONObject()
								.put("file", track.file)
								.put("title", track.title)
								.put("description", track.description)
								.put("type", track.type));
				}
				out.write(json.put("tracks", array).toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			// Reached only after the stream closed, so FINISHED means the bytes were written.
			state = State.FINISHED;
		}
	}

	/**
	 * Builds a new playlist from the header fields set on it and the tracks given to it.
	 */
	static class Expander extends Task
	{
		int version;
		int artistsCount;
		int tracksCount;
		String backupId;

		private final Playlist playlist;
		private String[] files, titles, descriptions, trackTypes;

		/**
		 * Id and revision come from here. Set the other header fields on this Expander before
		 * build().
		 */
		Expander(String id, int revision)
		{
			playlist = new Playlist(id, revision);
		}

		/**
		 * The arrays are kept as given and read by the same index, so the other three need at
		 * least as many entries as files.
		 */
		Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Returns null when cancelled.
		 */
		Playlist build()
		{
			// Each call adds tracks to the same Playlist object.
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			
			playlist.version = version;
			playlist.artistsCount = artistsCount;
			playlist.tracksCount = tracksCount;
			playlist.backupId = backupId;
			
			for (int i = 0; i < files.length; ++i)
			{
				// Checked before each track, so a cancel mid-build drops the partly built
				// playlist.
				if (isCancelled()) {
					return null;
				}
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			
			state = State.FINISHED;
			return playlist;
		}
	}
}
