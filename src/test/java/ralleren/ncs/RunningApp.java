/*
 * A test harness that plays Android around the app under Robolectric. start stores the settings,
 * launches CabDispatch and then drains the queue of started services. Because the queue is drained
 * until empty, AVL_Service's own request for TaxiRideService is created in the same pass. The
 * controllers are kept in services so tests can look them up by type. idleUntil runs the main
 * looper while background threads do their work. Every test and StartApp begins with start.
 */
package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Does the host's part for tests and StartApp: settings, the launch, and the services the app asks for. */
public class RunningApp {

	/** The services started so far, for a test to bind or destroy them. */
	public static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	public static Properties sampleSettings() throws IOException {
		Properties settings = new Properties();
		// Reads from the test classpath; a missing resource gives null, and load then throws
		// NullPointerException.
		settings.load(RunningApp.class.getResourceAsStream("/sample-settings.properties"));
		return settings;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> serviceClass) {
		// The first started service of the requested class wins; the result is null when none was
		// started.
		for (ServiceController<?> controller : services)
			if (serviceClass.isInstance(controller.get()))
				return (T) controller.get();
		return null;
	}

	/** Writes the settings ("true" and "false" as booleans), launches CabDispatch and starts its services. */
	public static CabDispatch start(Map<?, ?> settings) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application()).edit();
		for (Map.Entry<?, ?> setting : settings.entrySet()) {
			String value = setting.getValue().toString();
			// Only exact lowercase true or false become booleans, which AVL_Service reads with
			// getBoolean; "True" stays a string.
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(setting.getKey().toString(), Boolean.parseBoolean(value));
			else
				editor.putString(setting.getKey().toString(), value);
		}
		editor.commit();
		// Controllers from an earlier start are dropped here, not destroyed.
		services.clear();
		CabDispatch cabDispatch = Robolectric.buildActivity(CabDispatch.class).setup().get();
		startServices();
		return cabDispatch;
	}

	/** Creates and starts each service that the app has asked Android to start. */
	@SuppressWarnings("unchecked")
	public static void startServices() {
		Intent intent;
		// Each call pops one queued intent; startCommand gets flags 0 and start id 1.
		while ((intent = shadowOf(application()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most the given milliseconds. */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after each idle, so posted runnables and toasts count. A
			// condition that is already true returns after one round, even with 0 ms.
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			// Gives background threads time to work between rounds.
			Thread.sleep(20);
		}
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}
}
