/*
 * Tests AudioCacheService against a local HTTP server, checking its broadcasts, the files it
 * leaves on disk and the state of its cache maps. setUp starts the server and then the service
 * with the START intent, and keeps the service instance. Tests then drive the service either by
 * starting it with action intents or by calling its methods directly. The intents AndroidHost
 * records are read back through the statuses and startedWorkers helpers. The server answers every
 * ".mp3" path with SONG, every other path with an HTML page, and any path containing "missing"
 * with status 404.
 */
package com.lanvelin.laguminang;

import static com.lanvelin.laguminang.AndroidHost.AUDIO_CACHE;
import static com.lanvelin.laguminang.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * 50000 bytes, each set to 7 in setUp; every ".mp3" response and every file written by
	 * cached() uses these bytes, so assertArrayEquals can compare a downloaded file against SONG.
	 */
	private static final byte[] SONG = new byte[50000];

	@Rule
	public final AndroidHost android = new AndroidHost();

	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(SONG, (byte) 7);
		// Port 0 lets the system pick a free port, and url() reads that port back from the
		// server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// "/missing.mp3" still gets the audio type but a 404 status, while "/page.html" gets
			// 200 with an HTML type; these give the two failure cases used by the error test.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The returned instance is kept so tests can call its methods and reach currentCache
		// without going through intents.
		service = android.service(AudioCacheService.class, cacheIntent("START")).get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent cacheIntent(String action) {
		// Action names are AUDIO_CACHE + "action." + the given word, so cacheIntent("DOWNLOAD")
		// targets the DOWNLOAD action of AudioCacheService.
		return(new Intent(AUDIO_CACHE + "action." + action, null, android.app, AudioCacheService.class));
	}

	private String url(String path) {
		return("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/**
	 * Keeps only the STATUS extra of each STATUS_CHANGE broadcast, in the order the broadcasts
	 * were recorded, so a test can check a whole sequence such as QUEUED, DOWNLOADING, DOWNLOADED.
	 */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : android.broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return(statuses);
	}

	/**
	 * Counts the started intents whose component is the given class; a result of 0 shows that no
	 * worker of that class was launched.
	 */
	private int startedWorkers(Class<?> workerClass) {
		int count = 0;
		for (Intent intent : android.started) {
			count += intent.getComponent().getClassName().equals(workerClass.getName()) ? 1 : 0;
		}
		return(count);
	}

	/**
	 * Puts a file in the cache folder for the key, as a download leaves it.
	 */
	private File cached(String key) throws Exception {
		String name = service.currentCache.getUniqueName(key);
		File file = new File(service.getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		// Registering the name and then setting the flag lets getFilePath and hasFile report the
		// file; writing the bytes alone would leave the map unaware of it.
		service.currentCache.setItemFilename(key, name);
		service.setItemFlag(key, true);
		return(file);
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		String url = url("/song.mp3");
		android.app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));

		assertEquals(url, android.await(AUDIO_CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(android.await(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), service.getFilePath(url));
		assertTrue(service.hasFile(url));
		// A fresh download passes through exactly these three statuses, and no others are
		// recorded.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedCopyOrNoUriStartsNoDownload() throws Exception {
		String url = url("/kept.mp3");
		File file = cached(url);
		android.app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		// This intent has no FROM_URI extra; like the already cached URL, it must not launch a
		// FileDownloader or post a foreground notification.
		android.app.startService(cacheIntent("DOWNLOAD"));

		assertEquals(file.getPath(), android.await(AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// A URL whose file is already present is marked READY rather than downloaded again.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
		assertEquals(0, startedWorkers(FileDownloader.class));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void anHtmlPageOrAFailedFetchGivesError() throws Exception {
		for (String path : new String[] {"/page.html", "/missing.mp3"}) {
			// Clearing the recorded broadcasts keeps the ERROR broadcast from the first path from
			// satisfying the wait for the second.
			android.broadcasts.clear();
			String url = url(path);
			service.downloadDefault(url);

			android.await(AUDIO_CACHE + "broadcast.ERROR");
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
			// A failed fetch must leave no file behind at the path the map reports.
			assertFalse(new File(service.getFilePath(url)).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = url("/old.mp3");
		File file = cached(url);
		android.app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));

		assertEquals(file.getPath(), android.await(AUDIO_CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.hasFile(url));
	}

	@Test
	public void aDeleteEndingAfterTheCacheChangedClearsTheMapThatHeldTheFile() throws Exception {
		String url = url("/switched.mp3");
		File file = cached(url);
		AudioCacheMap first = service.currentCache;
		service.deleteCachedFile(url);
		// The cache is switched after the delete begins; the delete must still clear the map that
		// held the file (first), and the new current map must not contain the URL.
		service.selectCache("other", false);

		android.await(AUDIO_CACHE + "broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(first.fileExists(url));
		assertFalse(service.containsItem(url));
	}

	@Test
	public void aDeleteThatFailsGivesError() throws Exception {
		String url = url("/folder.mp3");
		File folder = cached(url);
		// Replacing the cached file with a non-empty folder of the same name makes the delete
		// fail.
		folder.delete();
		new File(folder, "inside").mkdirs();
		service.deleteCachedFile(url);

		Intent error = android.await(AUDIO_CACHE + "broadcast.ERROR");
		assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// After a failed delete the map still records the file as present.
		assertTrue(service.hasFile(url));
	}

	@Test
	public void saveWritesTheCacheToTheAppsFile() throws Exception {
		String url = url("/saved.mp3");
		// Progress 40 with state DOWNLOADING and the file flag are set, so all three can be read
		// back from the saved file.
		service.setItemProgress(url, 40, CacheItem.CacheState.DOWNLOADING);
		service.setItemFlag(url, true);
		android.app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));

		assertEquals("saved", android.await(AUDIO_CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		CacheItem item = AudioCacheLoader.read(android.app, "saved").getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADING, item.state);
		assertEquals(40, item.progress);
		assertTrue(item.fileExists);
		// Nothing has changed since, so a save only if changed writes nothing.
		android.app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		android.startServices();
		// One saver was started across both SAVE_CACHE intents, so the ONLY_IF_CHANGED request
		// launched none.
		assertEquals(1, startedWorkers(AudioCacheSaver.class));
	}

	@Test
	public void loadMakesTheSavedCacheCurrent() throws Exception {
		// A map with room for 10 items and no delete listener, saved under "loaded" for the
		// service to read.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setItemFilename("http://host/a.mp3", "a.mp3");
		saved.setItemState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.save(android.app, "loaded", saved);
		service.setItemState("http://host/b.mp3", CacheItem.CacheState.QUEUED);
		android.app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded"));

		assertEquals("loaded", android.await(AUDIO_CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("a.mp3", service.getFileName("http://host/a.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://host/a.mp3").state);
		// The item queued in the cache that was current before the load is still reported
		// afterwards.
		assertTrue(service.containsItem("http://host/b.mp3"));
		// After loading, the cache registered under the file name is the service's current map.
		assertEquals(service.currentCache, AudioCacheService.getCache("loaded"));
	}

	@Test
	public void loadOfAMissingFileGivesError() throws Exception {
		// Selecting a name that has no saved file makes the load fail with an ERROR broadcast.
		service.selectCache("nothing-saved", false);

		android.await(AUDIO_CACHE + "broadcast.ERROR");
		assertFalse(service.containsItem("http://host/a.mp3"));
	}

	@Test
	public void mergeAndDeleteFoldsASavedCacheIntoTheCurrentOne() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setItemState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.save(android.app, "old", saved);
		service.setItemState("http://host/b.mp3", CacheItem.CacheState.QUEUED);
		// This intent goes straight to AudioCacheLoader; with MERGE_AND_DELETE the saved items
		// join the current map, and the saved cache and its file are removed.
		android.app.startService(new Intent(android.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));

		android.await(AUDIO_CACHE + "broadcast.LOADED");
		assertTrue(service.containsItem("http://host/a.mp3"));
		assertTrue(service.containsItem("http://host/b.mp3"));
		assertNull(AudioCacheService.getCache("old"));
		// The saved file may still exist when LOADED arrives, so the host is stepped for up to
		// 5000 ms until the file is gone.
		for (long end = System.currentTimeMillis() + 5000; android.app.getFileStreamPath("old").exists()
				&& (System.currentTimeMillis() < end); ) {
			android.step();
		}
		assertFalse(android.app.getFileStreamPath("old").exists());
	}

	@Test
	public void aDownloadEndingAfterTheCacheChangedIsRecordedInItsOwnCache() throws Exception {
		String url = url("/late.mp3");
		service.selectCache("first", false);
		service.downloadDefault(url);
		// The download is started while "first" is current and finishes after the switch to
		// "second".
		service.selectCache("second", false);

		File file = new File(android.await(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(file.exists());
		// The finished download is recorded in the file saved as "first", not in the current map.
		AudioCacheMap first = AudioCacheLoader.read(android.app, "first");
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(url).state);
		assertEquals(file.getPath(), first.getFilePath(url));
		assertFalse(service.containsItem(url));
	}

	@Test
	public void aBoundClientReadsAndSetsItems() throws Exception {
		// bind yields a ServiceBinder, and the unchecked cast gives the bound client the service's
		// own methods.
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) android.bind(
				new Intent(android.app, AudioCacheService.class))).getService();
		bound.setItemProgress("http://host/a.mp3", 25, CacheItem.CacheState.DOWNLOADING);
		bound.setItemFlag("http://host/a.mp3", true);

		// Setting progress broadcasts a STATUS_CHANGE that carries the new state and the item's
		// URL.
		Intent status = android.await(AUDIO_CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("DOWNLOADING", status.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://host/a.mp3", status.getStringExtra(EXTRA + "FILE"));
		assertEquals(25, bound.getItem("http://host/a.mp3").progress);
		assertTrue(bound.hasFile("http://host/a.mp3"));
		assertFalse(bound.containsItem("http://host/b.mp3"));
	}

	@Test
	public void theMapDropsItsOldestItemWithItsFileAndNamesFilesUniquely() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Limit of 1 item; the listener records each delete as "from filename success".
		AudioCacheMap map = new AudioCacheMap(1, (from, filename, success) -> deleted.add(from + " " + filename + " " + success));
		// A name from System.nanoTime keeps this file apart from any other file in the cache
		// folder.
		String name = System.nanoTime() + ".mp3";
		map.setItemFilename("http://host/a.mp3", map.getUniqueName("http://host/" + name));
		// The same file name asked for by a different URL gets the prefix "1_", because the plain
		// name is already taken by the first URL.
		assertEquals("1_" + name, map.getUniqueName("http://other/" + name));
		File file = new File(map.getFilePath("http://host/a.mp3"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		map.setFileExists("http://host/a.mp3", true);
		// A second item goes over the limit of 1, so the oldest item, the first URL, is dropped
		// and its file deleted.
		map.setItemState("http://host/b.mp3", CacheItem.CacheState.QUEUED);

		// The delete may finish later, so the host is stepped for up to 5000 ms until the listener
		// has been called.
		for (long end = System.currentTimeMillis() + 5000; deleted.isEmpty() && (System.currentTimeMillis() < end); ) {
			android.step();
		}
		assertEquals(Arrays.asList("http://host/a.mp3 " + file.getPath() + " true"), deleted);
		assertFalse(file.exists());
		assertFalse(map.containsItem("http://host/a.mp3"));
	}
}
