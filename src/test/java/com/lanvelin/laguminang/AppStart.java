/*
 * The three starts are recorded in order and run by the first step. The loop then steps, prints
 * and removes each recorded broadcast. It stops when both ends have been seen or after 30 seconds.
 */
package com.lanvelin.laguminang;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric: AudioCacheService with START, then DOWNLOAD for the URL given
 * as -Durl=..., and the playlist manager's load of the playlist given as -Dplaylist=...; it prints
 * each broadcast that comes back until the download and the load have ended.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public final AndroidHost android = new AndroidHost();

	@Test
	public void start() throws Exception {
		android.app.startService(new Intent(AndroidHost.AUDIO_CACHE + "action.START", null, android.app,
				AudioCacheService.class));
		// Without -Durl, the FROM_URI extra is null.
		android.app.startService(new Intent(AndroidHost.AUDIO_CACHE + "action.DOWNLOAD", null, android.app,
				AudioCacheService.class).putExtra(AndroidHost.EXTRA + "FROM_URI", System.getProperty("url")));
		android.app.startService(Audioplayer_1596206702_326159a414_PlaylistManager.createLoadIntent(android.app,
				System.getProperty("playlist")));
		List<String> downloadEnds = Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
		boolean downloadEnded = false;
		boolean loadEnded = false;
		// A timeout ends the loop with no assertion, so the test passes either way.
		for (long end = System.currentTimeMillis() + 30000; !(downloadEnded && loadEnded)
				&& (System.currentTimeMillis() < end); ) {
			android.step();
			for (; !android.broadcasts.isEmpty(); ) {
				Intent intent = android.broadcasts.remove(0);
				String action = intent.getAction();
				System.out.println(action + " " + intent.getExtras());
				// Any playlist manager broadcast, ERROR included, ends the load.
				if (action.startsWith(AndroidHost.PLAYLIST_MANAGER)) {
					loadEnded = true;
				} else {
					// The last dotted part is the result:
					// "com.lanvelin.laguminang.AudioCache.broadcast.ERROR" gives "ERROR".
					downloadEnded |= downloadEnds.contains(action.substring(action.lastIndexOf('.') + 1));
				}
			}
		}
	}
}
