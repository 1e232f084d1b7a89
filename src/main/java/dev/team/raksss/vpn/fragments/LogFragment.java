/*
 * Binds to OpenVPNService and shows its log output in a list as short, time-stamped HTML entries.
 * When the binding completes, the fragment attaches itself as a service client and replays the
 * service's stored history; later lines arrive through log(). Both paths go through showLog, which
 * maps known keywords in each line to fixed messages. addLog appends those messages to the
 * adapter's backing list and scrolls to the end. clearLogs, called from the host activity, resets
 * the list, and onDestroy detaches from the service and unbinds.
 */
package dev.team.raksss.vpn.fragments;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dev.team.raksss.vpn.R;
import dev.team.raksss.vpn.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;

import net.openvpn.openvpn.OpenVPNService;

public class LogFragment extends Fragment implements OpenVPNService.EventReceiver, View.OnClickListener, MainActivity.OnLogListener {
	private static final String TAG = "LogFragment";

	private ArrayList<Spanned> logEntries;
	private ListView list;
	private LogAdapter adapter;
	/**
	 * Twelve-hour time with an AM/PM marker, such as [03:05 PM], which addLog puts before every
	 * entry.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("[hh:mm aa]");
	/**
	 * While this is non-null, showLog displays nothing and log() collects incoming messages here.
	 */
	private ArrayList<OpenVPNService.LogMsg> pause_buffer;
	private OpenVPNService mBoundService=null;

	private View v;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to the service's LocalBinder to reach the service instance
			// directly.
			mBoundService = ((OpenVPNService.LocalBinder) service).getService();
			mBoundService.client_attach(LogFragment.this);
			// History is replayed only now, because log_history returns null until mBoundService
			// has been set above.
			post_bind();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes log_history return null and makes doUnbindService skip
			// client_detach.
			mBoundService = null;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doBindService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// The inflated view, with its list and entries, is reused across view recreation.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_log, container, false);

			list = v.findViewById(R.id.log_list);
			logEntries = new ArrayList<>();
			adapter = new LogAdapter(getActivity(), logEntries);

			list.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "LOG: onDestroy");
		super.onDestroy();
		stop();
	}

	private void doBindService() {
		// BIND_AUTO_CREATE starts the service if it is not running. The matching unbind happens in
		// onDestroy through stop.
		getActivity().bindService(new Intent(getActivity(), OpenVPNService.class)
						.setAction("net.openvpn.openvpn.BIND"),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	private ArrayDeque<OpenVPNService.LogMsg> log_history() {
		if (mBoundService != null)
			return mBoundService.log_history();
		else
			return null;
	}

	private void doUnbindService() {
		Log.d(TAG, "CLIBASE: doUnbindService");
		// Detaches only where attached, but always unbinds what onCreate bound.
		if (mBoundService != null) {
			mBoundService.client_detach(this);
			mBoundService = null;
		}
		getActivity().unbindService(mConnection);
	}

	static class LogAdapter extends ArrayAdapter<Spanned> {
		LogAdapter(Context context, ArrayList<Spanned> entries) {
			super(context, R.layout.layout_log, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for each position and convertView is not reused; the row's
			// own text can scroll.
			View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_log, parent, false);
			TextView logText = v.findViewById(R.id.logText);
			logText.setMovementMethod(ScrollingMovementMethod.getInstance());
			logText.setText(getItem(position));

			return v;
		}

		void toBottom(final ListView listView) {
			// Posting delays the scroll until after the current UI work, so the list has already
			// handled the data change that addLog just signalled.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(getCount() - 1);
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
    }

	private void addLog(String log) {
		// Empty text adds nothing. Other text gets a time stamp and is parsed as HTML, so the <b>
		// prefixes from showLog render the message in bold.
		if (!log.equals("")) {
			logEntries.add(Html.fromHtml(dateFormat.format(new Date()) + " " + log));
			adapter.notifyDataSetChanged();
			adapter.toBottom(list);
		}
	}

	/**
	 * The service history is added to the on-screen list as new lines are.
	 */
	private void refresh_log_view() {
		ArrayDeque<OpenVPNService.LogMsg> q = log_history();
		if (q != null) {
			for (OpenVPNService.LogMsg m : q) {
				showLog(m);
			}
		}
	}

	@Override
	public void event(OpenVPNService.EventMsg m) {

	}

	// Shows the message unless logging is paused; while paused it is buffered.
	@Override
	public void log(OpenVPNService.LogMsg m) {
		showLog(m);
		if (pause_buffer != null)
			pause_buffer.add(m);
	}

	private void showLog(OpenVPNService.LogMsg m) {
		if (pause_buffer == null) {
			// Each line is tested against every pattern, so one line can add several entries; a
			// general pattern is tested only when the more specific one before it did not match.
			for (String line : m.line.split("\n")) {
				if (line.contains("OpenVPN Start"))	{
					addLog("Starting VPN service");
					addLog("<b>Service started");
				}
				// Drops " FROM PROXY" and keeps the rest after "Status"; for example, "HTTP/1.1
				// 200 OK FROM PROXY" becomes a bold "StatusHTTP/1.1 200 OK".
				if (line.contains("FROM PROXY")) addLog("<b>Status" + line.replace(" FROM PROXY",""));
				if (line.contains("RESOLVE")) addLog("Resolving server host");
				// A line with "WAIT_PROXY" can also contain "EVENT: WAIT", and the else keeps it
				// from also adding "Waiting for server reply".
				if (line.contains("WAIT_PROXY")) addLog("Waiting for proxy");
				else if (line.contains("EVENT: WAIT")) addLog("Waiting for server reply");
				if (line.contains("SSL Handshake:")) addLog("<b>" + line);
				if (line.contains("EVENT: RECONNECTING")) addLog("Reconnecting");
				else if (line.contains("CONNECTING")) addLog("Connecting");
				if (line.contains("VERIFY OK")) addLog(line);
				if (line.contains("GET_CONFIG")) addLog("connecting to server");
				if (line.contains("PUSH_REQUEST")) addLog("Pushing request to server");
				if (line.contains("EVENT: AUTH_FAILED")) addLog("Server problem - please choose another server");
				if (line.contains("ASSIGN_IP"))	addLog("Assigning IP address");
				if (line.contains("EVENT: CONNECTED")) addLog("<b>Connected");
				// A disconnect line does not contain "EVENT: CONNECTED", so it adds only
				// "Disconnecting" and not "Connected".
				if (line.contains("DISCONNECTED")) addLog("Disconnecting");
				if (line.contains("OpenVPN Stop")) {
					addLog("Stopping VPN service");
					addLog("<b>Service stopped");
				}
				if (line.contains("EVENT: PROFILE_NOT_FOUND")) addLog("<b>Server is empty");
			}
		}
	}

	private void stop() {
		doUnbindService();
	}

	@Override
	public PendingIntent get_configure_intent(int request_code) {
		// No configure intent is offered to the service.
		return null;
	}

	private void post_bind() {
		Log.d(TAG, "LOG: post_bind");
		refresh_log_view();
	}

	@Override
	public void clearLogs() {
		// Right after the clear, a "Log cleared" entry is added, so the list is never left empty
		// after clearLogs.
		logEntries.clear();
		addLog("Log cleared");
		adapter.notifyDataSetChanged();
	}

}
