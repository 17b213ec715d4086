/*
 * Keeps app files under generated names in the app's private files directory and deletes files and
 * folders depth-first. A logical path is turned into a file name by getHashedFile; loadString and
 * saveString both go through it, so the same path always reaches the same file. saveString deletes
 * the old file before writing, which makes a null value act as removal. The deletion methods only
 * log failures and never throw.
 */
package com.evdarix.lib.mlkc.utilities.general;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static utilities about File management.
 */
public final class KCFile {

  public final static String TAG = KCFile.class.getSimpleName();

  // ----- File association -----

  @NonNull
  public static File getHashedFile(final Context context, final String fileName) {
    // Formatting with a null Locale applies no localization; the formatted text is passed to
    // KCMD5.encode, and its result becomes the file name inside getFilesDir().
    return new File(context.getFilesDir(), KCMD5.encode(String.format((Locale) null, "filepath ~ %s", fileName)));
  }

  // ----- Reading / writing -----

  public static void deleteRecursive(@NonNull final KCContext kcCtx, @NonNull final String path) {
    Log.i(TAG, String.format((Locale) null, "Delete: %s", path));

    // The String overload only logs the path and then deletes through the File overload.
    deleteRecursive(kcCtx, new File(path));
  }

  @Nullable
  public static String loadString(@NonNull KCContext kcCtx, @NonNull final String filepath) {
    final File jsonPrefFile = getHashedFile(kcCtx.getAndroidContext(), filepath);

    // A missing path, or one that names a directory, gives null rather than an exception.
    if (jsonPrefFile.isFile() == false) {
      return null;
    }

    try (FileInputStream inputStream = new FileInputStream(jsonPrefFile)) {
      // The file is decoded with the platform default charset, the same one saveString writes
      // with.
      return IOUtils.toString(inputStream, Charset.defaultCharset());
    }
    catch (IOException e) {
      Log.e(TAG, e.getLocalizedMessage());

      return null;
    }
  }

  public static void saveString(@NonNull final KCContext kcCtx, @NonNull final String filepath, @Nullable final String value) {
    final File jsonPrefFile = getHashedFile(kcCtx.getAndroidContext(), filepath);

    // The old file is removed first, so a null value leaves nothing on disk.
    deleteRecursive(kcCtx, jsonPrefFile);

    if (value == null) {
      return;
    }

    try {
      // The final false means overwrite, not append.
      FileUtils.writeStringToFile(jsonPrefFile, value, Charset.defaultCharset(), false);
    }
    catch (IOException e) {
      Log.e(TAG, e.getLocalizedMessage());
    }
  }

  // ----- Deletion -----

  public static void deleteRecursive(@NonNull final KCContext kcCtx, @NonNull final File directory) {
    if (directory.isDirectory()) {
      File[] children = directory.listFiles();

      // listFiles() returns null when the directory cannot be listed; that is logged, and the
      // directory delete below is still attempted.
      if (children != null) {
        for (File child : children) {
          deleteRecursive(kcCtx, child);
        }
      }
      else {
        Log.e(TAG, String.format((Locale) null, "Error on subfiles deletion in %s directory", directory.getAbsolutePath()));
      }
    }

    // A directory is deleted only after its children, because delete() fails on a non-empty
    // directory.
    if (directory.delete() == false) {
      Log.e(TAG, String.format((Locale) null, "Error on %s file deletion.", directory.getAbsolutePath()));
    }
    else {
      Log.d(TAG, String.format((Locale) null, "File %s deleted successfuly.", directory.getAbsolutePath()));
    }
  }
}
