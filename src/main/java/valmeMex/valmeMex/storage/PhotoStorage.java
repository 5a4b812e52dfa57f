/*
 * Creates destinations for camera captures, records where each capture went under a random token,
 * and copies captured photos into per-owner internal storage for later loading. createUniqueUri
 * picks a MediaStore item, a public Pictures file or an app-private file and stores token→location
 * in the assetmapping table; getFilePathOrUriForToken reads it back. The
 * savePhotoToInternalStorage overloads copy on ThreadPoolManager threads, optionally resizing,
 * then rotating by EXIF, while a static counter tracks copies in flight. getPhotoFile and getPhoto
 * first call waitForSavingToFinish, so reads wait up to about five seconds for pending copies
 * before looking under <filesDir>/<appguid>.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.ExifUtils;
import valmeMex.valmeMex.util.Util;

public class PhotoStorage {

  /**
   * Guards the lazy creation of instance in getInstance.
   */
  private static final Object singletonLocker = new Object();
  private static PhotoStorage instance = null;
  /**
   * Count of photo copies queued but not finished; raised before a task is queued, lowered on the
   * task's early return or in its finally, and polled by waitForSavingToFinish. Being static, it
   * is shared by all callers.
   */
  private static final AtomicInteger currentlySavingCounter = new AtomicInteger(0);

  /**
   * Public <Pictures>/<app name> folder, the capture target for gallery items before Android Q;
   * set once in initializePhotoStorageDirectory.
   */
  private File photoStorageDirectory;

  private PhotoStorage() {
  }

  /**
   * The context is used only on the first call to resolve the folder; later calls return the same
   * instance and ignore it.
   */
  public static PhotoStorage getInstance(Context context) {
    synchronized (singletonLocker) {
      if (instance == null) {
        instance = new PhotoStorage();
        instance.initializePhotoStorageDirectory(context);
      }
      return instance;
    }
  }

  /**
   * Repeats the folder creation from initialization in case the folder still does not exist; the
   * mkdirs result is ignored.
   */
  public void onStoragePermissionGranted() {
    if (!photoStorageDirectory.exists()) {
      photoStorageDirectory.mkdirs();
    }
  }

  private void initializePhotoStorageDirectory(Context context) {
    // <public Pictures directory>/<app name>
    photoStorageDirectory = new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        context.getString(R.string.app_name));

    // The boolean from mkdirs is ignored, so a failure here is silent; onStoragePermissionGranted
    // tries again.
    if (!photoStorageDirectory.exists()) {
      photoStorageDirectory.mkdirs();
    }
  }

  public UriTokenPair createUniqueUri(Context context, boolean isVideo, boolean exposeToGallery) {
    final String token = UUID.randomUUID().toString();
    final String fileName = generateFileNameForToken(token, isVideo);

    Uri uri;
    String filePath;
    if (exposeToGallery) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        uri = isVideo ? createNewVideo(context, fileName) : createNewImage(context, fileName);
        // MediaStore may refuse the new item; the capture then goes to the private directory
        if (uri == null)
          return createUniqueUri(context, isVideo, false);
        // Stored as a content URI string rather than a file path; readers such as
        // StorageUtils.getInputStream accept both forms.
        filePath = uri.toString();
      } else {
        File photoFile = new File(photoStorageDirectory, fileName);
        filePath = photoFile.getAbsolutePath();
        uri = Uri.fromFile(photoFile);
      }
    } else { // save in app-specific private directory
      File photoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
      filePath = photoFile.getAbsolutePath();
      uri = FileProvider.getUriForFile(context,
          context.getString(R.string.file_provider_authority),
          photoFile);
    }

    // Reached by each non-recursive path before the URI is returned, so every token handed out
    // already has a row.
    setFilePathForToken(token, filePath);

    return new UriTokenPair(uri, token);
  }

  /**
   * Inserts a JPEG item into the primary external image collection under Pictures/<app name> and
   * returns its URI, or null when the provider rejects the insert.
   */
  private Uri createNewImage(Context context, String fileName) {
    ContentResolver resolver = context.getContentResolver();
    Uri picCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    ContentValues picDetail = new ContentValues();
    picDetail.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
    picDetail.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    picDetail.put(
        MediaStore.MediaColumns.RELATIVE_PATH,
        Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.app_name)
    );

    return resolver.insert(picCollection, picDetail);
  }

  /**
   * Same as createNewImage for MP4 video, placed under Movies/<app name> Video.
   */
  private Uri createNewVideo(Context context, String fileName) {
    ContentResolver resolver = context.getContentResolver();
    Uri videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    ContentValues videoDetail = new ContentValues();
    videoDetail.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
    videoDetail.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    videoDetail.put(
        MediaStore.MediaColumns.RELATIVE_PATH,
        Environment.DIRECTORY_MOVIES + File.separator + context.getString(R.string.app_name) + " Video"
    );

    return resolver.insert(videoCollection, videoDetail);
  }

  /**
   * imagePath must be a content URI string, as stored on Q+ by createUniqueUri; a
   * SecurityException from the provider is logged and swallowed, so the caller is not told that
   * nothing was deleted.
   */
  public void deleteExternalImage(Context context, String imagePath) {
    ContentResolver resolver = context.getContentResolver();
    try {
      resolver.delete(Uri.parse(imagePath), null, null);
    } catch (SecurityException e) {
      Logger.logDebugException("Error!", e);
    }
  }

  /**
   * Opens a new helper and writable database per call and closes both afterwards; the token
   * becomes the row id and filePath the asseturl, both bound as text.
   */
  public void setFilePathForToken(String token, String filePath) {
    AppSheetDatabaseOpenHelper dbhelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase sqLiteDatabase = dbhelper.getWritableDatabase();
    final String insertStatement = "insert into assetmapping (id, asseturl) values (? ,?)";
    SQLiteStatement statement = sqLiteDatabase.compileStatement(insertStatement);
    String[] args = {token, filePath};
    statement.bindAllArgsAsStrings(args);
    statement.execute();
    statement.close();
    sqLiteDatabase.close();
    dbhelper.close();
  }

  /**
   * Polls the upload-session store for a local path every 100 ms and blocks the calling thread
   * meanwhile; interrupts are printed and the polling continues.
   */
  public String getPhotoPathForToken(String token) {
    String path = StorageUploadSessionDataBase.getLocalPath(token);
    int n = 0;
    while (path == null) {
      n++;
      // n passes 30 only after 30 sleeps of 100 ms (about 3 s) with no local path; the location
      // recorded by createUniqueUri is then returned instead.
      if (n > 30) {
        Logger.logDebug("PhotoStorage: using gallery photo");
        path = getFilePathOrUriForToken(token);
        break;
      }
      Logger.logDebug("PhotoStorage: sleeping " + n);
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      path = StorageUploadSessionDataBase.getLocalPath(token);
    }
    return path;
  }

  /**
   * Reads the asseturl stored for the token; simpleQueryForString throws SQLiteDoneException when
   * no row matches, so an unknown token raises instead of returning null.
   */
  public String getFilePathOrUriForToken(String token) {
    AppSheetDatabaseOpenHelper dbhelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase sqLiteDatabase = dbhelper.getReadableDatabase();
    String query = "select asseturl from assetmapping where id=?";
    SQLiteStatement statement = sqLiteDatabase.compileStatement(query);
    statement.bindString(1, token);
    String photoFileOrUri = statement.simpleQueryForString();
    statement.close();
    sqLiteDatabase.close();
    dbhelper.close();

    return photoFileOrUri;
  }

  public static String savePhotoToInternalStorage(final String photoPath, final String directory, final int width,
      boolean deleteSource) {

    final File originalFile = new File(photoPath);

    // Counted before queuing so that waitForSavingToFinish sees the copy even before a worker
    // picks it up.
    currentlySavingCounter.incrementAndGet();

    final String internalPath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(Uri.parse(photoPath)));
    ThreadPoolManager.execute(() -> {
      final File internalFile = new File(internalPath);
      boolean fileCreatedOrExists = StorageUtils.createFileAndDirectoryIfMissing(internalFile);
      if (!fileCreatedOrExists) {
        Logger.logDebug("Failed to create internal storage file for photo");
        // This return sits before the try, so the finally below does not run and the counter must
        // be lowered here.
        currentlySavingCounter.decrementAndGet();
        return;
      }
      try (InputStream inputStream = StorageUtils.getInputStream(photoPath)) {
        if (inputStream != null) {
          savePhotoToInternalStorage(inputStream, internalFile, width, ExifUtils.getExif(photoPath));

          if (deleteSource) {
            boolean success = originalFile.delete();
            Logger.logDebug((success ? "Successfully deleted" : "failed to delete") + " internal file: " + originalFile.getAbsolutePath());
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
        CrashlyticsHelper.logException(e);
      } finally {
        currentlySavingCounter.decrementAndGet();
      }
    });
    return internalPath;
  }

  /**
   * Uri version of the copy above: computes the destination inside the task, returns nothing, does
   * not delete the source, and only logs exceptions.
   */
  public static void savePhotoToInternalStorage(final Uri photoUri, final String directory, final int width) {

    currentlySavingCounter.incrementAndGet();
    ThreadPoolManager.execute(() -> {
      final String internalPath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(photoUri));
      final File internalFile = new File(internalPath);
      boolean fileCreatedOrExists = StorageUtils.createFileAndDirectoryIfMissing(internalFile);
      if (!fileCreatedOrExists) {
        Logger.logDebug("Failed to create internal storage file for photo");
        currentlySavingCounter.decrementAndGet();
        return;
      }

      try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(photoUri)) {
        if (inputStream != null) {
          savePhotoToInternalStorage(inputStream, internalFile, width, ExifUtils.getExif(photoUri));
        }
      } catch (Exception exp) {
        Logger.logDebugException("Exception while saving photo to internal storage", exp);
      } finally {
        currentlySavingCounter.decrementAndGet();
      }
    });
  }

  /**
   * Shared worker for both overloads. With requiredSize > 0 it decodes a bitmap scaled by
   * BitmapUtil, updates the EXIF dimensions to match and re-encodes it as quality-100 JPEG;
   * otherwise it copies bytes through a 1 KB buffer until read returns -1. The orientation is read
   * for the rotation before it is reset and the EXIF is written back.
   */
  private static void savePhotoToInternalStorage(InputStream inputStream, File internalFile, int requiredSize, ExifUtils.Exif exif) throws Exception {
    if (requiredSize > 0) {
      Bitmap resizedBitmap = BitmapUtil.loadResizedBitmap(inputStream, requiredSize);
      ExifUtils.setExifDimensions(exif, resizedBitmap.getWidth(), resizedBitmap.getHeight());
      Logger.logDebug("PhotoStorage: copied resized photo to internal storage. success: " +
          writeBitmapToFile(resizedBitmap, internalFile));
    } else {
      try (OutputStream outputStream = new FileOutputStream(internalFile)) {
        int size;
        byte[] buf = new byte[1024];
        while ((size = inputStream.read(buf)) > 0) {
          outputStream.write(buf, 0, size);
        }
      }
    }

    BitmapUtil.rotateToCorrectOrientationAndWriteToFile(internalFile.getPath(), ExifUtils.getOrientation(exif));
    ExifUtils.resetExifOrientationIfNeeded(exif);
    ExifUtils.addExifToFile(internalFile, exif);
  }

  /**
   * Reads the DATA column. If the provider returns no row, no such column or a null value, it falls
   * back to the intent's raw data string.
   */
  public static String getFilePath(final Intent data) {
    final Uri uri = data.getData();
    if (uri != null) {
      final String[] projection = {MediaStore.Images.Media.DATA};
      final Cursor cursor = AppSheetApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
      String filePath = null;
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          final int columnIndex = cursor.getColumnIndex(projection[0]);
          if (columnIndex >= 0)
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
      }
      if (filePath != null) {
        return filePath;
      }
    }
    // Also reached when data.getData() is null, in which case getDataString returns null as well.
    Logger.logDebug("PhotoStorage: Failed to getFilePath. uri: " + uri + "\t returning: " + data.getDataString());
    return data.getDataString();
  }

  /**
   * Polls the counter every 10 ms. The counter is tested before n is raised, so n reaches 500 only
   * after 499 sleeps (about 5 s) with copies still pending; that case is logged and reported, and
   * the caller then proceeds without those copies being stopped.
   */
  private static void waitForSavingToFinish() {
    int n = 0;
    while (currentlySavingCounter.get() != 0 && ++n < 500) {
      Logger.logDebug("PhotoStorage.waitForSavingToFinish: Sleeping for 10 ms");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    Logger.logDebug("Image log: Done waiting, n: " + n);
    if (n == 500) {
      Logger.logDebug("Image log: Waited for 5 sec, but saving isn't finished yet");
      CrashlyticsHelper.logException(new Throwable("Image log: Waited for 5 sec, but saving isn't finished yet"));
    }
  }

  /**
   * Creates the file and its parent folders if missing, then writes a quality-100 JPEG; returns
   * false only when an IOException is thrown.
   */
  public static boolean writeBitmapToFile(Bitmap bitmap, File file) {
    try {
      if (!file.exists()) StorageUtils.createFileAndDirectoryIfMissing(file);
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.flush();
      fileOutputStream.close();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Writes a quality-100 JPEG through the resolver; returns false when openOutputStream yields
   * null or an IOException occurs.
   */
  public static boolean writeBitmapToUri(Bitmap bitmap, Uri uri) {
    try (OutputStream outputStream = AppSheetApplication.getContext().getContentResolver().openOutputStream(uri)) {
      if (outputStream != null) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.flush();
        outputStream.close();
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Decodes the internal copy for the token at BitmapUtil.FULL_BITMAP_WIDTH; when the file is
   * missing or unreadable it logs, reports and returns null. It may block about 5 s through
   * getPhotoFile.
   */
  public Bitmap getPhoto(String appguid, String token) {
    final File photo = getPhotoFile(token, appguid);
    if (photo != null && photo.isFile()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(photo);
        return BitmapUtil.loadResizedBitmap(fis, BitmapUtil.FULL_BITMAP_WIDTH);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        StorageUtils.tryCloseStream(fis);
      }
    }
    Logger.logDebug("PhotoStorage: Failed to getPhoto.");
    CrashlyticsHelper.logException(new Throwable("Failed to getPhoto"));
    return null;
  }

  /**
   * After waiting for pending copies, rebuilds the internal path from the file name
   * Util.fileNameFromUri gives for the stored location, joined under <filesDir>/<appguid>, the
   * same way the save methods name their destinations. An unknown token throws from
   * getFilePathOrUriForToken.
   */
  public File getPhotoFile(String token, String appguid) {
    waitForSavingToFinish();
    final String filePathOrUri = getFilePathOrUriForToken(token);
    String filename = Util.fileNameFromUri(Uri.parse(filePathOrUri));
    File outputImage = new File(StorageUtils.getInternalStoragePath(appguid, filename));

    if (outputImage.isFile()) {
      return outputImage;
    } else {
      Logger.logDebug("Failed to retrieve PhotoFile for token " + token);
      return null;
    }
  }

  /**
   * For example, token u gives Track_u.jpg, or Track_u.mp4 for video; names are unique only
   * through the UUID token.
   */
  private String generateFileNameForToken(String token, boolean isVideo) {
    return String.format("Track_%s.%s", token, isVideo ? "mp4" : "jpg");
  }

  /**
   * Immutable result of createUniqueUri: the URI the capture should be written to and the token
   * that keys its assetmapping row.
   */
  public static class UriTokenPair {
    private final Uri uri;
    private final String token;

    public UriTokenPair(Uri uri, String token) {
      this.uri = uri;
      this.token = token;
    }

    public Uri getUri() {
      return uri;
    }

    public String getToken() {
      return token;
    }
  }
}
