/*
 * Pins an app shortcut to the home screen using metadata from the server. The public entry posts
 * the work to a shared background thread. That thread checks connectivity, fetches the app's label
 * and icon URL, refuses http icons, downloads and decodes the icon, resizes it to 192 pixels
 * square and asks the launcher to pin it. Before pinning, a dynamic shortcut with the same id but
 * a different label is rebuilt. Any failure is logged, reported to Crashlytics, shown to the user
 * through the error callback and rethrown to the background thread.
 */
package valmeMex.valmeMex.shortcuts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;

import okhttp3.Response;

import retrofit2.Call;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.generic.RunnableWithParam;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.GenericBackgroundThread;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager
{
    /**
     * The width and height in pixels that the downloaded icon is resized to before pinning.
     */
    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager()
    {
    }

    public static void createHomescreenShortcutWithToast(final Context context, final GuidDrzPair guidDrzPair)
    {
        RunnableWithParam<Exception> errorFn = new RunnableWithParam<Exception>()
        {
            @Override
            public void run()
            {
                // mParam holds the exception that was set just before this runs, so its message
                // becomes the toast text; the fixed text covers a run without one.
                if (mParam != null)
                {
                    Toaster.displayLongToast(mParam.getMessage());
                } else
                {
                    Toaster.displayLongToast("Failed to create shortcut.\nMake sure device has internet connectivity.");
                }
            }
        };

        // No success callback is passed, so this code shows no toast on success.
        createHomescreenShortcut(context, guidDrzPair, null, errorFn);
    }

    private static void createHomescreenShortcut(final Context context, final GuidDrzPair guidDrzPair, final Runnable successFn, final RunnableWithParam<Exception> errorFn)
    {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx()
        {
            @Override
            public void run() throws Exception
            {
                createHomeScreenShortcut(guidDrzPair, context, successFn, errorFn);
            }
        });
    }

    private static void createHomescreenShortcut(Context context, String label, GuidDrzPair guidDrzPair, Bitmap bitmap)
    {
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        final ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, ShortcutUtils.generateShortcutId(guidDrzPair))
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(Icon.createWithBitmap(bitmap))
                .setIntent(new Intent(Intent.ACTION_VIEW, ShortcutUtils.createAppSheetUriToStartApp(guidDrzPair)))
                .build();

        // The callback is an empty broadcast intent, so the pin result is not acted on here.
        PendingIntent pinnedShortcutCallbackIntent =
                PendingIntent.getBroadcast(context, 0, new Intent(), Util.getPendingIntentMutableFlag(false));

        if (shortcutManager.isRequestPinShortcutSupported())
        {
            //recreate a matching dynamic shortcut that has an outdated label
            DynanmicShortcutsManager.recreateShortcutIfExistsWithWrongName(context, shortcutInfo, guidDrzPair.drzZone);

            // This only sends a request; the launcher decides whether and how the shortcut is
            // placed.
            shortcutManager.requestPinShortcut(
                    shortcutInfo,
                    pinnedShortcutCallbackIntent.getIntentSender());
        } else
        {
            Toaster.displayToast("Your launcher does not support pinned shortcuts");
            // This exception is caught by the caller's catch block, so after this toast the user
            // also sees its message through the error callback.
            throw new RuntimeException("cannot pin shortcuts");
        }
    }

    private static void createHomeScreenShortcut(GuidDrzPair guidDrzPair, Context context, Runnable successFn, RunnableWithParam<Exception> errorFn) throws Exception
    {

        try
        {
            if (!Util.isConnectedToInternet(AppSheetApplication.getContext()))
                throw new Exception("Offline. Can't create shortcut.");

            //get shortcut info from server
            Call<AppSheetShortcutInfo> shortcutInfoCall = Services.getService(guidDrzPair.drzZone).getShortcutInfo(guidDrzPair.appGuid);
            // A blocking call, which works here only because this method runs on the background
            // thread.
            AppSheetShortcutInfo shortcutInfo = shortcutInfoCall.execute().body();

            if (shortcutInfo == null || Util.isNullOrEmpty(shortcutInfo.IconUrl))
                throw new Exception("App icon is missing. Can't create shortcut.");

            //can't handle http, only https
            if (shortcutInfo.IconUrl.startsWith("http://"))
                throw new Exception("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");

            Bitmap bitmap = null;

            // The try-with-resources closes the response once the stream has been decoded.
            try (Response response = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null))
            {
                BitmapFactory.Options options = new BitmapFactory.Options();

                //don't scale - use orginal bitmap
                options.inScaled = false;

                bitmap = BitmapFactory.decodeStream(response.body().byteStream(), new Rect(0, 0, 0, 0), options);
            }

            // decodeStream returns null for bytes it cannot decode as an image.
            if (bitmap == null)
                throw new Exception("Failed to create shortcut. App icon might be missing or incompatible.");

            // Both sides are passed as 192 to BitmapUtil.resizeBitmap before the icon goes into
            // the shortcut.
            createHomescreenShortcut(context, shortcutInfo.HomescreenAppName, guidDrzPair, BitmapUtil.resizeBitmap(bitmap, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE));
            Logger.logDebug("successfully installed homescreen shortcut for app: " + shortcutInfo.HomescreenAppName);

            Util.run(successFn);
        } catch (Exception e)
        {
            Logger.logDebug("failed to create homeScreen shortcut. AppGuid: " + guidDrzPair.appGuid);
            CrashlyticsHelper.logException(e);
            // The exception is stored on errorFn before it runs, so the toast shows this specific
            // message.
            if (errorFn != null)
                errorFn.setParam(e);

            Util.run(errorFn);
            // Rethrown so the background thread also sees the failure.
            throw e;
        }
    }
}
