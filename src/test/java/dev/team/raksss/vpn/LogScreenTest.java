package dev.team.raksss.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListAdapter;

import dev.team.raksss.vpn.activities.MainActivity;
import dev.team.raksss.vpn.fragments.LogFragment;

import java.util.ArrayList;
import java.util.List;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks how engine log lines reach the log screen. Each test binds a fresh service through
 * Launch.bindService, starts MainActivity, feeds lines with engine_log and reads the list adapter.
 * texts strips the leading time stamp, so expectations compare only the message text. Other tests
 * cover the binding lifecycle: history that is logged before the screen exists, detaching on
 * destroy, and unbinding even when no connection ever came.
 */
@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
	/**
	 * Matches a bracketed stamp such as "[09:05 AM] ": two digits, a colon, two digits, a space,
	 * then any text up to the closing bracket and one space.
	 */
	private static final String TIME = "\\[\\d\\d:\\d\\d [^\\]]+\\] ";

	private OpenVPNService service;

	@Before
	public void setUp() {
		service = Launch.bindService();
	}

	private ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static List<String> texts(MainActivity activity) {
		ListAdapter entries = Launch.entries(activity);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
			texts.add(entries.getItem(i).toString().replaceFirst(TIME, ""));
		return texts;
	}

	private List<String> shown(String line) {
		MainActivity activity = start().get();
		service.engine_log(line);
		return texts(activity);
	}

	/** The entry is bold from word on, as a leading "<b>" makes it. */
	private static void assertBoldFrom(String word, Spanned entry) {
		// Checks only the first StyleSpan. An entry with no span throws
		// ArrayIndexOutOfBoundsException instead of failing the assertion.
		StyleSpan span = entry.getSpans(0, entry.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, span.getStyle());
		// The span must start where the word first occurs. For "[09:05 AM] Connected" that is
		// index 11, just after the stamp.
		assertEquals(entry.toString().indexOf(word), entry.getSpanStart(span));
	}

	@Test
	public void startsOnLogScreen() {
		MainActivity activity = start().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("log") instanceof LogFragment);
		assertEquals(0, Launch.entries(activity).getCount());
	}

	@Test
	public void attachesAndOnDestroyDetachesAndUnbinds() {
		ActivityController<MainActivity> controller = start();
		ListAdapter entries = Launch.entries(controller.get());
		service.engine_log("EVENT: CONNECTED");
		assertEquals(1, entries.getCount());
		controller.destroy();
		service.engine_log("EVENT: CONNECTED");
		// After destroy the second line no longer reaches the adapter, so the count stays 1.
		// Exactly one connection was unbound.
		assertEquals(1, entries.getCount());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void serviceLineShowsAsTimestampedEntry() {
		MainActivity activity = start().get();
		service.engine_log("EVENT: CONNECTED");
		Spanned entry = (Spanned) Launch.entries(activity).getItem(0);
		// The entry text is the failure message, so a mismatch shows what was actually displayed.
		assertTrue(entry.toString(), entry.toString().matches(TIME + "Connected"));
		assertBoldFrom("Connected", entry);
	}

	@Test
	public void clearLogFromMenuLeavesOnlyLogCleared() {
		MainActivity activity = start().get();
		// A single call carries two lines split by a newline. Clearing must drop both and leave
		// only its own note.
		service.engine_log("EVENT: RESOLVE\nEVENT: CONNECTED");
		shadowOf(activity).clickMenuItem(R.id.clear_log);
		assertEquals(List.of("Log cleared"), texts(activity));
	}

	@Test
	public void startLineAddsItsTwoEntries() {
		// One engine line here expands into two entries, in this order.
		assertEquals(List.of("Starting VPN service", "Service started"), shown("OpenVPN Start"));
	}

	@Test
	public void proxyLineKeepsItsTextAfterBoldStatus() {
		MainActivity activity = start().get();
		// The trailing " FROM PROXY" is dropped and "Status: " is put before the HTTP text, which
		// is what the assertions below expect.
		service.engine_log(": HTTP/1.1 200 Connection established FROM PROXY");
		Spanned entry = (Spanned) Launch.entries(activity).getItem(0);
		assertTrue(entry.toString().endsWith(" Status: HTTP/1.1 200 Connection established"));
		assertBoldFrom("Status", entry);
	}

	@Test
	public void unknownLineAddsNothing() {
		// Lines the log screen does not recognise produce no entry at all, not a raw copy.
		assertEquals(List.of(), shown("Frame=512/2048/512 mssfix-ctrl=1250"));
	}

	@Test
	public void specificEventAddsOneEntry() {
		MainActivity activity = start().get();
		service.engine_log("EVENT: WAIT_PROXY");
		service.engine_log("EVENT: RECONNECTING");
		assertEquals(List.of("Waiting for proxy", "Reconnecting"), texts(activity));
	}

	@Test
	public void historyShowsOnceBound() {
		// These lines are logged before any activity exists, so they can only appear through the
		// service's kept history once the screen binds.
		service.engine_log("EVENT: RESOLVE");
		service.engine_log("EVENT: CONNECTED");
		assertEquals(List.of("Resolving server host", "Connected"), texts(start().get()));
	}

	@Test
	public void unbindsWhenGoneBeforeConnection() {
		Application app = RuntimeEnvironment.getApplication();
		// Makes bindService report failure for this component, so no connection ever arrives.
		// Destroying the activity must still unbind exactly once.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, OpenVPNService.class));
		start().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
