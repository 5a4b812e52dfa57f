package valmeMex.valmeMex.storage;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public class StorageUtils {
  private static final String TAG = "StorageUtils";

  /**
   * Returns true if the file exists, or after making its parent folders and calling createNewFile
   * without an IOException; the booleans from mkdirs and createNewFile are not checked.
   */
  static boolean createFileAndDirectoryIfMissing(File file) {
    if (file.exists()) {
      return true;
    } else {
      File directory = file.getParentFile();
      directory.mkdirs();
      try {
        file.createNewFile();
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }
  }

  /**
   * Closes a possibly null stream and prints rather than throws an IOException, for use in finally
   * blocks.
   */
  public static void tryCloseStream(Closeable stream) {
    if (stream != null) {
      Logger.logDebug("Trying to close stream: " + stream.getClass().getSimpleName());
      try {
        stream.close();
        Logger.logDebug("Stream closed: " + stream.getClass().getSimpleName());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Deletes all existing the internal storage files for the current app that haven't been modified after the provided
   * time stamp.
   *
   * @param appGuid        The ID of the app
   * @param untilTimeStamp The modification timestamp of file
   */
  public static void deleteOldFilesFromInternalStorage(String appGuid, long untilTimeStamp) {
    File folder = new File(StorageUtils.getInternalStoragePath(appGuid));
    if (!folder.exists() || !folder.isDirectory()) {
      return;
    }

    // The try wraps the whole loop, so one failed forceDelete stops the remaining deletions;
    // forceDelete also removes subfolders with their contents.
    try {
      File[] listOfFiles = folder.listFiles();
      if (listOfFiles != null) {
        for (File listOfFile : listOfFiles) {
          if (listOfFile.lastModified() < untilTimeStamp) {
            FileUtils.forceDelete(listOfFile);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static String getExistingFilesNames(String directory) {
    return "";
  }

  /**
   * For example, ownerId a and filename x.jpg give <filesDir>/a/x.jpg; neither part is checked for
   * separators.
   */
  static String getInternalStoragePath(String ownerId, String filename) {
    return getInternalStoragePath(ownerId) + File.separator + filename;
  }

  static String getInternalStoragePath(String ownerId) {
    Context context = AppSheetApplication.getContext();
    return context.getFilesDir() + File.separator + ownerId;
  }

  public static InputStream getInputStream(String filePath) throws FileNotFoundException {
    if (filePath.startsWith("content://")) {
      return AppSheetApplication.getContext().getContentResolver().openInputStream(Uri.parse(filePath));
    } else {
      return new FileInputStream(filePath);
    }
  }

  public static File getTempDirectory(Context context) {
    return new File(context.getFilesDir().getAbsolutePath(), "temp_files");
  }

  public static Uri createTempFileFromBase64String(Context context, String fileName, String base64Content) throws IOException {
    File tempDirectory = getTempDirectory(context);
    File tempFile = new File(tempDirectory, fileName);
    // Comparing canonical paths rejects names that leave the folder: ../x resolves to <filesDir>/x
    // and fails. The trailing separator keeps a sibling such as temp_files2 from passing the
    // prefix test.
    String tempDirectoryPath = tempDirectory.getCanonicalPath() + File.separator;
    if (!tempFile.getCanonicalPath().startsWith(tempDirectoryPath)) {
      throw new IOException("File name resolves outside the temp directory: " + fileName);
    }
    // Base64.decode throws IllegalArgumentException on malformed input; writeByteArrayToFile
    // creates the temp folder if it is missing.
    byte[] bytes = Base64.decode(base64Content, Base64.DEFAULT);

    FileUtils.writeByteArrayToFile(tempFile, bytes);
    return PrivateFileContentProvider.allowFile(tempFile.getPath(), true);
  }

  public static void emptyTempDirectory(Context context) {
    File tempDirectory = getTempDirectory(context);

    // listFiles is null when the folder does not exist. Only direct children are deleted; a
    // non-empty subfolder fails to delete and is only logged.
    File[] tempFiles = tempDirectory.listFiles();
    if (tempFiles == null || tempFiles.length == 0) {
      return;
    }

    Logger.logDebug(TAG, "Deleting " + tempFiles.length + " temp files");
    for (File tempFile : tempFiles) {
      boolean success = tempFile.delete();
      Logger.logDebug(TAG, "deleted file " + tempFile.getName() + " success? " + success);
    }
  }
}
