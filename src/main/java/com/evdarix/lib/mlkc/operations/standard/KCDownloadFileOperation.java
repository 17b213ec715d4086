package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Downloads one file to a destination path, reporting progress. Smallest version, so that
 * KCDownloadIssueReleaseOperation compiles: the transfer belongs to the download job, which is not
 * in the build yet, so it fails.
 */
public class KCDownloadFileOperation extends KCBaseOperation<KCDownloadFileOperation, KCDownloadFileOperation.Response> {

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
        triggerFailure("Downloading " + downloadUrl + " to " + destinationPath + " is not available in this build");
    }

    @Override
    public void finish() {
    }
}
