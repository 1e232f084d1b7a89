/*
 * Launches the app under Robolectric and holds the helpers the other tests share. bindService must
 * run before the activity starts, so that the app's bind reaches this service instance. entries
 * reads what the log screen shows. awaitToast waits for the download, which finishes off the main
 * thread. The launch test only acts on the system properties that are set: it feeds log lines,
 * clicks a menu item, then prints the entries and the latest toast.
 */
package dev.team.raksss.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import dev.team.raksss.vpn.activities.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, which stands in for the phone:
 * mvn -q test -Dtest=Launch -Dlog=FILE [-Dmenu=clear_log|update]
 * hands each line of FILE to the stand-in service as the engine's log, picks the menu item if
 * one is named, and prints what the log screen and any toast then show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/** Does the host's part: the stand-in service is bound as Android would, then the app starts. */
	public static OpenVPNService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
		// Registers this instance's binder for the service's component, so any bindService call
		// for it gets this binder instead of starting a new service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, OpenVPNService.class), service.onBind(null));
		return service;
	}

	public static ListAdapter entries(MainActivity activity) {
		// The list is found by the id log_list in the activity's view tree, so the fragment must
		// already be attached when this is called.
		return ((ListView) activity.findViewById(R.id.log_list)).getAdapter();
	}

	/** Runs the main looper until a toast shows, for a download that runs on its own thread. */
	public static void awaitToast() throws InterruptedException {
		// Polls at most 100 times at 50 ms each, about 5 seconds. It then returns without failing,
		// so callers see a null toast if nothing showed. Each idle runs main-looper tasks such as
		// the download's result callback.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void launch() throws Exception {
		OpenVPNService service = bindService();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Lets the work queued while the activity started run before any line is fed to the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		if (System.getProperty("log") != null)
			for (String line : Files.readAllLines(Paths.get(System.getProperty("log"))))
				service.engine_log(line);
		String menu = System.getProperty("menu");
		if (menu != null) {
			// Resolves the menu name to its resource id at run time, so "clear_log" gives
			// R.id.clear_log. An unknown name gives 0, which matches no item.
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(menu, "id", activity.getPackageName()));
			// Only the update action finishes off the main thread, so it is the only one that
			// waits.
			if (menu.equals("update"))
				awaitToast();
		}
		ListAdapter entries = entries(activity);
		for (int i = 0; i < entries.getCount(); i++)
			System.out.println(entries.getItem(i));
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
