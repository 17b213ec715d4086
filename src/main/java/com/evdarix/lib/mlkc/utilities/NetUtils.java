/*
 * Downloads the body of a URL as a String on a worker thread, bypassing caches and giving up after
 * a 2 s connect or 4 s read timeout; any failure, from a malformed URL to a network error, yields
 * null.
 */
package com.evdarix.lib.mlkc.utilities;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetUtils {

    @Nullable
    @WorkerThread
    public static String recoverUrlContent(String urlStr) {
        String results = null;
        try {
            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(4000);
            InputStream inputStream = urlConnection.getInputStream();
            results = StreamUtils.toString(inputStream);

        } catch (Exception ioEx) {
            results = null;
        }

        return results;
    }
}
