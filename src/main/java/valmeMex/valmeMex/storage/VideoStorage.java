package valmeMex.valmeMex.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class VideoStorage {

  /**
   * Number of video copies queued or running; read by waitForSavingToFinish.
   */
  private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

  private VideoStorage() {}

  /**
   * Same flow as PhotoStorage.savePhotoToInternalStorage(), without resizing or EXIF handling
   */
  public static void saveVideoToInternalStorage(final String videoPath, final String directory,
      boolean deleteSource) {
    currentlySavingCounter.incrementAndGet();

    ThreadPoolManager.execute(() -> {
      String internalPath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(Uri.parse(videoPath)));
      File internalFile = new File(internalPath);

      boolean fileCreatedOrExists = StorageUtils.createFileAndDirectoryIfMissing(internalFile);
      if (!fileCreatedOrExists) {
        Logger.logDebug("Failed to create internal storage file for video");
        // This return is before the try, so this decrement takes the place of the finally.
        currentlySavingCounter.decrementAndGet();
        return;
      }
      // Only IOException is caught; other exceptions thrown inside the try still pass through the
      // finally, so the counter is lowered.
      try (InputStream inputStream = StorageUtils.getInputStream(videoPath)) {
        if (inputStream != null) {
          saveVideoToInternalStorage(inputStream, internalFile);

          if (deleteSource) {
            File originalFile = new File(videoPath);
            boolean success = originalFile.delete();

            Logger.logDebug((success ? "Successfully deleted" : "failed to delete") + " internal file: " +
                videoPath);
          }
        }
      } catch (IOException e) {
        Logger.logDebugException("Exception while saving photo to internal storage", e);
      } finally {
        currentlySavingCounter.decrementAndGet();
      }
    });
  }

  /**
   * Same flow as PhotoStorage.savePhotoToInternalStorage(), without resizing or EXIF handling
   */
  public static void saveVideoToInternalStorage(final Uri uri, final String directory) {

    currentlySavingCounter.incrementAndGet();
    ThreadPoolManager.execute(() -> {
      // Unlike the path overload, the destination is computed inside the task and is not returned
      // to the caller.
      final String internalPath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(uri));
      final File internalFile = new File(internalPath);
      boolean fileCreatedOrExists = StorageUtils.createFileAndDirectoryIfMissing(internalFile);
      if (!fileCreatedOrExists) {
        Logger.logDebug("Failed to create internal storage file for video(Uri)");
        currentlySavingCounter.decrementAndGet();
        return;
      }

      try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(uri)) {
        if (inputStream != null) {
          saveVideoToInternalStorage(inputStream, internalFile);
        }
      } catch(IOException exp) {
        Logger.logDebugException("Exception while saving photo to internal storage", exp);
      } finally {
        currentlySavingCounter.decrementAndGet();
      }
    });
  }

  /**
   * Copies through a 1 KB buffer until read returns -1 and closes only the output; the caller
   * opens and closes the input.
   */
  private static void saveVideoToInternalStorage(InputStream inputStream, File internalFile) throws IOException {
    try (OutputStream outputStream = new FileOutputStream(internalFile)) {
      int size;
      byte[] buf = new byte[1024];
      while ((size = inputStream.read(buf)) > 0) {
        outputStream.write(buf, 0, size);
      }
    }
  }

  /**
   * Polls every 10 ms; n reaches 500 only when copies are still pending after 499 sleeps (about 5
   * s). That case is logged and reported, and the method returns without stopping the copies.
   */
  public static void waitForSavingToFinish() {
    int n = 0;
    while (currentlySavingCounter.get() != 0 && ++n < 500) {
      Logger.logDebug("VideoStorage.waitForSavingToFinish: Sleeping for 10 ms");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (n == 500) {
      String msg = "Video log: Waited for 5 sec, but saving isn't finished yet";
      Logger.logDebug(msg);
      CrashlyticsHelper.logException(new Throwable(msg));
    }
  }

}
