package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to a destination path with an HTTP GET, reporting progress. A partial file
 * left there is resumed with a Range request. pause() and cancel() stop the transfer and keep what
 * was received. The transfer runs on a thread of its own, so that the background worker stays free
 * for the progress it is told about.
 */
public class KCDownloadFileOperation extends KCBaseOperation<KCDownloadFileOperation, KCDownloadFileOperation.Response> {

    public static final String TAG = KCDownloadFileOperation.class.getSimpleName();

    /** Progress is reported at most this often, and once at the end. */
    private static final long PROGRESS_INTERVAL_MS = 100;

    public static class Response {
    }

    public interface Listener extends KCBaseOperation.Listener<KCDownloadFileOperation, Response> {

        void onProgress(@NonNull KCDownloadFileOperation operation, long received, long total);
    }

    private String downloadUrl;

    private String destinationPath;

    public KCDownloadFileOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    public void setDownloadUrl(@NonNull String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDestinationPath(@NonNull String destinationPath) {
        this.destinationPath = destinationPath;
    }

    /** Stops the transfer, keeping what was received. */
    public void pause() {
        cancel();
    }

    @Override
    public void execute() {
        new Thread(this::download, TAG).start();
    }

    private void download() {
        final File file = new File(destinationPath);
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            long received = file.length();
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (received > 0) {
                connection.setRequestProperty("Range", "bytes=" + received + "-");
            }
            final int code = connection.getResponseCode();
            // A server that ignores the Range sends the whole file again.
            if (code == HttpURLConnection.HTTP_OK) {
                received = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                triggerFailure(code, "Download of " + downloadUrl + " failed with HTTP " + code);
                return;
            }
            final long length = connection.getContentLengthLong();
            final long total = length < 0 ? -1 : received + length;
            Log.d(TAG, "GET " + downloadUrl + " from byte " + received + " of " + total);

            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, received > 0)) {
                final byte[] buffer = new byte[16384];
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    received += read;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        notifyProgress(received, total);
                    }
                }
            }
            if (isCancelled()) {
                return;
            }
            notifyProgress(received, total);
            triggerSuccess(new Response());
        } catch (IOException e) {
            triggerFailure(TAG, "Download of " + downloadUrl + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyProgress(final long received, final long total) {
        final KCBaseOperation.Listener<KCDownloadFileOperation, Response> listener = getListener();
        if (listener instanceof Listener) {
            mKCCtx.getMainHandler().post(() -> ((Listener) listener).onProgress(this, received, total));
        }
    }

    @Override
    public void finish() {
    }
}
