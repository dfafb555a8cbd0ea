/*
 * Downloads one URL to a local file on an AsyncTask and reports the outcome to a DownloadListener
 * on the main thread. downloadFile returns null on success and an error text otherwise.
 * onPostExecute maps null to onSuccess and any text to onFailure, passing on only the file path.
 * The optional cookie and userAgent fields must be set before execute, since the background thread
 * reads them when it opens the connection.
 */
package com.dalronia.mapp.data;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Downloader {

    public interface DownloadListener {
        void onSuccess(String filePath);

        void onFailure(String filePath);
    }

    public static final class DownloadTask extends AsyncTask<Object, Object, String> {

        /**
         * Left null, the matching request header is not sent.
         */
        public String cookie;
        public String userAgent;
        private String url;
        private String filePath;
        private DownloadListener listener;

        public DownloadTask(String url, String filePath, DownloadListener listener) {
            this.url = url;
            this.filePath = filePath;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] arg0) {
            return downloadFile();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                listener.onSuccess(filePath);
            } else {
                listener.onFailure(filePath);
            }
        }

        private String downloadFile() {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection httpConnection = null;

            try {
                URL downloadUrl = new URL(this.url);
                httpConnection = (HttpURLConnection) downloadUrl.openConnection();

                if (cookie != null) {
                    // Pass the cookies through to the download connection as well
                    httpConnection.setRequestProperty("Cookie", cookie);
                }
                if (userAgent != null) {
                    httpConnection.setRequestProperty("User-Agent", userAgent);
                }

                // Connect timeout is set to 30 seconds
                httpConnection.setConnectTimeout(30000);
                httpConnection.connect();

                // Only 200 counts as success; any other code, such as 404 or 206, returns a
                // failure text before the output file is opened, so no file is written.
                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + httpConnection.getResponseCode()
                            + " " + httpConnection.getResponseMessage();
                }

                inputStream = httpConnection.getInputStream();
                outputStream = new FileOutputStream(this.filePath);

                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    // Cancellation is checked between 4096-byte chunks; AsyncTask then calls
                    // onCancelled instead of onPostExecute, so the listener is not called.
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }
                    outputStream.write(data, 0, count);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Streams are closed before disconnect, and a close error is swallowed so
                // disconnect still runs.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            return null;
        }
    }
}
