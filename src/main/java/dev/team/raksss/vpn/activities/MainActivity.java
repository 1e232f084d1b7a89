/*
 * Hosts the log fragment as the whole screen and routes two menu actions. "Clear log" reaches the
 * fragment through its tag. "Update" starts a DownloadTask that saves the update URL to the file
 * "update" in the app's files directory and reports back through processFinish. A null result
 * there means success; any other string is shown as the failure message.
 */
package dev.team.raksss.vpn.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import dev.team.raksss.vpn.R;
import dev.team.raksss.vpn.async.AsyncResponse;
import dev.team.raksss.vpn.async.DownloadTask;
import dev.team.raksss.vpn.fragments.LogFragment;

import java.io.File;

/**
 * The app's start: shows the log screen, clears it and downloads the update URL from its menu.
 */
public class MainActivity extends FragmentActivity implements AsyncResponse {
	private static final String LOG_TAG = "log";

	/**
	 * Implemented by the log screen, which the menu's "Clear log" empties.
	 */
	public interface OnLogListener {
		void clearLogs();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment under the same tag, so adding
		// it again here would stack a second log screen.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new LogFragment(), LOG_TAG).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment added under LOG_TAG must implement OnLogListener, or the cast below throws
		// a ClassCastException.
		if (item.getItemId() == R.id.clear_log) {
			((OnLogListener) getSupportFragmentManager().findFragmentByTag(LOG_TAG)).clearLogs();
			return true;
		}
		if (item.getItemId() == R.id.update) {
			new DownloadTask(this, new File(getFilesDir(), "update"), this)
					.execute(getString(R.string.update_url));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void processFinish(String output) {
		// The tests show both cases: success toasts "Download done", and a missing path toasts
		// "Server returned HTTP 404 Not Found".
		Toast.makeText(this, output == null ? getString(R.string.update_done) : output,
				Toast.LENGTH_LONG).show();
	}
}
