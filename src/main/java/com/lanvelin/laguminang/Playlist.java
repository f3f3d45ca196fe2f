/*
 * A Playlist is built through PlaylistStorage, which loads or saves the binary file, or through
 * PlaylistExpander, which appends tracks. Both hand over their lists without copying, so a
 * Playlist shares its lists with the object that built it. Each helper keeps a volatile state that
 * another thread can set to CANCELLED, and its loop checks that state between tracks.
 */
package com.lanvelin.laguminang;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the root under which its relative track files lie, and the files,
 * titles and descriptions of its tracks, one index a track.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final String root;
	public final List<String> titles;
	public final List<String> files;
	public final List<String> descriptions;

	/**
	 * Lists are kept as given; files, titles and descriptions must line up by index.
	 */
	private Playlist(String id, String name, String root, List<String> titles, List<String> files,
					 List<String> descriptions) {
		this.id = id;
		this.name = name;
		this.root = root;
		this.titles = titles;
		this.files = files;
		this.descriptions = descriptions;
	}

	/**
	 * The playlist that the storage has loaded. The context that the manager passes changes
	 * nothing in it.
	 */
	Playlist(PlaylistStorage storage, Context context) {
		this(storage.id, storage.name, storage.root, storage.titles, storage.files, storage.descriptions);
	}

	/**
	 * Saves a playlist to, or loads one from, the app's file of a given name. A load that is
	 * cancelled from another thread stops before its next track.
	 */
	public static class PlaylistStorage {
		public enum State {
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			FINISHED
		}

		/**
		 * Volatile, so CANCELLED set on another thread is seen by a running load. There is no
		 * cancel method here, so callers assign the state.
		 */
		public volatile State state = State.PENDING;
		/**
		 * Milliseconds since the epoch, from the last save or as read by load.
		 */
		public long savedAt;
		private String id = "";
		private String name = "";
		private String root = "";
		private List<String> titles = new ArrayList<>();
		private List<String> files = new ArrayList<>();
		private List<String> descriptions = new ArrayList<>();

		public PlaylistStorage() {
		}

		/**
		 * Shares the playlist's lists, so a load on this storage appends to that playlist's
		 * tracks.
		 */
		public PlaylistStorage(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			root = playlist.root;
			titles = playlist.titles;
			files = playlist.files;
			descriptions = playlist.descriptions;
		}

		public boolean isCancelled() {
			return(state == State.CANCELLED);
		}

		/**
		 * Writes the time of saving, the id, name and root, the track count, then each track's
		 * file, title and description.
		 */
		public void save(Context context, String filename) throws IOException {
			savedAt = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(savedAt);
				out.writeUTF(id);
				out.writeUTF(name);
				out.writeUTF(root);
				// The count comes from files, so titles and descriptions need at least as many
				// entries.
				out.writeInt(files.size());
				for (int i = 0; i < files.size(); i++) {
					out.writeUTF(files.get(i));
					out.writeUTF(titles.get(i));
					out.writeUTF(descriptions.get(i));
				}
			}
		}

		/**
		 * Reads what save writes. A missing file throws FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			// Only PENDING moves to RUNNING; a storage already CANCELLED reads the header and
			// stops before the first track.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				savedAt = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				root = in.readUTF();
				// Tracks are appended to the current lists, so loading twice into one storage
				// doubles them. A cancel here keeps the tracks read so far, and the state stays
				// CANCELLED.
				for (int count = in.readInt(); (count > 0) && !isCancelled(); count--) {
					files.add(in.readUTF());
					titles.add(in.readUTF());
					descriptions.add(in.readUTF());
				}
			} catch (IOException e) {
				// Any read failure, a missing file included, sets FAILED before rethrowing.
				state = State.FAILED;
				throw e;
			}
			// FINISHED is set only after a run that completed without a cancel.
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist with more tracks from the tracks that it is given. A track of type "url"
	 * keeps its file as it is; the file of a track of any other type lies under root.
	 */
	public static class PlaylistExpander {
		public enum State {
			PENDING,
			RUNNING,
			CANCELLED,
			FINISHED
		}

		public volatile State state = State.PENDING;
		public String root = "";
		public List<String> titles = new ArrayList<>();
		public List<String> files = new ArrayList<>();
		public List<String> descriptions = new ArrayList<>();
		private final String id;
		private final String name;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return(state == State.CANCELLED);
		}

		/**
		 * Adds the tracks after those already here, to copies of the lists, so that the playlist
		 * which the lists came from stays as it was.
		 */
		public PlaylistExpander setTracks(String[] newFiles, String[] newTitles, String[] newDescriptions,
										  String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// Copied before adding, since the lists may belong to a built Playlist.
			files = new ArrayList<>(files);
			titles = new ArrayList<>(titles);
			descriptions = new ArrayList<>(descriptions);
			for (int i = 0; (i < newFiles.length) && !isCancelled(); i++) {
				// Root is joined by plain concatenation: root "music/" and file "a.mp3" give
				// "music/a.mp3", while root "music" gives "musica.mp3". The four arrays must be at
				// least as long as newFiles.
				files.add("url".equals(trackTypes[i]) ? newFiles[i] : root + newFiles[i]);
				titles.add(newTitles[i]);
				descriptions.add(newDescriptions[i]);
			}
			return(this);
		}

		public Playlist build() {
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
			// A cancelled expander still builds, with the tracks added before the cancel, and its
			// state stays CANCELLED.
			return(new Playlist(id, name, root, titles, files, descriptions));
		}
	}
}
