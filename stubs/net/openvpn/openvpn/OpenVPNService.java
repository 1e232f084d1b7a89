/*
 * Stand-in for OpenVPN's engine service, which no package registry serves. It makes no VPN
 * connection: it keeps the engine's log lines that engine_log() is handed, and hands each to the
 * attached clients, with only the members that the app calls.
 */
package net.openvpn.openvpn;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class OpenVPNService extends Service {
	public interface EventReceiver {
		void event(EventMsg m);

		void log(LogMsg m);

		PendingIntent get_configure_intent(int request_code);
	}

	public static class LogMsg {
		public String line;
	}

	public static class EventMsg {
	}

	public class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final ArrayDeque<LogMsg> history = new ArrayDeque<>();
	private final ArrayList<EventReceiver> clients = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void client_attach(EventReceiver receiver) {
		clients.add(receiver);
	}

	public void client_detach(EventReceiver receiver) {
		clients.remove(receiver);
	}

	public ArrayDeque<LogMsg> log_history() {
		return history;
	}

	/** How the engine's log lines reach the service: kept in the history and handed to each client. */
	public void engine_log(String line) {
		LogMsg m = new LogMsg();
		m.line = line;
		history.add(m);
		for (EventReceiver client : new ArrayList<>(clients))
			client.log(m);
	}
}
