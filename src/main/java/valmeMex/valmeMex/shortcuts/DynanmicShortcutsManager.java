/*
 * Maintains the launcher's long-press list of dynamic shortcuts, capped at three, for apps
 * identified by a guid and DrzZone pair. createDynamicShortcut reads the current dynamic shortcuts
 * and returns early if the pair is already there. Otherwise it drops the first entry when the list
 * is full and appends the new pair. Then, on a pool thread, it asks the server for each pair's
 * label and icon URL, downloads each icon and replaces the whole set at once.
 * recreateShortcutIfExistsWithWrongName removes a matching shortcut whose label changed and sends
 * it back through the same path.
 */
package valmeMex.valmeMex.shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import retrofit2.Call;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.Util;

//Dynamic shortcuts can appear in the app icon long-tap menu
public class DynanmicShortcutsManager
{
    /**
     * Maximum number of dynamic shortcuts kept.
     */
    private static final int MAX_DYNAMIC_SHORTCUTS = 3;

    /**
     * A pair with this guid is never turned into a dynamic shortcut.
     */
    private static final String APP_GALLERY_ID = "c37bc8a4-6b53-4e71-812c-2348072cbf2e";

    public static void createDynamicShortcut(final Context context, GuidDrzPair newGuidDrzPair)
    {
        if (newGuidDrzPair.appGuid.equals(APP_GALLERY_ID)) //never put app gallery
            return;

        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null)
        {
            Logger.logDebug("shortcutManager null error");
            return;
        }

        List<GuidDrzPair> shortcutList = new ArrayList<>();

        // Rebuilds the current set as pairs so it can be resubmitted along with the new one;
        // setDynamicShortcuts replaces everything, so any pair left out here would disappear.
        for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts())
        {
            GuidDrzPair guidDrzPair = new GuidDrzPair(shortcutInfo);

            //check if already there
            if (newGuidDrzPair.equals(guidDrzPair))
                return;

            shortcutList.add(guidDrzPair);
        }

        //if shortcutList size >= MaxShortcuts remove oldest item
        if (shortcutList.size() >= MAX_DYNAMIC_SHORTCUTS)
            shortcutList.remove(0);

        // Example: with existing shortcuts A, B and C and a new pair D, A is dropped and D is
        // appended, giving B, C, D.
        shortcutList.add(newGuidDrzPair);

        // Network calls and bitmap decoding run off the caller's thread; any failure, including
        // being offline, is only printed and leaves the existing shortcuts as they were.
        ThreadPoolManager.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<ShortcutInfo> infos = createDynamicShortcutInfos(context, shortcutList);
                    boolean created = shortcutManager.setDynamicShortcuts(infos);
                    Logger.logDebug("created shortcut, success: " + created);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Throws before any request when offline; otherwise pairs whose info or icon URL is missing
     * are skipped, so the result can hold fewer entries than the input.
     */
    private static List<ShortcutInfo> createDynamicShortcutInfos(Context context, List<GuidDrzPair> guidDrzPairs) throws Exception
    {
        if (!Util.isConnectedToInternet(AppSheetApplication.getContext()))
            throw new Exception("offline. can't get shortcut info.");

        List<ShortcutInfo> dynamicInfos = new ArrayList<>();

        for (GuidDrzPair guidDrzPair : guidDrzPairs)
        {
            ShortcutInfo shortcutInfo = createDynamicShortcutInfo(context, guidDrzPair);
            if (shortcutInfo != null)
                dynamicInfos.add(shortcutInfo);
        }

        return dynamicInfos;
    }

    //gets shortcut info from server
    private static ShortcutInfo createDynamicShortcutInfo(Context context, GuidDrzPair guidDrzPair) throws Exception
    {
        Call<AppSheetShortcutInfo> shortcutInfoCall = Services.getService(guidDrzPair.drzZone).getShortcutInfo(guidDrzPair.appGuid);
        // This is a synchronous call, so it must stay on a background thread; a non-success
        // response yields a null body and is handled like a missing icon.
        AppSheetShortcutInfo shortcutInfo = shortcutInfoCall.execute().body();

        if (shortcutInfo == null || Util.isNullOrEmpty(shortcutInfo.IconUrl))
        {
            Logger.logDebug("no IconUrl, can't create shortcut for " + guidDrzPair.appGuid);
            return null;
        }

        try (Response response = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();

            //don't scale - use orginal bitmap
            options.inScaled = false;

            // The Rect only receives the image's padding, and inScaled false keeps the bitmap at
            // its downloaded size.
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream(), new Rect(0, 0, 0, 0), options);

            // The label and icon come from the server, and a tap fires an ACTION_VIEW intent for
            // the app's URI.
            return new ShortcutInfo.Builder(context, ShortcutUtils.generateShortcutId(guidDrzPair))
                    .setShortLabel(shortcutInfo.HomescreenAppName)
                    .setLongLabel(shortcutInfo.HomescreenAppName)
                    .setIcon(Icon.createWithBitmap(bitmap))
                    .setIntent(new Intent(Intent.ACTION_VIEW, ShortcutUtils.createAppSheetUriToStartApp(guidDrzPair)))
                    .build();
        }
    }

    //recreates an existing dynamic shortcut whose label differs from the given one
    public static void recreateShortcutIfExistsWithWrongName(Context context, ShortcutInfo shortcutInfo, DrzZone drzZone)
    {
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null)
            return;

        for (ShortcutInfo dynamicInfo : shortcutManager.getDynamicShortcuts())
        {
            if (dynamicInfo.getId().equals(shortcutInfo.getId()))
            {
                CharSequence label = dynamicInfo.getShortLabel();

                // A shortcut with no short label is left unchanged.
                if (label == null)
                    continue;

                if (!label.equals(shortcutInfo.getShortLabel()))
                {
                    //remove it first, otherwise createDynamicShortcut sees it as already present
                    List<String> shortcutToRemove = new ArrayList<>();
                    shortcutToRemove.add(shortcutInfo.getId());
                    shortcutManager.removeDynamicShortcuts(shortcutToRemove);

                    //now recreate
                    createDynamicShortcut(context, new GuidDrzPair(shortcutInfo.getId(), drzZone));
                }
            }
        }
    }
}
