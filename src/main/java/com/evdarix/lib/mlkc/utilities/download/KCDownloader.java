package com.evdarix.lib.mlkc.utilities.download;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Base of the threaded downloaders: downloads mURL into mOutputFolder + mFileName on its own
 * thread (run(), written by the subclass), with DownloadThreads each writing one byte range.
 * Observers are told of each change of state, size or progress.
 */
@SuppressWarnings("deprecation")
public abstract class KCDownloader extends Observable implements Runnable {

    public static final String TAG = KCDownloader.class.getSimpleName();

    public static final int DOWNLOADING = 0;
    public static final int COMPLETED = 2;
    public static final int ERROR = 4;

    public final KCContext mKCCtx;
    public final URL mURL;
    /** mOutputFolder + mFileName is the file's path. */
    public final String mOutputFolder;
    public final String mFileName;
    /** The size of the file, -1 until known. */
    public long mFileSize = -1;
    public long mDownloaded = 0;
    /** DOWNLOADING, COMPLETED or ERROR; the range threads read while it is DOWNLOADING. */
    public volatile int mState = DOWNLOADING;
    public final List<DownloadThread> mListDownloadThread = new ArrayList<>();

    public KCDownloader(@NonNull KCContext kcCtx, @NonNull URL url, @NonNull String outputFolder, int numberOfThreads, @NonNull String fileName) {
        this.mKCCtx = kcCtx;
        this.mURL = url;
        this.mOutputFolder = outputFolder;
        this.mFileName = fileName;
    }

    /** Starts (or resumes) the download on a new thread. */
    public void download() {
        setState(DOWNLOADING);
        new Thread(this, TAG).start();
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setState(int state) {
        mState = state;
        stateChanged();
    }

    /** Counts bytes written by a range thread. */
    public synchronized void downloaded(int count) {
        mDownloaded += count;
        stateChanged();
    }

    public void stateChanged() {
        setChanged();
        notifyObservers();
    }

    public void noFreeSpace() {
        Log.e(TAG, "Not enough free space in " + mOutputFolder + " for " + mFileName);
        setState(ERROR);
    }

    public void externalStorageNotMounted() {
        Log.e(TAG, "External storage " + mOutputFolder + " is not mounted");
        setState(ERROR);
    }

    /**
     * Downloads the bytes mStartByte to mEndByte (to the end when mEndByte is 0) of mURL into
     * mOutputFile, on its own thread, started at once.
     */
    public abstract static class DownloadThread implements Runnable {
        public final int mThreadID;
        public final URL mURL;
        public final String mOutputFile;
        public long mStartByte;
        public final long mEndByte;
        public volatile boolean mIsFinished = false;
        private Thread mThread;

        public DownloadThread(int threadID, URL url, String outputFile, long startByte, long endByte) {
            this.mThreadID = threadID;
            this.mURL = url;
            this.mOutputFile = outputFile;
            this.mStartByte = startByte;
            this.mEndByte = endByte;
            download();
        }

        public boolean isFinished() {
            return mIsFinished;
        }

        public void download() {
            mThread = new Thread(this, TAG + "-" + mThreadID);
            mThread.start();
        }

        /** Waits for the thread to end. */
        public void waitFinish() throws InterruptedException {
            mThread.join();
        }
    }
}
