package dev.team.raksss.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import dev.team.raksss.vpn.activities.MainActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private HttpServer server;
	private MainActivity activity;

	@Before
	public void setUp() {
		Launch.bindService();
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/** Picks Update from the menu against a server on the update URL's port and returns the toast. */
	private String update(byte[] body) throws Exception {
		URL url = new URL(activity.getString(R.string.update_url));
		// The host of update_url is ignored and only its port is used. The URL must name a port
		// explicitly, since getPort returns -1 otherwise and the socket address rejects it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		// A null body registers no handler, so the server answers every path with 404.
		if (body != null)
			server.createContext(url.getPath(), exchange -> {
				// The declared length equals the body length, so the client reads exactly these
				// bytes.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		server.start();
		shadowOf(activity).clickMenuItem(R.id.update);
		Launch.awaitToast();
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port at once for the next test, which binds the same
		// one.
		server.stop(0);
	}

	@Test
	public void updateSavesServedBytesAndSaysDone() throws Exception {
		byte[] body = "served update\n".getBytes(StandardCharsets.UTF_8);
		assertEquals("Download done", update(body));
		assertArrayEquals(body, Files.readAllBytes(new File(activity.getFilesDir(), "update").toPath()));
	}

	@Test
	public void missingPathShowsServerError() throws Exception {
		assertEquals("Server returned HTTP 404 Not Found", update(null));
		// Only one toast appears, so the error is reported once and no "done" toast follows it.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
