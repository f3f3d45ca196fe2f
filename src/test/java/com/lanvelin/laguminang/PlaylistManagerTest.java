/*
 * Tests the playlist manager service, Audioplayer_1596206702_326159a414_PlaylistManager, through
 * its load, expand, save and cancel intents, and its static status checks. setUp saves a one-track
 * playlist under "mix" and makes it the last playlist, so each test starts from that state.
 * Results come back as broadcasts, read through PLAYLIST_EXTRA keys, and through the last playlist
 * the manager holds. PlaylistStorage and Playlist are also used directly to read files back and to
 * check cancellation.
 */
package com.lanvelin.laguminang;

import static com.lanvelin.laguminang.AndroidHost.PLAYLIST_EXTRA;
import static com.lanvelin.laguminang.AndroidHost.PLAYLIST_MANAGER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String BROADCAST = PLAYLIST_MANAGER + "broadcast.";

	@Rule
	public final AndroidHost android = new AndroidHost();

	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// The root "/music/" is joined to each file name, so "a.mp3" becomes "/music/a.mp3" in the
		// built playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Mix");
		expander.root = "/music/";
		playlist = expander.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"},
				new String[] {"file"}).build();
		new Playlist.PlaylistStorage(playlist).save(android.app, "mix");
		Audioplayer_1596206702_326159a414_PlaylistManager.setLastPlaylist(playlist);
	}

	private Intent managerIntent(String action) {
		return(new Intent(PLAYLIST_MANAGER + "action." + action, null, android.app,
				Audioplayer_1596206702_326159a414_PlaylistManager.class));
	}

	/**
	 * Clears the recorded broadcasts after the match, because some tests wait on the same action
	 * twice in a row and each wait must see a new broadcast.
	 */
	private String awaitStatus(String action) throws Exception {
		String status = android.await(BROADCAST + action).getStringExtra(PLAYLIST_EXTRA + "STATUS");
		android.broadcasts.clear();
		return(status);
	}

	/**
	 * Reads a saved file through PlaylistStorage and builds a Playlist from it, so tests can check
	 * what was written.
	 */
	private static Playlist load(Context context, String filename) throws Exception {
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(context, filename);
		return(new Playlist(storage, context));
	}

	@Test
	public void loadBroadcastsTheLoadedPlaylist() throws Exception {
		// Clearing the last playlist first shows that the one read afterwards came from the load.
		Audioplayer_1596206702_326159a414_PlaylistManager.setLastPlaylist(null);
		android.app.startService(Audioplayer_1596206702_326159a414_PlaylistManager.createLoadIntent(android.app, "mix"));

		assertEquals("mix-1", android.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audioplayer_1596206702_326159a414_PlaylistManager.getLastPlaylist();
		assertEquals("Mix", loaded.name);
		assertEquals(Arrays.asList("/music/a.mp3"), loaded.files);
		assertEquals(Arrays.asList("A"), loaded.titles);
		assertEquals(Arrays.asList("First"), loaded.descriptions);
		// The loaded playlist is also set on AudioService as the same object.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void aMissingStaleOrUnnamedPlaylistIsNotLoaded() throws Exception {
		android.app.startService(Audioplayer_1596206702_326159a414_PlaylistManager.createLoadIntent(android.app, "none"));
		assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));

		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed next, so the
		// load reports STALE.
		Thread.sleep(5);
		android.app.startService(Audioplayer_1596206702_326159a414_PlaylistManager.createLoadIntent(android.app, "mix")
				.putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));

		// An empty file name gives ERROR_LOADING rather than NOT_FOUND.
		android.app.startService(Audioplayer_1596206702_326159a414_PlaylistManager.createLoadIntent(android.app, ""));
		assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
		// None of the failed loads replaced the last playlist.
		assertSame(playlist, Audioplayer_1596206702_326159a414_PlaylistManager.getLastPlaylist());
	}

	@Test
	public void expandAddsTheAppsTracksAndSaves() throws Exception {
		android.app.startService(managerIntent("EXPAND")
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(PLAYLIST_EXTRA + "FILENAME", "expanded"));

		assertEquals("mix-1", android.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"));
		android.await(BROADCAST + "PLAYLIST_SAVED");
		Playlist expanded = Audioplayer_1596206702_326159a414_PlaylistManager.getLastPlaylist();
		// The tracks from the resource arrays are added after the existing track.
		assertEquals(Arrays.asList("/music/a.mp3", "/music/bonus.mp3", "https://audio.example.com/live.mp3"), expanded.files);
		assertEquals(Arrays.asList("A", "Bonus track", "Live stream"), expanded.titles);
		assertSame(expanded, AudioService.playlist);
		assertEquals(expanded.files, load(android.app, "expanded").files);
		// The playlist from setUp is left with its one track, so expanding yields a new Playlist
		// object.
		assertEquals(Arrays.asList("/music/a.mp3"), playlist.files);
	}

	@Test
	public void saveWritesTheLastPlaylist() throws Exception {
		android.app.startService(managerIntent("SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", "copy"));

		assertEquals("copy", android.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(PLAYLIST_EXTRA + "FILENAME"));
		Playlist saved = load(android.app, "copy");
		assertEquals("mix-1", saved.id);
		assertEquals(playlist.descriptions, saved.descriptions);
	}

	@Test
	public void withoutANameOrALastPlaylistSaveAndExpandGiveError() throws Exception {
		// With a last playlist but no FILENAME extra, saving still fails.
		android.app.startService(managerIntent("SAVE"));
		assertEquals("ERROR_SAVING", awaitStatus("ERROR"));

		Audioplayer_1596206702_326159a414_PlaylistManager.setLastPlaylist(null);
		android.app.startService(managerIntent("SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", "copy"));
		assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
		android.app.startService(managerIntent("EXPAND"));
		assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
		// Neither failed save created a file.
		assertFalse(android.app.getFileStreamPath("copy").exists());
	}

	@Test
	public void cancelStopsALoadAndAnExpansion() throws Exception {
		// A single CANCEL makes both the following load and the following expansion report
		// cancellation.
		android.app.startService(managerIntent("CANCEL"));
		android.app.startService(Audioplayer_1596206702_326159a414_PlaylistManager.createLoadIntent(android.app, "mix"));
		assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
		android.app.startService(managerIntent("EXPAND"));
		assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));

		// A storage cancelled while it loads reads no more tracks.
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		// With its state set to CANCELLED before load, the storage reads no tracks and stays
		// cancelled.
		storage.state = Playlist.PlaylistStorage.State.CANCELLED;
		storage.load(android.app, "mix");
		assertTrue(storage.isCancelled());
		assertTrue(new Playlist(storage, android.app).files.isEmpty());
	}

	@Test
	public void statusChecksReadTheStoredStatus() throws Exception {
		String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
		// One row per stored status; the columns are the expected results of isExpanding,
		// isLoadingOrExpanding and isSavingOrExpanding. For example, EXPANDING is true for all
		// three and FRESH for none.
		boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < statuses.length; i++) {
			// The preferences file is named PLAYLIST_MANAGER without its last character, and the
			// status is stored there under the key "STATUS".
			android.app.getSharedPreferences(PLAYLIST_MANAGER.substring(0, PLAYLIST_MANAGER.length() - 1),
					Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
			assertEquals(statuses[i], expected[i][0], Audioplayer_1596206702_326159a414_PlaylistManager.isExpanding(android.app));
			assertEquals(statuses[i], expected[i][1], Audioplayer_1596206702_326159a414_PlaylistManager.isLoadingOrExpanding(android.app));
			assertEquals(statuses[i], expected[i][2], Audioplayer_1596206702_326159a414_PlaylistManager.isSavingOrExpanding(android.app));
		}
	}
}
