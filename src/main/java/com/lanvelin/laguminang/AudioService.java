/*
 * playlist is volatile, so a thread reading it after either call sees the newest playlist; each
 * call replaces the previous one.
 */
package com.lanvelin.laguminang;

/**
 * The player's side of the playlists: it keeps the playlist that the playlist manager hands it
 * for playback.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void playlistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void playlistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
