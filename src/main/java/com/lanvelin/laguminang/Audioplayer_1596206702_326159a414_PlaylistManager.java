/*
 * Loads, expands and saves playlists on the IntentService worker thread, recording each outcome as
 * a LoadStatus that is kept both in a field and in SharedPreferences, and announcing it through
 * local broadcasts. LOAD reads a saved playlist through loadPlaylist. EXPAND builds a new playlist
 * from the last playlist plus tracks named in resource string arrays, and may then save it. SAVE
 * writes the last playlist. The static lastPlaylist links these actions, so EXPAND and SAVE depend
 * on an earlier load, expand or setLastPlaylist. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag work that is already running.
 */
package com.lanvelin.laguminang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596206702_326159a414_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.lanvelin.laguminang.Audioplayer_1596206702_326159a414.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";
	private static final String EXTRA_PREFIX = "com.lanvelin.laguminang.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is set only after a successful load or
	 * expand, or through setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * sendErrorBroadcast and the not-loaded broadcast read this field, so setStatus must run
	 * before they are sent.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audioplayer_1596206702_326159a414_PlaylistManager() {
		super("Audioplayer_1596206702_326159a414_PlaylistManager");
	}

	/**
	 * Is a playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so callers can check progress without binding to the
		// service.
		LoadStatus status = readStatus(context);

		return (status == LoadStatus.EXPANDING);
	}

	/**
	 * Is a playlist being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);

		return ((status == LoadStatus.LOADING) ||
				(status == LoadStatus.EXPANDING));
	}

	/**
	 * Is a playlist being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);

		return ((status == LoadStatus.SAVING) ||
				(status == LoadStatus.EXPANDING));
	}

	/**
	 * Create the intent needed to load a single playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_PREFIX + "LOAD", null, context,
				Audioplayer_1596206702_326159a414_PlaylistManager.class);

		result.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);

		// A maximum age of 0 lets loadPlaylist accept a save of any age; without this extra,
		// onHandleIntent falls back to one day.
		result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

		return(result);
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}


	/**
	 * Returns the playlist most recently loaded or expanded.
	 */
	static Playlist getLastPlaylist() {
		return(lastPlaylist);
	}

	/**
	 * Replaces the playlist most recently loaded or expanded.
	 */
	static void setLastPlaylist(Playlist newLastPlaylist) {
		lastPlaylist = newLastPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without a playlist id, the same as a failed write. The new storage goes into the field so
	 * that onDestroy can see it, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);

			try {
				storage.save(this, filename);
				setStatus(LoadStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Returns null and leaves the status at NOT_FOUND, ERROR_LOADING or STALE, or still at LOADING
	 * if the storage was cancelled or failed. For example, with maxAgeMs at one day (86,400,000)
	 * and a save two days old (172,800,000), the age exceeds the limit and the result is STALE. A
	 * negative age, which comes from a savedAt later than the start time, is also stale unless
	 * maxAgeMs is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		storage = new Playlist.PlaylistStorage();

		if (storage != null) {
			try {
				// The age is measured from when the load began, not from when it finished.
				final long loadStartTime = System.currentTimeMillis();

				storage.load(this, filename);
				if (!storage.isCancelled() && (storage.state != Playlist.PlaylistStorage.State.FAILED)) {
					long savedAgeMs = (loadStartTime - storage.savedAt);
					if ((maxAgeMs <= 0) || ((savedAgeMs >= 0) && (savedAgeMs <= maxAgeMs))) {
						Playlist result = new Playlist(storage, this);

						setStatus(LoadStatus.FRESH);
						// AudioService hears of the playlist first; the caller sends the
						// broadcast.
						AudioService.playlistLoaded(result);

						return (result);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return (null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Reads the status of the PlaylistManager from SharedPreferences.
	 *
	 * @return the status
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		// If no status has ever been stored, the result is UNKNOWN.
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

		if ((sharedPref != null) && sharedPref.contains(STATUS_KEY)) {
			String name = sharedPref.getString(STATUS_KEY, LoadStatus.UNKNOWN.name());

			result = LoadStatus.valueOf(name);
		}

		return (result);
	}

	private void persistStatus(String key, LoadStatus newStatus) {
		SharedPreferences sharedPref = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras carry the current status field, plus the filename and playlist id only when they
	 * are non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the write can finish, but a pending or running
		// expansion is always cancelled.
		if (status != LoadStatus.SAVING) {
			if ((storage != null) && ((storage.state == Playlist.PlaylistStorage.State.PENDING) ||
					(storage.state == Playlist.PlaylistStorage.State.RUNNING))) {
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.PENDING) ||
				(expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default limit of one day applies only when the extra is missing;
				// createLoadIntent sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;

				if ((filename == null) || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load, so a CANCEL that arrives mid-load is reported as
					// CANCELLED_LOADING even if a playlist came back. An expander left over from
					// an earlier EXPAND in the same instance also counts here.
					if (cancelled || ((storage != null) && storage.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						// The status extra shows why the load failed: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING if the storage failed.
						Intent errorIntent = new Intent();

						errorIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();

							loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast, so receivers that call getLastPlaylist get
							// the new playlist.
							lastPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist current = getLastPlaylist();
				Playlist playlist = null;

				if (current != null) {
					Resources resources = getResources();
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
					} else if (current != null) {
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The existing root, titles, files and descriptions carry over,
								// and setTracks adds the tracks from the resource arrays before
								// build.
								expander.root = current.root;
								expander.titles = current.titles;
								expander.files = current.files;
								expander.descriptions = current.descriptions;

								playlist = expander.setTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
					} else if (playlist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, current.id);
					} else {
						setStatus(LoadStatus.EXPANDED);
						// Receives the expanded playlist, with the added tracks.
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();

							expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast, so receivers and a later SAVE see the
							// expanded playlist.
							lastPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// This runs after the expanded broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(LoadStatus.SAVING);
				// SAVE writes whatever getLastPlaylist holds; if that is null, the result is
				// ERROR_SAVING.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so CANCEL can reach work in
	 * progress. The CANCEL intent is still passed to super and queued, where onHandleIntent
	 * ignores it, and cancelled stays true for the rest of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy.
				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}
}
