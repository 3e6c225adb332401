/*
 * Fetches a URL with a blocking GET and streams the body in 4096-byte chunks to onData. start
 * resets the timeout and state flags, runs download on the calling thread, and passes the result
 * to abort. shouldContinue and onData are public hooks that stop the transfer by returning false.
 * Their base versions keep going while finished is false.
 */
package com.cmcm.dmc.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {


    /**
     * Reset to 10 seconds by each start and used for both the connect and read timeouts.
     */
    private int timeoutMillis = DEFAULT_TIMEOUT;
    private boolean aborted;

    private boolean finished;


    String url;

    /**
     * Synchronized so that the flag written in start is seen by the checks made during download.
     */
    private synchronized boolean isFinished() {
        return finished;
    }

    private synchronized void setAborted(boolean isAborted) {
        aborted = isAborted;
    }

    /**
     * Blocks the calling thread for the whole transfer.
     */
    final void start(String url) {
        this.url = url;
        timeoutMillis = DEFAULT_TIMEOUT;
        synchronized (this) {
            setAborted(false);
            finished = false;
        }
        abort(download());
    }

    public boolean shouldContinue(HttpURLConnection connection) {
        return !isFinished();
    }

    private boolean isResponseOk(HttpURLConnection connection) {
        if (isFinished()) {
            return false;
        }
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
        }
        return true;
    }

    private static final int DEFAULT_TIMEOUT = 10 * 1000;


    /**
     * An override consumes each chunk. Only length bytes from offset are valid, and the same
     * buffer is refilled by the next read.
     */
    public boolean onData(HttpURLConnection connection, byte[] data, int offset, int length) {
        return !isFinished();
    }

    public void abort(boolean success) {
        setAborted(success);
    }
    private boolean download(){
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        byte[] buffer = null;
        boolean success = false;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(false);

            // Checked after configuring but before connecting, so a hook can cancel before any
            // network traffic.
            if (!shouldContinue(connection)) {
                return false;
            }

            connection.connect();
            // getInputStream throws on an error status; the catch below logs it and leaves success
            // false.
            inputStream = connection.getInputStream();

            if (!isResponseOk(connection)) {
                return false;
            }

            buffer = new byte[4096];
            int available;
            // The loop ends at end of stream, when read returns -1.
            while ((available = inputStream.read(buffer)) > 0) {
                if (!onData(connection, buffer, 0, available)) {
                    return false;
                }
            }
            // Reached only after the whole body has been handed to onData; every early return and
            // every exception leaves success false.
            success = true;
        } catch (Exception e) {
            DmcLog.logMessage("HttpDownloader", "failed to download : " + e.getMessage());
        } finally {
            // Cleanup runs on every path, including the early returns above.
            DeviceUtils.closeQuietly(inputStream);
            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch(Exception e) {

                }
                // Outside the try: getInputStream throws again after an error status.
                connection.disconnect();
            }
        }
        return success;
    }


}
