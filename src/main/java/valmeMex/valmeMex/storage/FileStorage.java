/*
 * Stores token-to-URI mappings in the fileassetmapping SQLite table and copies files into
 * app-internal storage. Each lookup or insert opens its own database helper and closes it before
 * returning. Copies run on a thread pool and are counted in a shared atomic counter.
 * waitForSavingToFinish polls that counter, so callers can wait until pending copies are done or
 * about a second has passed.
 */
package valmeMex.valmeMex.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class FileStorage
{
    private static final Object singletonLocker = new Object();
    private static FileStorage instance;

    private FileStorage()
    {

    }

    /**
     * Creation happens under a lock, so concurrent first callers all get the same instance.
     */
    public static FileStorage getInstance()
    {
        synchronized (singletonLocker)
        {
            if (instance == null)
                instance = new FileStorage();
        }
        return instance;
    }

    public void setUriForToken(String token, Uri value)
    {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();

        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("insert into fileassetmapping (id, fileuri) values (? ,?)");

        // Both values are bound as text, token first, to match the column order in the SQL.
        statement.bindAllArgsAsStrings(new String[]{token, value.toString()});

        statement.execute();
        statement.close();
        database.close();

        helper.close();
    }

    public Uri getUriForToken(String token)
    {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        try
        {
            SQLiteDatabase database = helper.getReadableDatabase();

            SQLiteStatement statement = database.compileStatement("select fileuri from fileassetmapping where id=?");

            statement.bindString(1, token);
            // Returns the value from the first row; with no row it throws SQLiteDoneException,
            // which the catch below turns into a null result.
            String filename = statement.simpleQueryForString();
            statement.close();
            database.close();
            helper.close();
            return Uri.parse(filename);

        } catch (SQLiteDoneException e)
        {
            // closing the helper closes its database too
            helper.close();
            return null;
        }
    }


    /**
     * Counts copies that have been scheduled but not finished; the copy task decrements it on
     * every exit path.
     */
    private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    public static File saveFileToInternalStorage(final Uri fileUri, final String containerFolderName)
    {
        // The destination is the file name taken from the URI, placed under the given folder in
        // internal storage.
        String filepath = StorageUtils.getInternalStoragePath(containerFolderName, Util.fileNameFromUri(fileUri));
        final File dst = new File(filepath);

        // Incremented on the caller's thread, so a wait started right after this call already sees
        // the pending copy.
        currentlySavingCounter.incrementAndGet();

        ThreadPoolManager.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (!StorageUtils.createFileAndDirectoryIfMissing(dst))
                {
                    Logger.logDebug("Failed to created internal storage File");
                    currentlySavingCounter.decrementAndGet();
                    return;
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try
                {
                    inputStream = StorageUtils.getInputStream(fileUri.toString());

                    // A missing source ends the task early; the finally block still closes the
                    // streams and decrements the counter.
                    if (inputStream == null)
                        return;

                    outputStream = new FileOutputStream(dst);
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = inputStream.read(buf)) > 0) //read into buffer as bytes
                        outputStream.write(buf, 0, len);//write from buffer to the file
                } catch (IOException e)
                {
                    e.printStackTrace();
                    // a partial copy is not kept as if it were the file; a failure before the
                    // output is opened leaves dst as it was
                    if (outputStream != null)
                        dst.delete();
                } finally
                {
                    StorageUtils.tryCloseStream(inputStream);
                    StorageUtils.tryCloseStream(outputStream);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });

        // Returned before the copy finishes, so the file's contents can be absent or incomplete
        // until the counter drops.
        return dst;
    }

    public static void waitForSavingToFinish()
    {
        // Polls up to 100 times with 10 ms sleeps, so it stops after roughly one second and
        // returns even if copies are still running; an interrupt only cuts one sleep short.
        for (int i = 0; i < 100; i++)
        {
            if (currentlySavingCounter.get() == 0)
            {
                return;
            }
            Logger.logDebug("FileStorage.waitForSavingToFinish: Sleeping for 10 ms");

            try
            {
                Thread.sleep(10);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
