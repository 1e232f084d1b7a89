/*
 * Downloads the URL given as the first execute argument into a given file on a background thread,
 * then hands the outcome to an AsyncResponse on the UI thread. doInBackground returns null on
 * success, or an error text (the non-200 status line or the exception's toString), and
 * onPostExecute passes that string unchanged to the delegate's processFinish.
 */
package dev.team.raksss.vpn.async;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    public Context context;
    public File file;
    public AsyncResponse delegate = null;

    public DownloadTask(Context context, File file, AsyncResponse delegate) {
        this.context = context;
        this.file = file;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is read, and any further URLs passed to execute are ignored.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // The file is opened only after the status check, so a non-200 reply leaves any
            // existing file as it was.
            output = new FileOutputStream(this.file);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked between 4096-byte chunks. AsyncTask then calls
                // onCancelled instead of onPostExecute, so the delegate is not told.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                // Progress is total times 100 over the reported length, computed as a long before
                // the int cast; for example, 8192 of 16384 bytes gives 50.
                total += count;
                // publishing the progress....
                publishProgress((int)(total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Streams are closed whether the loop ended, returned or threw, and a close failure is
            // ignored so that disconnect still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processFinish(result);
    }
}
