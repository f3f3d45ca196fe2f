/*
 * As a JUnit rule, before resets the broadcast manager and registers one receiver for every
 * watched action, and after destroys each service it built. A test calls step or await in a loop.
 * Each step starts the services recorded by Robolectric's shadow application, runs the main
 * looper's due work, then sleeps briefly so worker threads can progress.
 */
package com.lanvelin.laguminang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: it builds and starts each service that the app starts,
 * from its recorded intent, one instance a service class as Android keeps them; it idles the main
 * looper so that broadcasts and AsyncTask results arrive, and records the app's broadcasts.
 */
public class AndroidHost extends ExternalResource {
	static final String AUDIO_CACHE = "com.lanvelin.laguminang.AudioCache.";
	static final String PLAYLIST_MANAGER = Audioplayer_1596206702_326159a414_PlaylistManager.getActionPrefix();
	static final String EXTRA = "com.lanvelin.laguminang.extra.";
	static final String PLAYLIST_EXTRA = "com.lanvelin.laguminang.PlaylistManager.extra.";

	Application app;
	/**
	 * Filled on the main looper by the receiver; AppStart takes entries off it, while await only
	 * reads it.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	final List<Intent> started = new ArrayList<>();
	/**
	 * One controller per service class, in creation order, so a second start reaches the same
	 * instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Each start gets a new, increasing id.
	 */
	private int startId;

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// One LocalBroadcastManager a test, so no receiver of an earlier test hears this one's.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		IntentFilter filter = new IntentFilter();
		// Worker broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of an
		// intent to match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
				"STATUS_CHANGE", "SAVED", "CANCELLED", "ERROR", "LOADED"}) {
			filter.addAction(AUDIO_CACHE + "broadcast." + action);
		}
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PLAYLIST_MANAGER + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Override
	protected void after() {
		// Destroying a worker sets its cancelled flag, so a request still running can stop at its
		// next check.
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> service(Class<T> serviceClass, Intent intent) {
		ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
		if (controller == null) {
			// Only create is called here; onStartCommand runs in startServices, once for each
			// intent.
			controller = Robolectric.buildService(serviceClass, intent).create();
			services.put(serviceClass, controller);
		}
		return(controller);
	}

	/**
	 * Starts the services that the app has asked for since the last call.
	 */
	void startServices() throws ClassNotFoundException {
		// getNextStartedService hands out each recorded start once, in order, so no start is
		// replayed on a later step.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			service(serviceClass(intent), intent).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * What a client gets from bindService.
	 */
	IBinder bind(Intent intent) throws ClassNotFoundException {
		// onBind is called directly on the one instance, which is created first if nothing has
		// started it.
		return(service(serviceClass(intent), intent).get().onBind(intent));
	}

	private static Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
		// Only explicit intents work, since getComponent must name the service class.
		return(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
	}

	/**
	 * Starts what the app has asked for, lets the main looper deliver what is due, then waits a
	 * little for the workers.
	 */
	void step() throws Exception {
		startServices();
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep lets worker threads run; the next step delivers what they posted.
		Thread.sleep(10);
	}

	/**
	 * Runs the app until the broadcast arrives, for ten seconds at most.
	 */
	Intent await(String action) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; step()) {
			// Broadcasts are not consumed, so a match recorded earlier returns at once.
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction())) {
					return(intent);
				}
			}
		}
		throw new AssertionError("No " + action + " in " + broadcasts);
	}
}
