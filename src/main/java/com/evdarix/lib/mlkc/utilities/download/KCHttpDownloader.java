package com.evdarix.lib.mlkc.utilities.download;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.StorageUtils;
import com.evdarix.lib.mlkc.utilities.general.KCFile;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * DownloadManager without using Android DownloadManager
 */
public final class KCHttpDownloader extends KCDownloader {

  public final static String TAG = KCHttpDownloader.class.getSimpleName();

  public boolean performHeadRequest = false;
  
  public boolean validateLength = false;

  /**
   * @param url Download url
   * @param outputFolder Download will be inside this folder
   * @param numberOfThread Number of parallel download
   * @param fileName Download file name
   */
  public KCHttpDownloader(@NonNull final KCContext kcCtx, @NonNull final URL url, @NonNull final String outputFolder, final int numberOfThread, @NonNull final String fileName, Boolean validate) {
    super(kcCtx, url, outputFolder, numberOfThread, fileName);
    
    this.validateLength = validate;

    // The constructor starts the download itself, so validateLength is assigned before download()
    // is called.
    download();
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    try {
      Log.d(TAG, "Download url: " + mURL.toString());
      
      if (this.performHeadRequest == true){

        HttpsURLConnection httpsConnection = (HttpsURLConnection) mURL.openConnection();
        connection = httpsConnection;
        connection.setRequestMethod("HEAD");
        connection.setConnectTimeout(10000);
        connection.connect();
        
        // Response checking
        int responseCode = connection.getResponseCode();
        // Integer division keeps only the hundreds digit, so any 2xx status passes: 200/100 = 2
        // and 206/100 = 2.
        if ((responseCode / 100) != 2) {
          this.fail("response code: " + connection.getResponseCode());
        }
        
        // getContentLength() returns -1 when the length is unknown, so only a value of 1 or more
        // passes the check below.
        int contentLengthValidated = connection.getContentLength();
        
        if (this.validateLength && contentLengthValidated < 1) {
          this.fail("contentLength: " + contentLengthValidated);
        }
        
        // Clearing the reference means the finally block only disconnects a connection left open
        // by an exception.
        connection.disconnect();
        connection = null;

        // Can be executed only 1 time
        if (mFileSize == -1) {
          mFileSize = contentLengthValidated;
          stateChanged();
          Log.d(TAG, "File size: " + mFileSize);
        }
      }

      // The same state value 0 also keeps each thread's read loop running.
      if (mState == 0) {
        /**
         * If Download class is just created & didn't have existing threads
         */
        if (mListDownloadThread.size() == 0) {
          
          int startFirstByte = 0;
          
          /**
           * Resume from an existing file with the same name, unless its size is 4096, zero
           * or the full file size, in which case it is deleted
           **/
          File file = new File(mOutputFolder + mFileName);
          if (file.exists()) {
            
            startFirstByte = (int) file.length();
            if (startFirstByte == 4096 || startFirstByte == this.getFileSize()) {
              startFirstByte = 0;
            }
            if (startFirstByte == 0) {
              KCFile.deleteRecursive(mKCCtx, file);
            }
            // The bytes already on disk count as downloaded, so progress resumes from the existing
            // length.
            mDownloaded = startFirstByte;
          }
          
          Log.d(TAG, "startFirstByte: " + startFirstByte);

          // An end byte of 0 asks for an open range, so this single thread fetches from
          // startFirstByte to the end of the file.
          mListDownloadThread.add(new RangeDownloadThread(1, mURL, mOutputFolder + mFileName, startFirstByte, 0));
        }
        /**
         * If we have existing Download, this happen usually when we resume download, just call already existing 
         * download thread
         **/
        else {
          for (int i = 0; i < mListDownloadThread.size(); i++) {
            if (mListDownloadThread.get(i).isFinished() == false) {
              mListDownloadThread.get(i).download();  
            }
          }
        }
        
        /**
         * Waiting all threads finished
         **/
        for (int j = 0; j < mListDownloadThread.size(); j++) {
          // Blocks until every range thread has ended, so the state check below sees the result of
          // all of them.
          mListDownloadThread.get(j).waitFinish();
        }
        
        // A thread that failed has already set state 4 through fail(), so this check keeps that
        // state from being replaced by 2.
        if (this.mState == 0) {
          this.setState(2);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      this.fail(e.getMessage());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Any state other than 0 stops the read loops in RangeDownloadThread after the current buffer.
   */
  public final void fail(final String message) {
    Log.e(TAG, "Error " + message);

    this.setState(4);
  }

  /**
   * Downloads a byte range of the url into the output file.
   */
  public class RangeDownloadThread extends DownloadThread {

    public RangeDownloadThread(int threadID, URL url, String outputFile, long startByte, long endByte) {
      super(threadID, url, outputFile, startByte, endByte);
    }

    @Override
    public void run() {
      BufferedInputStream in = null;
      RandomAccessFile raf = null;

      try {
        /**
         * Open connection to URL
         */
        HttpsURLConnection httpsConnection = (HttpsURLConnection) mURL.openConnection();

        /**
         * Set the range of byte to download
         */
        String byteRange = mStartByte + "-" + mEndByte;
        // An end of 0 means "to the end": a start of 1000 sends "bytes=1000-" instead of
        // "bytes=1000-0".
        if (mEndByte == 0) {
          byteRange = mStartByte + "-";
        }
        httpsConnection.setRequestProperty("Range", "bytes=" + byteRange);
        Log.d(KCHttpDownloader.getTag(), "Bytes: " + byteRange);

        /**
         * Connect to server
         */

        httpsConnection.connect();
        
        int responseCode = httpsConnection.getResponseCode();
        if ((responseCode / 100) != 2) {
          KCHttpDownloader.reportError(KCHttpDownloader.this, "download response: " + httpsConnection.getResponseCode());
        }
        // A 200 answer to a range request carries the whole body, so it is written from the start.
        if (responseCode == HttpURLConnection.HTTP_OK && mStartByte > 0) {
          KCHttpDownloader.this.mDownloaded -= mStartByte;
          mStartByte = 0;
        }

        int contentLength = httpsConnection.getContentLength();
        File outputDir = new File(KCHttpDownloader.this.mOutputFolder);

        if (contentLength < 1) {
          KCHttpDownloader.reportError(KCHttpDownloader.this, "contentLength: " + contentLength);
        }
        else if (contentLength > outputDir.getFreeSpace()) {
          if (StorageUtils.isExternalStorageRemovable(outputDir) && !StorageUtils.isExternalStorageMounted(outputDir)) {
            KCHttpDownloader.this.externalStorageNotMounted();
          }
          else {
            KCHttpDownloader.this.noFreeSpace();
          }
        }

        // Can be executed only 1 time
        if (KCHttpDownloader.this.mFileSize == -1) {
          // On a resumed range the server reports only the remaining bytes. A start of 1000 with a
          // Content-Length of 5000 gives a total of 6000.
          KCHttpDownloader.this.mFileSize = mStartByte + contentLength;
          KCHttpDownloader.this.stateChanged();
          Log.d(KCHttpDownloader.getTag(), "File size: " + KCHttpDownloader.this.mFileSize);
        }

        /**
         * Open in stream
         */
        in = new BufferedInputStream(httpsConnection.getInputStream());
        Log.d(KCHttpDownloader.getTag(), "Download start byte: " + mStartByte);
        /**
         * Open out stream
         */
        raf = new RandomAccessFile(mOutputFile, "rw");
        // Writing at the start byte places the range in position, so resumed data follows what is
        // already on disk.
        raf.seek(mStartByte);

        int BUFFER_SIZE = 4096;

        byte[] data = new byte[BUFFER_SIZE];
        int numRead;

        // The state is checked before every read, so a failure from any thread stops writing
        // within one buffer.
        while (KCHttpDownloader.this.mState == 0) {
          // Read byte from input stream
          numRead = in.read(data, 0, BUFFER_SIZE);
          // Check if end of file reached
          if (numRead == -1) {
            break;
          }
          // Write byte to output file
          raf.write(data, 0, numRead);

          // Advancing the start byte lets a later download() of this thread request only the bytes
          // not yet written.
          mStartByte += numRead;
          KCHttpDownloader.this.downloaded(numRead);
        }
        
        // A thread is marked finished only on a clean end. The resume path in run() restarts only
        // threads that are not finished.
        if (KCHttpDownloader.this.mState == 0) {
          mIsFinished = true;  
        }  
      }
      catch (Exception ex) {
        KCHttpDownloader.reportError(KCHttpDownloader.this, ex.getLocalizedMessage());
      }
      finally {
        try {
          if (raf != null) {
            raf.close();
          }
        }
        catch (IOException ex) {
          Log.w(KCHttpDownloader.getTag(), ex.getLocalizedMessage());
        }

        try {
          if (in != null) {
            in.close();
          }
        }
        catch (IOException ex) {
          Log.d(KCHttpDownloader.getTag(), ex.getLocalizedMessage());
        }
      }

      Log.d(KCHttpDownloader.getTag(), "End thread " + mThreadID);
    }
  }

  public void setPerformHeadRequest(boolean performHeadRequest) {
    this.performHeadRequest = performHeadRequest;
  }

  public static void reportError(KCHttpDownloader kcHttpDownloader, String localizedMessage) {
    kcHttpDownloader.fail(localizedMessage);
  }

  /**
   * @return utilized tag
   */
  public static String getTag() {
    return TAG;
  }
}
