/*
 * Hosts the main WebView that renders a web app chosen by guid and data zone, and connects that
 * page to native device features. Launch intents from notifications, NFC tags, deep links,
 * shortcuts and the install referrer are turned into a start URL and loaded, while currentApp
 * records which app is showing. The page calls the inner JavaScript interface for photos, video,
 * files, scanning, location, speech, caching and notifications. Each of those flows stores its
 * callback template in a field such as currentMediaObject, starts a system activity or manager,
 * and later fills the template and runs it through executeJavascript. Script is held back and
 * retried until the page reports onJavaScriptLoaded, unless a caller asks to skip the wait.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.FileStorage.FireBaseStorageHelper;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.ImageEdit.ImageEditActivity;
import valmeMex.valmeMex.ImageEdit.ImageEditMetricsValues;
import valmeMex.valmeMex.ImageEdit.ImageOrigin;
import valmeMex.valmeMex.MetricsLogging.MetricsLogger;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.SpeechRecognition.SpeechRecognitionManager;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;
import valmeMex.valmeMex.data.MediaObject;
import valmeMex.valmeMex.data.RollOuts;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.AppSettings;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.ExternalBrowserLoginHelper;
import valmeMex.valmeMex.helpers.ExternalContentHelper;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.NetworkStateChangeManager;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.shortcuts.DynanmicShortcutsManager;
import valmeMex.valmeMex.shortcuts.GuidDrzPair;
import valmeMex.valmeMex.shortcuts.HomescreenShortcutManager;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.storage.VideoStorage;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.MemUtil;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

/**
 * Main activity of the app
 * This activity hosts a webView which loads and renders our web content
 *
 * To support multiple apps, each app to load is defined by a guid
 *
 */
public class MainActivity extends WebViewActivity implements ComponentCallbacks2 {
    /**
     * Intent extra keys read by handleIntent and onCreate: a url to load directly, a flag that
     * selects the staging zone for the default app, and an app guid to start.
     */
    public static final String EXTRA_OPEN_URL_KEY = "url";
    public static final String EXTRA_STAGING_ENVIRONMENT_KEY = "staging_environment";
    public static final String EXTRA_APP_ID_EXTRA = "appid";
    /**
     * String to append to URLs to specify the DRZ when using a shortcut
     */
    public static final String SHORTCUT_DRZ_QUERY_PARAMETER_NAME = "shortcutDrzKey";

    /**
     * String to append to URLs to specify the appId when using a shortcut
     */
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";

    /**
     * String to append to URLs to specify that a shortcut should be created
     */
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";

    /**
     * Private extra keys: a shortcut request flag, the NFC callback marker that startNFCScan puts
     * on scan intents, a template guid, and the host name that handleIntent and handleNotification
     * turn into a DrzZone.
     */
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    private static final String NFC_CALLBACK_EXTRA_KEY = "NFC callback";
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";
    private static final String ASHOST_EXTRA_KEY = "ashost";

    /**
     * Request codes for startActivityForResult. All but LOCATION_SETTINGS_CODE and NFC_SCAN_CODE
     * are tied to a handler in initializeActivityResultHandlers; LOCATION_SETTINGS_CODE is
     * registered only when a settings resolution starts, and NFC_SCAN_CODE is handed to
     * NFCManager. The values must stay distinct, or results would reach the wrong handler.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;
    private static final int LOCATION_SETTINGS_CODE = 3;
    private static final int NFC_SCAN_CODE = 4;
    private static final int CHOOSE_FILE_CODE = 5;
    private static final int TAKE_VIDEO_REQUEST_CODE = 6;
    private static final int CHOOSE_VIDEO_REQUEST_CODE = 7;
    private static final int EDIT_IMAGE_REQUEST_CODE = 8;

    /**
     * Request codes passed to explicitlyRequestPermission; each permission flow uses its own code.
     */
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 100;
    private static final int PERMISSION_REQUEST_FOR_LOCATION = 200;
    private static final int PERMISSION_REQUEST_SPEECH_RECOGNITION = 300;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATIONS = 500;

    /**
     * A link with this prefix makes resolveAndStartExternalUrl parse it as an Android intent URI
     * instead of opening it as a web page.
     */
    private static final String URL_INTENT_INDICATOR = "intent:";

    /**
     * Video length cap in seconds. It is the camera's EXTRA_DURATION_LIMIT, the bound checked in
     * validateVideoDuration, and the threshold for the over-limit flag in the video metric.
     */
    private static final int VIDEO_MAX_DURATION_LIMIT = 10;

    /**
     * Initial value of currentAppLongName until the page calls setCurrentTemplate.
     */
    private static final String DEFAULT_APP_LONG_NAME = "";

    // jeenee's RollOuts (Feature flags)
    public static RollOuts mRollOuts;

    /**
     * Dialog shown while an NFC scan runs. dismissNFCDialog nulls it after closing, so the next
     * scan builds a fresh dialog.
     */
    private AlertDialog mNFCDialog;

    /**
     * Looked up in onCreate before super.onCreate, so getWebView returns a non-null view while the
     * base class sets up.
     */
    private WebView webView;

    /**
     * Indicator to whether the javascript we pre-load was loaded into current page
     */
    private boolean isJavaScriptLoaded = false;
    /**
     * One-shot flag set when handleIntent loads a url extra.
     * getAndResetShouldClearHistoryAfterLoad reads it and clears it.
     */
    private boolean clearHistoryAfterLoad;

    /**
     * currentAppLongName is set by setCurrentTemplate and is the key for offline-cache lookups in
     * markupExistingImage. currentCacheContextLongName is set by cacheFiles and passed to the PDF
     * viewer.
     */
    private String currentAppLongName;
    private String currentCacheContextLongName;

    /**
     * Shared instances obtained in onCreate and given to MainWebViewClient in setupWebView.
     */
    private OfflineCache offlineCache;
    private PhotoStorage photoStorage;

    private View loadingView;

    /**
     * State of the one media, speech, location or NFC request in flight. Each new request from the
     * page overwrites the previous one, and the result handlers read these fields to find the
     * media token and the JavaScript callback template. currentMediaObject is also carried across
     * activity recreation by the save and restore methods.
     */
    private MediaObject currentMediaObject;
    private SpeechRecognitionArgs currentSpeechRecognitionArgs;
    private String currentJavascriptLocationCallback;
    private String currentNfcScanCallback;
    /**
     * appTheme holds the raw result of the DisplayTheme script and is passed to
     * ExternalContentHelper. localizationStrings maps English resource text to the page's
     * translations, or is null when the page sent none.
     */
    private String appTheme;
    private JSONObject localizationStrings = null;
    /**
     * App currently loaded in the web view. Every startApp overload and setCurrentAppGuid replace
     * it, and its guid and zone drive start URLs, cookie lookups, photo storage and uploads.
     */
    private AppSettings currentApp;
    private LocationConfigurationParams currentLocationConfigurationParams;

    /**
     * Started in onCreate; setOnNetworkConnectivityChangedListener attaches the page's callback to
     * it.
     */
    private NetworkStateChangeManager networkStateChangeManager;

    /**
     * Local record of notification subscriptions per gallery, used to work out which topics to add
     * and which to drop.
     */
    private NotificationSubscriptionPersistenceLayer subscriptionStore;

    /**
     * backButtonJavascript is the back.js asset that runs on every back press.
     * javascriptOomCallback is a template with a {0} slot, set by registerOutOfMemoryCallback and
     * filled by onTrimMemory.
     */
    private String backButtonJavascript;
    private String javascriptOomCallback;

    /**
     * Counts deferred attempts in executeJavascript while the page script is not yet loaded; one
     * field serves every caller.
     */
    private int retriesCounter = 0;

    /**
     * Version name memoized by getAppVersion.
     */
    private String cachedAppVersion;

    /**
     * Photo-picker launchers registered in initActivityResultLaunchers. They deliver a Uri
     * directly to the Uri overloads of the choose handlers, bypassing request codes.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickPhotoLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickVideoLauncher;

    /**
     * The order matters. The layout and web view come before super.onCreate, the result launchers
     * are registered before the activity starts, and currentApp and the web view client must exist
     * before any URL is loaded. handleIntent runs first. If it loads nothing, launchReferrerApp
     * may take over the start through its async listener, and the default app is started here only
     * when both decline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_main);
        setAllowCustomViews(true);

        webView = findViewById(R.id.appsheet_webview);


        super.onCreate(savedInstanceState);

        Logger.logDebug("onCreate. Thread: " + Util.getThreadIDAndName());

        // Activity result launchers should always be registered as early as possible
        initActivityResultLaunchers();



        // Subscribe device to default topics for Firebase Messaging servise
        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);

        // The cache is a shared instance that outlives this activity, which is why onDestroy
        // detaches the progress listener set below.
        offlineCache = OfflineCache.getInstance();

        subscriptionStore = new NotificationSubscriptionPersistenceLayer();

        // start network state change manager for current application
        networkStateChangeManager = new NetworkStateChangeManager(this);
        networkStateChangeManager.start();

        //Request app notifications permission
        requestNotificationPermission();

        photoStorage = PhotoStorage.getInstance(getApplicationContext());

        // loading View is present when the app starts and is shown to allow the user to know the app is functional
        loadingView = findViewById(R.id.loading_view);
        currentAppLongName = DEFAULT_APP_LONG_NAME;

        // Each creation replaces the static RollOuts with a fresh one. getRollOuts fills it once
        // the page reports its app through setCurrentAppGuid.
        mRollOuts = new RollOuts();

        // create a default app with the default guid
        Intent initialIntent = getIntent();
        // Example: launching with staging_environment=true selects DrzZone.STAGING for the default
        // app. Without the extra, or with a null intent, GLOBAL is used.
        boolean useStagingEnvironment = initialIntent != null && initialIntent.getBooleanExtra(EXTRA_STAGING_ENVIRONMENT_KEY, false);
        DrzZone drz = useStagingEnvironment ? DrzZone.STAGING : DrzZone.GLOBAL;
        currentApp = AppSettings.getDefaultApp(drz);

        // handle web view view, client and interface link up
        setupWebView();

        // Loaded once here. onBackPressed runs this script instead of the platform back behaviour.
        backButtonJavascript = AssetHelper.getAsset(this, "back.js");
        // let the offline cache know to update us on caching progress
        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(CachingProgressInfo progressInfo) {
                // Progress goes through executeJavascript. Updates sent before the page reports it
                // is loaded are therefore retried rather than dropped, within the retry budget.
                sendCachingProgress(progressInfo);
            }
        });

        // if there is an onCreate intent it wasn't previously handled
        if(!handleIntent(initialIntent) && !launchReferrerApp())
            startApp(currentApp.getGuid(), currentApp.getDrz());

        setStatusBarColor(Color.BLACK); // set status bar to black

        warnDebugIfUsingBuddyBuildClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug("onStart. Thread: " + Util.getThreadIDAndName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug("onResume. Thread: " + Util.getThreadIDAndName());
    }

    /**
     * Leaving the foreground cancels an NFC scan in progress and tears down speech recognition, so
     * neither keeps running while the page can't take callbacks. The screen flag and the mic-close
     * sound are reset only if recognition was actually listening; the recognizer is destroyed
     * whenever it is alive.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // if in the middle of an NFC scan, cancel it
        if(NFCManager.getInstance().isNdefScanInProgress()){
            NFCManager.getInstance().stopNdefScan(this);
            dismissNFCDialog();
        }

        if(SpeechRecognitionManager.isSpeechRecognitionAlive()){
            if(SpeechRecognitionManager.isSpeechRecognitionActive()) {
                keepScreenOn(false);
                SpeechRecognitionManager.getInstance().stopSpeechRecognition();
                playMicCloseSound();
            }
            SpeechRecognitionManager.getInstance().destroySpeechRecognition();
        }

    }

    /**
     * The media object holds the token of a pending camera capture. Saving it lets
     * handleTakePhotoResult or handleTakeVideoResult find the file if the activity is recreated
     * while the camera app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentMediaObject != null) {
            outState.putParcelable(CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY, currentMediaObject);
        }
    }

    /**
     * Restores the media object only when one was pending at save time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY))
            currentMediaObject = savedInstanceState.getParcelable(CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug("onConfigurationChanged. new config: " + newConfig + "\tThread: " + Util.getThreadIDAndName());
    }

    private static final String CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY = "current_media_object_save_instance_key";

    private static final String DEFAULT_APP_VERSION = "";

    /**
     * Both launchers use the PickVisualMedia contract and ignore a null Uri, which the picker
     * returns when the user backs out. A cancelled pick therefore sends no callback to the page.
     */
    private void initActivityResultLaunchers() {
        // register activity result handlers for choose photo/video to keep the callback for consistency between newest API and older one
        pickPhotoLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            Logger.logDebug("PhotoPicker: got photo uri: " + uri);
            if (uri != null) {
                handleChoosePhotoResult(uri);
            }
        });

        pickVideoLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            Logger.logDebug("PhotoPicker: got video uri: " + uri);
            if (uri != null)
                handleChooseVideoResult(uri);
        });
    }

    /**
     * Registers one handler per request code through addOnActivityResultHandler. The Intent-based
     * choose handlers here serve the ACTION_PICK and GET_CONTENT fallbacks; photo-picker results
     * go to the Uri overloads instead.
     */
    @Override
    protected void initializeActivityResultHandlers() {
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_FILE_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseFileResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(TAKE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakeVideoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseVideoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(EDIT_IMAGE_REQUEST_CODE, this::handleEditImageResult);
    }

    /**
     * Intents delivered to the running activity, such as notification taps, NFC tags and deep
     * links, go through the same parsing as the launch intent.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleIntent(newIntent);
    }

    /**
     * Memory pressure is forwarded to the page only after its script is loaded and it has
     * registered a callback. Example: the template handleOom({0}) becomes
     * handleOom({"trimLevel":...,"isLowMemory":false,"activityState":"RESUMED"}), with the JSON
     * inlined as an object literal rather than quoted.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            // don't bother running callback, this level is sent upon backgrounding the activity
            return;
        }

        if(isJavaScriptLoaded && javascriptOomCallback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("trimLevel", MemUtil.getTrimLevelDescription(level));
                json.put("isLowMemory", MemUtil.isLowMemory(this));
                json.put("activityState", getLifecycle().getCurrentState());

                String callJavascriptAction = javascriptOomCallback.replace("{0}", json.toString());
                executeJavascript(callJavascriptAction, null);
            }
            catch (JSONException e) {
                Logger.logDebugException("", e);
            }
        }
    }

    /**
     * Requests notification permission from the user in Android 13+
     */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request. The result is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_FOR_NOTIFICATIONS,
                    (rawResults, result) -> Logger.logDebug("Requested notifications permission. result: " + result));
        }
    }

    /**
     * Returns true only when the notification names an app guid and a known action; in that case
     * the app is started and handleIntent stops. In every other case handleIntent goes on with its
     * remaining deep-link checks.
     */
    private boolean handleNotification(Intent intent) {
        // is start from notification - if so, follow the deep link
        Logger.logDebug("starting from notification...");
        String appGuid = intent.getStringExtra("appGuid");

        // if no appguid was sent, this is not a valid deep link
        if (appGuid == null) {
            Logger.logDebugException(
                    "Received a notification with a null app guid, not following deep link",
                    new Throwable("Received a notification with null guid "));
            return false;
        }

        // A notification intent without a "name" extra is not followed (a switch on a null String
        // would throw).
        String actionType = intent.getStringExtra("name");
        String customProperties = null;
        switch (actionType == null ? "" : actionType) {
            case "OPEN_APP":
                Logger.logDebug("opening application from notification: " + appGuid);
                break;

            case "DEEP_LINK":
                // The hashState extra becomes the fragment of the start URL. getStartUrlForApp
                // rejects it with a toast unless it begins with '#'. For OPEN_APP,
                // customProperties stays null.
                customProperties = intent.getStringExtra("hashState");
                Logger.logDebug("handling deep link: " + appGuid + " " + customProperties);
                break;

            default:
                return false;
        }

        // The zone comes from the ashost extra; this startApp overload maps a null zone to GLOBAL.
        DrzZone drz = DrzZone.fromHostUrl(intent.getStringExtra(ASHOST_EXTRA_KEY));
        Logger.logDebug("App's drz: " + drz);
        // log push notification metric
        EventLogManager.getInstance().logNotificationAppStartEvent();
        startApp(appGuid, customProperties, drz);
        return true;
    }

    /**
     * Parses the intent's contents per the various deep linking options available for jeenee
     *
     * @param intent the intent jeenee was started with
     * @return true if the intent had relevant data and was handled
     */
    private boolean handleIntent(Intent intent) {
        // The checks run in a fixed order: notification extras, NFC actions, a url extra, template
        // or appid extras, and finally the intent's data Uri. The first check that applies decides
        // the result.
        if(intent == null)
            return false;

        if (intent.getExtras() != null) {
            Logger.logDebug("main activity handling intent. the extras are: ");
            for (String key : intent.getExtras().keySet()) {
                Logger.logDebug(key + " : " + intent.getExtras().get(key));
            }
        }


        // if this intent is starting the app from a FCM/APNS tap on notification
        if (intent.hasExtra("isNotification")) {
            if (handleNotification(intent))
                return true;
        }

        String action = intent.getAction();
        // check if the intent is referring to an NFC interaction
        if(action != null && (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)))
            return handleNFCScanResult(intent);

        // if the intent directly tells us what url to load, load it
        if(intent.hasExtra(EXTRA_OPEN_URL_KEY)) {
            // The url extra is loaded only if Util.isTrustedUrl accepts it. The flag set first
            // marks this load for a history clear, read once through
            // getAndResetShouldClearHistoryAfterLoad.
            String urlToLoad = intent.getStringExtra(EXTRA_OPEN_URL_KEY);
            if(!Util.isTrustedUrl(urlToLoad)){
                Logger.logDebugException("", new Throwable("Tried to load an untrusted url to main webView via intent. url: " + urlToLoad));
                return false;
            }

            clearHistoryAfterLoad = true;
            webView.loadUrl(urlToLoad);
            return true;
        }

        // assume global by default if no ashost is provided
        DrzZone drz = DrzZone.GLOBAL;

        // if a drz is provided, use it
        if(intent.hasExtra(ASHOST_EXTRA_KEY))
            drz = DrzZone.fromHostUrl(intent.getStringExtra(ASHOST_EXTRA_KEY));

        // if the intent references an app directly, make sure to destroy its history since it's a 'home' screen
        String navigateToGuid = null;
        // A template extra takes precedence over appid, and either one takes precedence over the
        // data Uri. With a template, the createShortcut extra must be true. With appid, the mere
        // presence of the extra requests a shortcut, whatever its value.
        boolean createShortcutWithLaunch = false;
        if(intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            navigateToGuid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            createShortcutWithLaunch = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        } else if (intent.hasExtra(EXTRA_APP_ID_EXTRA)) {
            navigateToGuid = intent.getStringExtra(EXTRA_APP_ID_EXTRA);
            createShortcutWithLaunch = intent.hasExtra(CREATE_SHORTCUT_EXTRA_KEY);
        }
        else if(intent.getData() != null) {
            // The data Uri takes one of three forms. A login host carries a returnticket to load.
            // An app host, or a known host with a /start/ path, is handled as a deep link. Any
            // other Uri may name an appId and a shortcut zone in its query.
            Uri uri = intent.getData();

            if("login".equals(uri.getHost())) {
                // A login Uri without returnticket falls through to the appId and shortcut checks
                // below.
                String redirect = uri.getQueryParameter("returnticket");
                if(redirect != null) {
                    if(!Util.isTrustedUrl(redirect)){
                        Logger.logDebugException("",
                                                 new Throwable("Tried to load an untrusted url to main webView via return ticket. url: " + redirect));
                        return false;
                    }


                    webView.loadUrl(redirect);
                    return true;
                }
            }
            else if("app".equals(uri.getHost()) || isAppsheetUri(uri)) {
                navigateToDeepLinkUri(uri);
                return true;
            }

            // Example: ?appId=G&createShortcut=false gives navigateToGuid G and no new shortcut,
            // and logs a shortcut start because the parameter is present and false. Without the
            // parameter, the default of true suppresses the event. getBooleanQueryParameter reads
            // "false" and "0" as false.
            if (uri.toString().contains(APP_ID_QUERY_PARAMETER_NAME)) {
                navigateToGuid = uri.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                createShortcutWithLaunch = uri.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);
                // report shortcut launch
                if (!uri.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, true)) {
                    EventLogManager.getInstance().logShortcutAppStartEvent();
                }
            }

            // A zone from the shortcut query overrides both the GLOBAL default and the ashost
            // extra.
            if(uri.toString().contains(SHORTCUT_DRZ_QUERY_PARAMETER_NAME)) {
                String drzQueryParamValue = uri.getQueryParameter(SHORTCUT_DRZ_QUERY_PARAMETER_NAME);
                drz = DrzZone.fromString(drzQueryParamValue);
            }

            if(navigateToGuid == null){
                navigateToGuid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }

        // Returns false when no guid was found, or when the requested guid and zone are already
        // current. In onCreate a false result lets the install referrer or the default app start
        // instead. A requested shortcut is still created in the already-current case.
        boolean handled = false;
        if(!Util.isNullOrEmpty(navigateToGuid)) {
            // after checking if we have to navigate to guid in case uri is scheme/host only

            if(createShortcutWithLaunch)
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, new GuidDrzPair(navigateToGuid, drz));

            if(currentApp.getGuid() == null || !currentApp.getGuid().equals(navigateToGuid) || !currentApp.getDrz().equals(drz)) {
                // if the user is trying to navigate to current app's home screen, ignore intent
                startApp(navigateToGuid, drz);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Acts only on first launch. It returns true after opening a connection to the install
     * referrer service, leaving the app start to the listener. It returns false when this is not
     * the first launch or when the client throws SecurityException, and onCreate then starts the
     * default app itself.
     */
    private boolean launchReferrerApp() {
        if (!SharedPrefUtils.getInstance().isFirstLaunch())
            return false;

        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        DrzZone drz = DrzZone.GLOBAL;

                        // Only an OK response reads the referrer and records the launch through
                        // setFirstLaunch; any other code is only logged.
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                SharedPrefUtils.getInstance().setFirstLaunch();
                                String referrer = referrerClient.getInstallReferrer()
                                        .getInstallReferrer();

                                // the referrer may hold multiple key value pairs, so split on &
                                // and read the guid from utm_source and the drz from ashost
                                String guid = null;
                                // Example: the referrer "utm_source=G&ashost=H" yields guid G and
                                // the zone for host H. A pair without '=' is skipped, and only the
                                // text between the first and second '=' is taken as the value.
                                for (String item : referrer.split("&")) {
                                    if (item.startsWith("utm_source") && item.contains("="))
                                        guid = item.split("=")[1];
                                    else if (item.startsWith("ashost") && item.contains("=")) {
                                        Logger.logDebug("Found ashost: " + item.split("=")[1]);
                                        drz = DrzZone.fromHostUrl(item.split("=")[1]);
                                    }
                                }

                                // ensure our referred GUID is valid
                                if (guid != null && Util.isGuid(guid)) {
                                    Logger.logDebug("InstallReferrer: got guid: " + guid + "\t\tDrz: " + drz);
                                    HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, new GuidDrzPair(guid, drz));
                                    startApp(guid, drz);
                                }

                                break;
                            default:
                                Logger.logDebug("InstallReferrer: Failed to start connection. responseCode: " + responseCode);
                                break;
                        }

                        // regardless of above actions launch the default app
                        startApp(currentApp.getGuid(), currentApp.getDrz());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        CrashlyticsHelper.logException(e);
                        // onCreate left the start to this listener, so the default app starts
                        startApp(currentApp.getGuid(), currentApp.getDrz());
                    } finally {
                        if (responseCode != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
                            referrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });

            return true;
        } catch (SecurityException exp) {
            // fall back to the default app, logging so we can see this in crashlytics
            Logger.logDebugException("Security exception thrown from installReferrerClient. Loading default app instead of referred app", exp);
            return false;
        }
    }

    /**
     * Launch appsheet with an @{code appGuid}'s appViewFromDeepLink view.
     *
     * @param deepLinkUri the deep link to open
     */
    private void navigateToDeepLinkUri(Uri deepLinkUri) {
        DrzZone drz = DrzZone.fromHostUrl(deepLinkUri.getHost());
        String navigateToApp = null;

        if (isAppsheetUri(deepLinkUri)) {
            navigateToApp = deepLinkUri.getPathSegments().get(1);
        } else { //appsheet://
            navigateToApp = deepLinkUri.getQueryParameter("appGuid");
        }

        String url = deepLinkUri.toString();
        String customProperties = "#";
        if (url.contains("#")) {
            customProperties = url.substring(url.indexOf("#"));
        }

        webView.loadUrl(getStartUrlForApp(navigateToApp, customProperties, false, drz));
    }

    /**
     * @param uri a {@link Uri} to be checked for
     * @return true if the @{code uri} is appsheet domain and matches the "start" routing rule.
     */
    private static boolean isAppsheetUri(Uri uri) {
        // Unknown hosts are rejected before the path is examined. A known host also needs at least
        // two path segments with "start" first, so a bare /start does not qualify.
        if (!DrzZone.isKnownHost(uri.getHost()))
            return false;

        return uri.getPathSegments().size() >= 2 && "start".equals(uri.getPathSegments().get(0));
    }

    /**
     * Computed once per activity. A lookup failure caches DEFAULT_APP_VERSION, so the lookup is
     * not retried.
     */
    private String getAppVersion() {
        if (cachedAppVersion != null)
            return cachedAppVersion;

        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception ex) {
            Logger.logDebugException("failed to get version name", ex);
            versionName = DEFAULT_APP_VERSION;
        }

        cachedAppVersion = versionName;
        return cachedAppVersion;
    }

    /**
     * Shorthand with an empty hash state and closeAfterSync false.
     */
    private String getStartUrlForApp(String appGuid, DrzZone drz) {
        return this.getStartUrlForApp(appGuid, "", false, drz);
    }

    /**
     * Passes a null zone, which the full form replaces with GLOBAL.
     */
    private String getStartUrlForApp(String appGuid, String initialHashState, boolean closeAfterSync) {
        return this.getStartUrlForApp(appGuid, initialHashState, closeAfterSync, null);
    }

    /**
     * Builds the start URL from the zone's host, fixed query parameters and an optional fragment.
     * Example: host H, version 1.4, guid G and no hash give
     * H?appver=1.4&android=true&from=G&closeAfterSync=false&a=1t&osv=<release>&wlg=...&isCompliant=<build
     * flag>. A hash state that does not start with '#' is dropped with a toast rather than
     * appended as query text.
     */
    private String getStartUrlForApp(String appGuid, String initialHashState, boolean closeAfterSync, DrzZone drz) {
        if (drz == null)
            drz = DrzZone.GLOBAL;

        String baseUrl = drz.getHost();
        if (!Util.isNullOrEmpty(initialHashState) && initialHashState.charAt(0) != '#') {
            Toaster.displayToast("Invalid deep link.");
            initialHashState = "";
        }
        String urlPath =
                baseUrl + "?appver=" + getAppVersion() + "&android=" + true + "&from=" + appGuid
                        + "&closeAfterSync=" + closeAfterSync + "&a=1t&osv="
                        + Build.VERSION.RELEASE + "&wlg=appsheet&isCompliant="+Util.isFedrampBuild();

        return urlPath + Util.notNull(initialHashState);
    }

    /**
     * Hides loading view.
     * Should be called after first template is downloaded and rendered.
     */
    public void hideLoadingView() {
        // Posted to the UI thread because callers include the JavaScript bridge and download
        // callbacks, which run on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows loading view.
     * Sometimes jeenee loads a blank screen for a second while setting up apps/rendering head
     * essentially just using javascript to 'block' the user from interacting
     * Definitely looks better if they see a loading view than a blank screen
     */
    public void showLoadingView() {
        // Same threading as hideLoadingView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Handles setting the settings of the webView and attaches the main web view client
     */
    @Override
    protected void setupWebView() {
        // The base class configures the web view first. The client, built with the offline cache
        // and photo storage, is attached afterwards.
        super.setupWebView();

        // get the webView, client, and interface needed for webView to work
        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    /**
     * Each startApp overload replaces currentApp before loading, so native callbacks that read
     * currentApp already see the new app while its page loads. This overload uses the zone as
     * given. The next one maps null to GLOBAL, and the close-after-sync overload always uses
     * GLOBAL.
     */
    private void startApp(String guid, DrzZone drz) {
        currentApp = new AppSettings(guid, drz);
        webView.loadUrl(getStartUrlForApp(guid, drz));
    }

    private void startApp(String appGuid, String customProperties, DrzZone drz) {
        currentApp = new AppSettings(appGuid, (drz == null)? DrzZone.GLOBAL: drz);
        webView.loadUrl(getStartUrlForApp(appGuid, customProperties, false, drz));
    }

    private void startApp(String appGuid, String customProperties, boolean closeAfterSync) {
        currentApp = new AppSettings(appGuid, DrzZone.GLOBAL);
        webView.loadUrl(getStartUrlForApp(appGuid, customProperties, closeAfterSync));
    }

    protected WebView getWebView() {
        return webView;
    }

    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    public String getCurrentAppLongName() {
        return currentAppLongName;
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    /**
     * The offline cache outlives the activity, so the progress listener that refers to this
     * activity is removed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        offlineCache.clearCacheProgressListener();
    }

    /**
     * The dialog is built on the UI thread because this method is reached from the JavaScript
     * bridge. Item 0 starts the camera-permission flow and item 1 opens the photo picker. The
     * cancel item falls to the default case and does nothing.
     */
    private void openPhotoSourcePicker() {
        runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(MainActivity.this);
            alertDialogBuilder.setTitle(getLocalizeStringOrDefault(R.string.select_photo_source_title));
            final String[] selections =
                    new String[]{getLocalizeStringOrDefault(R.string.take_photo_source),
                            getLocalizeStringOrDefault(R.string.choose_existing_source),
                            getLocalizeStringOrDefault(R.string.cancel)};
            alertDialogBuilder.setItems(selections, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logDebug("PhotoSourcePicker onClick: " + which);
                    switch (which) {
                        case 0:
                            requestCameraPermissions(false /* not video */);
                            break;
                        case 1:
                            getPhotoFromGallery();
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        });
    }

    /**
     * Reads the cookie header for the current app's zone host and returns the value of the named
     * cookie, or null when there is no header, no key or no match. Example: the header "a=1;
     * .JEENEEATH=xyz" with key .JEENEEATH returns "xyz".
     */
    private String getCookie(String key) {
        String url = currentApp.getDrz().getHost();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        if (cookie != null && key != null) {
            String[] parts = cookie.split("; ");
            for (String part : parts)
                if (part.contains("=")) {
                    String[] keyAndValue = part.split("=");
                    if (key.equals(keyAndValue[0]))
                        return keyAndValue[1];
                }
        }
        return null;
    }

    /**
     * Creates the output Uri before the camera launches and stores its token on
     * currentMediaObject, which must already exist. The camera writes to that Uri, and
     * handleTakePhotoResult finds the file again through the token.
     */
    private Intent getTakePhotoIntent(boolean shouldGalleryExpose) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PhotoStorage.UriTokenPair uriTokenPair =
                photoStorage.createUniqueUri(getApplicationContext(), false, shouldGalleryExpose);
        currentMediaObject.mediaToken = uriTokenPair.getToken();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());

        return takePhotoIntent;
    }

    /**
     * ACTION_PICK intent for images, kept alongside the picker and GET_CONTENT paths.
     */
    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Same token handoff as getTakePhotoIntent, with the capture capped at
     * VIDEO_MAX_DURATION_LIMIT seconds.
     */
    private Intent getTakeVideoIntent(boolean shouldGalleryExpose) {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_MAX_DURATION_LIMIT);

        // creates a new uri to save to
        PhotoStorage.UriTokenPair uriTokenPair =
                photoStorage.createUniqueUri(getApplicationContext(), true, shouldGalleryExpose);
        currentMediaObject.mediaToken = uriTokenPair.getToken();
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());

        return takeVideoIntent;
    }

    /**
     * Used by getVideoFromGallery when the photo picker is not requested.
     */
    private Intent getChooseVideoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Serves both scanBarcode and scanCode, which share SCAN_REQUEST_CODE. The callback template
     * comes back in the result intent, and its {0} slot is filled with the scanned text escaped
     * for a JavaScript string. A cancelled scan sends nothing to the page.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String callback = data.getStringExtra("callback");
            String result = data.getStringExtra("text");
            String jsCall = callback.replace("{0}", StringEscapeUtils.escapeEcmaScript(result));
            executeJavascript(jsCall);
        }
    }

    /**
     * There are two cases. An intent without the NFC callback marker comes from a tag that opened
     * the app; its Uri is followed as a deep link when it uses the app's scheme, and otherwise
     * loaded only if trusted. An intent with the marker is a result of startNFCScan; the scan and
     * its dialog are ended, and the stored callback runs with the tag's records.
     */
    private boolean handleNFCScanResult(Intent data) {
        if (!data.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Uri uri = data.getData();
            if (uri == null)
                return false;

            if (uri.toString().startsWith(getString(R.string.url_scheme))) {
                navigateToDeepLinkUri(data.getData());
            } else {
                if(!Util.isTrustedUrl(uri.toString())) {
                    Logger.logDebugException("Untrusted url", new Throwable("NFC contained untrusted uri: " + uri.toString()));
                    return false;
                }
                webView.loadUrl(uri.toString());
            }
            return true;
        }

        if(NFCManager.getInstance().isNdefScanInProgress()){
            NFCManager.getInstance().stopNdefScan(this);
        }
        dismissNFCDialog();

        if(!data.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Logger.logDebug("NFC scan result intent don't have a callback");
            return false;
        }

        // The callback is the one the page gave startNFCScan, never one the intent carries: another
        // app may send this exported activity a tag intent of its own.
        String callback = currentNfcScanCallback;
        // Clearing the field makes each scan callback single-use. A second tag intent after this
        // finds null and is ignored.
        currentNfcScanCallback = null;
        if (callback == null)
            return false;
        // NFCManager reports failures with the sentinel strings "no records" and "error". These
        // become toasts instead of callbacks.
        String result = NFCManager.getInstance().getRecordsFromIntent(data);

        // handle cases of no var records or error
        if("no records".equals(result)){
            Toaster.displayToast(getString(R.string.nfc_error_no_records));
            return false;
        }
        else if("error".equals(result)){
            Toaster.displayToast(getString(R.string.nfc_error_general));
            return false;
        }

        String jsCall = callback.replace("{0}", StringEscapeUtils.escapeEcmaScript(result));
        executeJavascript(jsCall);

        return false;
    }

    /**
     * The dialog is not cancelable, so only the Cancel button closes it, and that button also
     * stops the NDEF scan. A tag result closes it through dismissNFCDialog.
     */
    private void showNFCDialog() {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(MainActivity.this);

        alertDialogBuilder.setTitle(getLocalizeStringOrDefault(R.string.nfc_dialog_title));
        alertDialogBuilder.setMessage(getLocalizeStringOrDefault(R.string.nfc_dialog_body));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(getLocalizeStringOrDefault(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                NFCManager.getInstance().stopNdefScan(MainActivity.this);
                dialog.dismiss();
            }
        });

        mNFCDialog = alertDialogBuilder.create();
        mNFCDialog.show();
    }

    private void dismissNFCDialog(){
        if(mNFCDialog != null && mNFCDialog.isShowing()){
            mNFCDialog.dismiss();
            mNFCDialog = null;
        }
    }


    /**
     * On success, the captured file is found through the token set by getTakePhotoIntent. It is
     * then sent to the editor when markup is allowed, or saved directly otherwise. On cancel or
     * failure, deleteCurrentMedia removes a gallery copy already created on API 29+.
     */
    private void handleTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.logDebug("Image log: handleTakePhotoResult");

            if(currentMediaObject == null || currentMediaObject.mediaToken == null) {
                Logger.logDebug("media token is missing");
                CrashlyticsHelper.logException(new Exception("Can't find taken photo since token is missing"));
                Toaster.displayToast("Failed to find image");
                return;
            }

            String uriData = photoStorage.getFilePathOrUriForToken(currentMediaObject.mediaToken);
            if(currentMediaObject.allowImageMarkup)
                startImageEditActivity(uriData, ImageOrigin.CAMERA);
            else
                savePhotoTaken(uriData);
        } else {
            Toaster.displayToast(
                    "Failed to save image");
            Logger.logDebug("did not successfully take a photo");
            deleteCurrentMedia();
        }
    }

    /**
     * Localized strings are passed keyed by resource id, so the editor shows the page's
     * translations. The result returns on EDIT_IMAGE_REQUEST_CODE to handleEditImageResult, which
     * reads back the image origin passed here.
     */
    private void startImageEditActivity(String imagePath, ImageOrigin imageOrigin){
        HashMap<Integer, String> localizations = new HashMap<>();
        localizations.put(R.string.image_edit_close_dialog_title,
                getLocalizeStringOrDefault(R.string.image_edit_close_dialog_title));
        localizations.put(R.string.image_edit_close_dialog_ok_button,
                getLocalizeStringOrDefault(R.string.image_edit_close_dialog_ok_button));
        localizations.put(R.string.cancel, getLocalizeStringOrDefault(R.string.cancel));
        localizations.put(R.string.image_edit_done_button, getLocalizeStringOrDefault(R.string.image_edit_done_button));

        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra(ImageEditActivity.PHOTO_PATH_KEY, imagePath);
        intent.putExtra(ImageEditActivity.LOCALIZATIONS_DICTIONARY_KEY, localizations);
        intent.putExtra(ImageEditActivity.IMAGE_ORIGIN_KEY, imageOrigin);

        startActivityForResult(intent, EDIT_IMAGE_REQUEST_CODE, null);
    }

    /**
     * Handles markup request for an existing image.
     * Scenarios:
     * 1) base64 encoded image: not supported, a toast is shown and the request is aborted
     * 2) BLANK: launch edit activity on an empty temp markup file
     * 3) Remote storage image:
     *  launch edit activity using image copied from offline cache or downloaded from remote
     * 4) Local storage image:
     *  launch edit activity using image copy on disk and update the image on local storage to
     *  reflect any possible changes
     * @param args JSON string holding the url encoded image source under "src"
     */
    private void markupExistingImage(String args){
        String imagePath;
        try {
            imagePath = URLDecoder.decode(new JSONObject(args).getString("src"), "UTF-8");
            currentMediaObject = new MediaObject(args);
        } catch (JSONException | UnsupportedEncodingException e) {
            Toaster.displayToast("Failed to open image for editing");
            Logger.logDebugException("Exception thrown while parsing editImageMarkup args. args: " + args, e);
            return;
        }

        // base64 encoded image
        if(imagePath.startsWith("data:")){
            //todo: handle image markup for base64 encoded images
            Logger.logDebugException("", new Throwable("Received markup request for base64 encoded image"));
            Toaster.displayToast("Can't edit image. Please sync and try again.");
            return;
        }

        // blank scenario (jeenee photos)
        if(imagePath.equals("BLANK")){
            startImageEditActivity(getTempMarkupFile(), ImageOrigin.BLANK);
        }
        // url scenario
        else if(URLUtil.isValidUrl(imagePath)){
            // Both url paths write into the single temp markup file, so the editor never works on
            // the cache file itself.
            String downloadPath = getTempMarkupFile();
            // # check if we have this file in offline cache
            if(offlineCache.containsCachedDataForUrl(getCurrentAppLongName(), imagePath)){
                // we found a file in offline cache for this image. Copy it to the download path
                // unless the copy fails. In which case we fallback to the file downloader
                ThreadPoolManager.execute(() -> {
                    // Runs on a pool thread. A successful copy returns before the download
                    // fallback, while a missing cache entry or an IOException falls through to the
                    // download.
                    OfflineCache.CachedFileMetadata cachedImageMetadata = offlineCache.getCachedDataForUrl(getCurrentAppLongName(), imagePath);
                    if(cachedImageMetadata != null){
                        try(FileInputStream input = new FileInputStream(cachedImageMetadata.getFilePath());
                            FileOutputStream output = new FileOutputStream(downloadPath);){

                            int read = -1;
                            byte[] buffer = new byte[1024];
                            // Copies in 1 KB chunks. read returns -1 at end of stream, which ends
                            // the loop.
                            while ((read = input.read(buffer)) > 0) {
                                output.write(buffer, 0, read);
                            }

                            Logger.logDebug("Successfully copied file from cache. No need to download");
                            // file copy complete. Start edit activity
                            startImageEditActivity(downloadPath, ImageOrigin.URL);
                            return;
                        }
                        catch (IOException e) {
                            Logger.logDebug("Failed to copy file from offline cache. Download it instead.");
                        }
                    }

                    // we either didn't have a cached version of the file or the copy to disk failed.
                    // download file instead.
                    downLoadImageForEdit(imagePath, downloadPath);
                });
            }
            else{
                // we don't have this file on offline cache. Perform download
                downLoadImageForEdit(imagePath, downloadPath);
            }
        }
        else {
            // Anything that is not data:, not BLANK and not a valid URL is treated as a
            // photo-storage token. The token is kept so handleEditImageResult can upload that
            // entry again after editing.
            String filePath = photoStorage.getPhotoPathForToken(imagePath);
            if(filePath == null){
                Toaster.displayToast("Failed to open the image for editing");
                return;
            }
            currentMediaObject.mediaToken = imagePath;
            startImageEditActivity(filePath, ImageOrigin.NATIVE_STORAGE);
        }
    }

    /**
     * @return path to the temp markup file where edit image activity can store edited file.
     */
    private String getTempMarkupFile() {
        // Creates the temp directory when it is missing. Every markup uses the same
        // markupimage.jpg, so a new markup overwrites the previous temp image.
        String dirPath = StorageUtils.getTempDirectory(this).getAbsolutePath();

        File tempStorageDir = new File(dirPath);
        if(!tempStorageDir.exists())
            tempStorageDir.mkdirs();

        // there's a single temp image that'll be used for downloading and markup
        return Util.combinePaths(dirPath, "markupimage.jpg");
    }

    /**
     * The loading view stays up for the length of the download, and the .JEENEEATH auth cookie is
     * sent with the request. The view is hidden whether or not the download succeeds, and only
     * Status.Success opens the editor.
     */
    private void downLoadImageForEdit(String url, String destination){
        showLoadingView();
        FileDownloader.download(url, destination, getCookie(".JEENEEATH"), result->{
            hideLoadingView();
            Logger.logDebug("finished downloading: " + result.getStatus());
            if(result.getStatus() == Status.Success) {
                startImageEditActivity(destination, ImageOrigin.URL);
            }
            else {
                Toaster.displayToast("Failed to open image for editing. Please make sure device has internet connectivity.");
                Logger.logDebugException("Failed to download image. url: " + url, new Throwable("Failed to download image for markup"));
            }

        });
    }

    /**
     * Updates image file with edits made in {@link ImageEditActivity}<br>
     * Files edited from a url or a blank image are saved to internal storage as a new copy.
     * @param resultCode
     * @param data
     */
    private void handleEditImageResult(int resultCode, Intent data){
        // Without result data, no metrics are logged and nothing is saved.
        if(data == null)
            return;

        // log metrics
        ImageEditMetricsValues metricsValues = Util.getSerializable(data, ImageEditActivity.METRICS_VALUES_KEY, ImageEditMetricsValues.class);
        Logger.logDebug("metrics: " + metricsValues);
        MetricsLogger.getInstance().recordImageMarkupMetrics(metricsValues);
        EventLogManager.getInstance().logImageEditCompletedEvent(metricsValues);

        // checks image edit origin
        ImageOrigin imageOrigin = Util.getSerializable(data, ImageEditActivity.IMAGE_ORIGIN_KEY, ImageOrigin.class);

        // for images created new on device, use existing save path. no need for another copy to disk
        switch (imageOrigin){
            // The camera case saves whatever the resultCode, using the path the editor returns.
            // NATIVE_STORAGE uploads the existing token again, because the editor was given that
            // stored file's own path. URL and BLANK copy the edited temp file into photo storage
            // under a fresh token, since the next markup reuses the temp file.
            case CAMERA:
                String filePath = data.getStringExtra(ImageEditActivity.PHOTO_PATH_KEY);
                savePhotoTaken(filePath);
                break;

            case NATIVE_STORAGE:
                if(resultCode == RESULT_OK) {
                    getPhotoAndPassToStorageAsync(currentMediaObject.mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
                    executeJavascriptMediaCallback();
                }
                break;

            case URL:
            case BLANK:
                if(resultCode == RESULT_OK) {
                    // new url or jeenee BLANK value field. We'll save a new copy to photo storage
                    filePath = data.getStringExtra(ImageEditActivity.PHOTO_PATH_KEY);
                    filePath = PhotoStorage.savePhotoToInternalStorage(filePath, currentApp.getGuid(), currentMediaObject.photoWidth, true);

                    // generate a new unique uri for the savedPhoto
                    String mediaToken = UUID.randomUUID().toString();
                    // The new token maps to the saved copy, and the page receives it in the media
                    // callback.
                    photoStorage.setFilePathForToken(mediaToken, filePath);
                    currentMediaObject.mediaToken = mediaToken;

                    // get the photo from storage (includes resizing of photo) and give it to storage
                    if(!currentMediaObject.skipRemoteUpload)
                        getPhotoAndPassToStorageAsync(mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
                    executeJavascriptMediaCallback();
                }
                break;
        }

    }

    /**
     * Gallery exposure, which acts only below API 29, happens before the copy into internal
     * storage. The upload then runs unless skipRemoteUpload is set, and the page callback receives
     * the token set by getTakePhotoIntent.
     */
    private void savePhotoTaken(String filePath) {
        if (currentMediaObject.exposeToGallery) {
            exposeMediaToGallery(filePath);
        }

        filePath = PhotoStorage.savePhotoToInternalStorage(filePath, currentApp.getGuid(), currentMediaObject.photoWidth, !currentMediaObject.exposeToGallery);
        // take the photo and run it through image storage
        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(currentMediaObject.mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
        }
        executeJavascriptMediaCallback();
    }

    /**
     * Mirrors handleTakePhotoResult for video, then logs the duration and size. The duration is
     * whole seconds by integer division: 10,900 ms gives 10, which is not over the limit, while
     * 12,500 ms gives 12, which is. The video is kept in both cases; the flag only feeds the
     * metric.
     */
    private void handleTakeVideoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (currentMediaObject == null || currentMediaObject.mediaToken == null) {
                Logger.logDebug("media token is missing");
                CrashlyticsHelper.logException(new Exception("Can't find taken video since token is missing"));
                Toaster.displayToast("Failed to take video");
                return;
            }

            // saves a copy to jeenee photo storage
            // this copy is not exposed to gallery
            String filePath = photoStorage.getFilePathOrUriForToken(currentMediaObject.mediaToken);

            //for API 29+ exposeMediaToGallery() have no effect
            if (currentMediaObject.exposeToGallery) {
                exposeMediaToGallery(filePath);
            }

            VideoStorage.saveVideoToInternalStorage(filePath, currentApp.getGuid(), !currentMediaObject.exposeToGallery);

            Uri fileUri = Uri.parse(filePath);
            long duration = Util.getVideoDuration(fileUri) / 1000;
            boolean overLimit = duration > VIDEO_MAX_DURATION_LIMIT;
            long sizeInBytes = Util.fileSizeFromUri(fileUri);

            EventLogManager.getInstance().logVideoTakenEvent(false, duration, sizeInBytes, overLimit);

            if (!currentMediaObject.skipRemoteUpload) {
                getPhotoAndPassToStorageAsync(currentMediaObject.mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
            }
            executeJavascriptMediaCallback();
        } else {
            Toaster.displayToast("Failed to save video");
            Logger.logDebug("did not successfully take a video");
            deleteCurrentMedia();
        }
    }


    /**
     * Deletes only the gallery-exposed file, and only on API 29+; in every other case nothing is
     * removed.
     */
    private void deleteCurrentMedia() {
        //this is used for cases of failure for camera - media data should be deleted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (currentMediaObject != null && currentMediaObject.mediaToken != null) {
                if(currentMediaObject.exposeToGallery) {
                    String filePath = photoStorage.getFilePathOrUriForToken(currentMediaObject.mediaToken);
                    photoStorage.deleteExternalImage(this, filePath);
                }
            }
        }
    }

    /**
     * Below API 29, a media scanner broadcast adds the file to the gallery. From API 29 on, this
     * method does nothing.
     */
    private void exposeMediaToGallery(String destination) {
        // add file to gallery
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.parse(destination));
            sendOrderedBroadcast(mediaScanIntent, null);
        }
    }


    /**
     * Handles photo-picker results. The token is mapped to the picker Uri string rather than to
     * the internal copy, and currentMediaObject must already have been set by getPhotoFromUser.
     */
    private void handleChoosePhotoResult(Uri mediaSourceUri) {
        Logger.logDebug("Image log: handleChoosePhotoResult(Uri)");


        PhotoStorage.savePhotoToInternalStorage(mediaSourceUri, currentApp.getGuid(), currentMediaObject.photoWidth);

        String mediaToken = UUID.randomUUID().toString();
        // generate a new unique uri for the savedPhoto
        photoStorage.setFilePathForToken(mediaToken, mediaSourceUri.toString());
        currentMediaObject.mediaToken = mediaToken;

        // get the photo from storage (includes resizing of photo) and give to storage
        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
        }
        executeJavascriptMediaCallback();

    }

    /**
     * Fallback for ACTION_PICK and GET_CONTENT results. The file path comes from the result
     * intent, and the token maps to that source path. A cancelled pick is only logged.
     */
    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.logDebug("Image log: handleChoosePhotoResult");
            String sourceFilePath = PhotoStorage.getFilePath(data);
            PhotoStorage.savePhotoToInternalStorage(sourceFilePath, currentApp.getGuid(), currentMediaObject.photoWidth, false);

            String mediaToken = UUID.randomUUID().toString();
            // generate a new unique uri for the savedPhoto
            photoStorage.setFilePathForToken(mediaToken, sourceFilePath);
            currentMediaObject.mediaToken = mediaToken;

            // get the photo from storage (includes resizing of photo) and give to storage
            if (!currentMediaObject.skipRemoteUpload) {
                getPhotoAndPassToStorageAsync(mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
            }

            executeJavascriptMediaCallback();
        } else {
            Logger.logDebug("did not successfully choose a photo");
        }
    }

    /**
     * Picker path for videos. An over-length video is rejected with a dialog before anything is
     * saved or sent to the page.
     */
    private void handleChooseVideoResult(Uri videoUri) {
        Logger.logDebug("handleChooseVideoResult(Uri)");

        if(!validateVideoDuration(videoUri))
            return;

        VideoStorage.saveVideoToInternalStorage(videoUri, currentApp.getGuid());

        String mediaToken = UUID.randomUUID().toString();
        photoStorage.setFilePathForToken(mediaToken, videoUri.toString());
        currentMediaObject.mediaToken = mediaToken;

        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
        }
        executeJavascriptMediaCallback();
    }

    /**
     * Fallback video path. The duration is checked on the result's data Uri, while the saved path
     * comes from PhotoStorage.getFilePath.
     */
    private void handleChooseVideoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String videoPath = PhotoStorage.getFilePath(data);
            //validating video duration limit
            if(!validateVideoDuration(data.getData()))
                return;

            VideoStorage.saveVideoToInternalStorage(videoPath, currentApp.getGuid(), false);

            String mediaToken = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(mediaToken, videoPath);
            currentMediaObject.mediaToken = mediaToken;

            if (!currentMediaObject.skipRemoteUpload) {
                getPhotoAndPassToStorageAsync(mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
            }
            executeJavascriptMediaCallback();
        } else {
            Logger.logDebug("did not successfully choose a video");
        }
    }

    /**
     * Example: a 15,000 ms video gives 15 seconds, over the limit, so the error dialog shows and
     * false is returned. A 10,999 ms video truncates to 10 and passes.
     */
    private boolean validateVideoDuration(Uri uri) {
        long duration = Util.getVideoDuration(uri) / 1000;
        if (duration > VIDEO_MAX_DURATION_LIMIT) {
            displayErrorDialog(getString(R.string.video_too_long_dialog_title),
                    getString(R.string.video_too_long_dialog_subtitle, VIDEO_MAX_DURATION_LIMIT),
                    getString(R.string.dismiss));
            return false;
        }
        return true;
    }

    /**
     * Compliance builds, detected by Util.isFedrampBuild, never upload. Otherwise the file is
     * resolved by token and app guid and handed to FireBaseStorageHelper on a pool thread, which
     * keeps file I/O off the caller's thread.
     */
    private void getPhotoAndPassToStorageAsync(final String mediaToken, final String currentAppGuid,
                                               final boolean isAutomaticUpdates, String drz) {
        if (Util.isFedrampBuild())
            return;

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                File photoFile = photoStorage.getPhotoFile(mediaToken, currentAppGuid);
                FireBaseStorageHelper.getInstance().processFile(
                        photoFile, mediaToken, currentAppGuid, isAutomaticUpdates, drz);
            }
        });
    }

    /**
     * Requires a non-null result Uri. The file is copied into internal storage, and the token is
     * mapped to the original Uri, which getBase64Photo checks first. The page gets the token and
     * file name right away while the upload continues in the background.
     */
    private void handleChooseFileResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri fileUri = data.getData();
            File file = FileStorage.saveFileToInternalStorage(fileUri, currentApp.getGuid());
            currentMediaObject.mediaToken = UUID.randomUUID().toString();
            FileStorage.getInstance().setUriForToken(currentMediaObject.mediaToken, fileUri);

            String fileName = file.getName();
            passFileToStorageAsync(file, currentMediaObject.mediaToken, currentApp.getGuid(), currentApp.hasAutomaticUpdates(), currentMediaObject.drzZone);
            executeJavascriptFileCallback(currentMediaObject.mediaToken, fileName);
        } else {
            Logger.logDebug("did not successfully choose a file");
            Toaster.displayToast("Error while choosing file");
        }
    }

    /**
     * Works like getPhotoAndPassToStorageAsync, except that the pool task first blocks in
     * FileStorage.waitForSavingToFinish. This matters because handleChooseFileResult starts the
     * upload right after saveFileToInternalStorage returns.
     */
    private void passFileToStorageAsync(final File file, final String mediaToken, final String currentAppGuid, final boolean isAutomaticUpdates, String drz) {
        // FedRAMP builds don't use FireBase storage
        if (Util.isFedrampBuild())
            return;

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // FireBaseStorageHelper  should not process the file before it's persits to the file system
                FileStorage.waitForSavingToFinish();
                FireBaseStorageHelper.getInstance().processFile(
                        file, mediaToken, currentAppGuid, isAutomaticUpdates, drz);
            }
        });
    }

    /**
     * Fills {0} with the raw token, unquoted, so the template must supply its own quotes. Example:
     * cb('{0}') with token T becomes cb('T').
     */
    private void executeJavascriptMediaCallback() {
        if (currentMediaObject != null && currentMediaObject.JSCallback != null) {
            String jsCall = currentMediaObject.JSCallback.replace("{0}", currentMediaObject.mediaToken);
            Logger.logDebug("evaluating following javascript as photo callback: " + jsCall);
            executeJavascript(jsCall);
        } else
            Logger.logDebug("no javascript callback for current photo");
    }

    /**
     * The location JSON is wrapped in single quotes. When no callback is set, which is the state
     * stopLocationUpdates leaves, an update that still arrives stops LocationManager updates
     * instead.
     */
    private void executeJavascriptLocationCallback(String locationJson) {
        if (currentJavascriptLocationCallback != null) {
            String jsCall = currentJavascriptLocationCallback
                    .replace("{0}", "'" + locationJson + "'");
            Logger.logDebug("evaluating following javascript as location callback: " + jsCall);
            executeJavascript(jsCall);
        } else {
            Logger.logDebug("no javascript callback for location");
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    /**
     * Example: "Unknown error" becomes {"error":"Unknown error"} and is passed through the
     * location callback's single-quoted slot.
     */
    private void executeJavascriptLocationFailureCallback(String error) {
        JsonObject errorJson = new JsonObject();
        errorJson.addProperty("error", error);
        executeJavascriptLocationCallback(errorJson.toString());
    }

    /**
     * {0} receives the token and {1} the file name, both inserted as they are.
     */
    private void executeJavascriptFileCallback(String mediaToken, String fileName) {
        if (currentMediaObject != null && currentMediaObject.mediaToken != null) {
            String jsCall =
                    currentMediaObject.JSCallback.replace("{0}", mediaToken).replace("{1}", fileName);
            Logger.logDebug("evaluating following javascript as file callback: " + jsCall);
            executeJavascript(jsCall);
        } else
            Logger.logDebug("no javascript callback for current file");
    }

    /**
     * {0} receives the transcript escaped for a JavaScript string, and {1} is true for partial
     * results. Failures and a denied permission send an empty final result.
     */
    private void executeJavascriptSpeechCallback(String result, boolean isPartial){
        if(currentSpeechRecognitionArgs != null){
            String jsCall = currentSpeechRecognitionArgs.callback.replace("{0}", StringEscapeUtils.escapeEcmaScript(result)).replace("{1}", isPartial ? "true" : "false");
            Logger.logDebug("evaluating following javascript as speech callback: " + jsCall);
            executeJavascript(jsCall);
        }
        else
            Logger.logDebug("No javascript callback for current speech");
    }

    /**
     * Runs only when the speech args carry a volume callback. {0} receives the RMS level in dB as
     * a float string.
     */
    private void executeJavascriptSpeechVolumeChangedCallback(float rmsdB){
        if(currentSpeechRecognitionArgs != null && currentSpeechRecognitionArgs.hasVolumeChangedCallback()){
            String jsCall = currentSpeechRecognitionArgs.volumeChangedCallback.replace("{0}", Float.toString(rmsdB));
            executeJavascript(jsCall);
        }
    }

    /**
     *
     * @param javascript the javascript to be executed
     * @param resultCallback callback called once the javascript completes
     */
    @Override
    protected void executeJavascript(final String javascript, final ValueCallback<String> resultCallback){
        // Until the page script reports it is loaded, calls are deferred. A thread without a
        // Looper re-enters this method on the UI thread, and a Looper thread retries every 100 ms.
        // The 150-try budget is one field shared by all callers, so a single waiting call gives up
        // after about 15 seconds. Once onJavaScriptLoaded runs, calls go straight through.
        if(isJavaScriptLoaded)
            super.executeJavascript(javascript, resultCallback);
        else{
            // threads without a looper can't post a delayed retry, so hand the call to the UI thread
            if(Looper.myLooper() == null){
                runOnUiThread(()->{
                    executeJavascript(javascript, resultCallback);
                });
            }
            else if (retriesCounter++ < 150 /* magic number */) {
                // Trying to execute javascript before main javascript onLoad
                // We'll wait and try again
                Logger.logDebug("executeJavascript: JavaScript is not ready yet. Will try again later");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(javascript, resultCallback);
                    }
                }, 100);
            } else {
                // give up
                Logger.logDebugException("Failed to execute JS: " + javascript,
                        new Throwable("JavaScript not loaded"));
            }
        }
    }

    @Override
    protected void executeJavascript(String javascript){
        executeJavascript(javascript, null);
    }

    /**
     * With skipWaitingForJS, the script goes straight to the base class even before
     * onJavaScriptLoaded. The back button and onLogin.js use this, so they run without waiting for
     * the page's load signal.
     */
    private void executeJavascript(final String jsCall, boolean skipWaitingForJS) {
        if (skipWaitingForJS){
            super.executeJavascript(jsCall, null);
        }
        else {
            // delegate to new executeJavascript method
            executeJavascript(jsCall);
        }
    }

    /**
     * Gets rollouts from the jeenee javascript object via async call and sets RollOuts.java
     */
    public void getRollOuts() {
        // Queries one flag per RollOutName value, each asynchronously. Results are parsed with
        // Boolean.parseBoolean, so only a "true" result, in any case, sets the flag; anything
        // else, including null, clears it.
        for (final RollOuts.RollOutName rollOut : RollOuts.RollOutName.values()) {
            executeJavascript("window.AppModel.inRollout('" + rollOut.name() + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String abValue) {
                    Logger.logDebug("Got rollout: " + rollOut + " val: " + abValue);
                    mRollOuts.setRollOut(rollOut, Boolean.parseBoolean(abValue));
                }
            });
        }
    }

    /**
     * Stores the script's result string as it is. ExternalContentHelper receives it when external
     * links open.
     */
    public void getAppTheme() {
        executeJavascript("window.AppModel.AppTemplate.Presentation.DisplayTheme", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String theme) {
                appTheme = theme;
            }
        });
    }

    /**
     * A family of helper functions that attempt to localize a message
     * Uses any localizations passed in from the current app's javascript
     * Meant to be used for messages fed from this java class
     *
     * @param id the id of the message to be localized
     * @return localization if it exists, event then english message (from strings.xml) is returned
     */
    public String getLocalizeStringOrDefault(int id) {
        // The English resource text doubles as the lookup key. Example: if a resource reads Cancel
        // and the page sent {"Cancel":"Cancelar"}, Cancelar is returned; without that entry, or
        // with no map, Cancel is returned.
        String defaultValue = getString(id);

        if (localizationStrings != null)
            return localizationStrings.optString(defaultValue, defaultValue);
        return defaultValue;
    }


    /**
     * PDF links open in PdfViewerActivity along with the cache context name and the auth cookie.
     * intent: links are parsed into an Android intent, and a toast reports when no activity
     * handles it. Anything else goes to ExternalContentHelper.
     */
    private void resolveAndStartExternalUrl(String url) {
        if (Util.isPdfUrl(url)) {
            Intent newIntent = new Intent(this, PdfViewerActivity.class);
            newIntent.putExtra("pdf_url", url);
            newIntent.putExtra("appLongName", currentCacheContextLongName);
            newIntent.putExtra("extra_auth_cookie", getCookie(".JEENEEATH"));
            startActivity(newIntent);
        } else if (url.startsWith(URL_INTENT_INDICATOR)) {
            Intent intent = getBrowsingIntent(url);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toaster.displayToast("No installed app can open " + intent.getPackage());
                }
            } else {
                Toaster.displayToast("An error has occurred");
            }
        } else {
            ExternalContentHelper.openExternalUrl(this, url, appTheme);
        }
    }


    /**
     * Returns null when the URI can't be parsed. Adding BROWSABLE and clearing the component on
     * both the intent and its selector means the system picks the target from action, data and
     * categories, and only activities that accept browsable intents can match. The browser
     * application id extra names this app as the sender.
     */
    private Intent getBrowsingIntent(String url) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
            Util.sanitizeIntent(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (intent == null) {
            Logger.logDebug("failed to parse url: " + url);
            return null;
        }

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);

        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }

        intent.putExtra("com.android.browser.application_id", getPackageName());
        return intent;
    }

    /**
     * Back is delegated to the page's back.js without waiting for the load signal. The page can
     * then call the bridge's goBack.
     */
    @Override
    public void onBackPressed() {
        executeJavascript(backButtonJavascript, true);
    }

    /**
     * With doBrowserBack set and history available, the web view goes back. Otherwise a confirm
     * dialog offers to move the task to the background rather than finish the activity.
     */
    private void goBack(final boolean doBrowserBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (doBrowserBack && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    displayErrorDialog(getLocalizeStringOrDefault(R.string.close_dialog_title),
                            getLocalizeStringOrDefault(R.string.close_dialog_subtitle),
                            getLocalizeStringOrDefault(R.string.close_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            }, null);
                }
            }
        });
    }

    /**
     * Will route getting the photo to the get photo from gallery or camera method based on params passed
     *
     * @param jsonCallArgs JSON string that contains a callback and a gallery enabled boolean
     *                     Example: {
     *                     callback: <some javascript here>,
     *                     galleryEnabled: <boolean refering to if the gallery app should be embedded in photo source app>
     *                     }
     */
    public void getPhotoFromUser(final String jsonCallArgs) {
        // Every call replaces currentMediaObject, abandoning any earlier media request.
        // galleryEnabled decides between the source dialog and going straight to the camera.
        try {
            currentMediaObject = new MediaObject(jsonCallArgs);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logDebugException("takePhoto was called with invalid arguments: " + jsonCallArgs, e);
            Toaster.displayToast("An error has occurred. Couldn't take a picture");
            return;
        }

        // determine source for photo
        if (currentMediaObject.galleryEnabled) {
            openPhotoSourcePicker();
        } else {
            requestCameraPermissions(false /* isVideo */);
        }
    }

    /**
     * @param isVideo if true, will request permissions to take a video
     *                if false, will request permissions to take photo
     */
    private void requestCameraPermissions(final boolean isVideo) {
        // Only CAMERA is requested. On a grant, photoStorage is notified through
        // onStoragePermissionGranted before the capture intent is built; on a denial, a dialog
        // explains the missing permission.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);

        explicitlyRequestPermission(permissions, PERMISSION_REQUEST_FOR_CAMERA,
                (rawResults, result) -> {
                    if (result.isSuccess()) {
                        photoStorage.onStoragePermissionGranted();
                        if (isVideo)
                            getVideoFromCamera();
                        else
                            getPhotoFromCamera();
                    } else {
                        displayErrorDialog(
                                getResources().getString(R.string.permission_not_granted_dialog_title),
                                Util.getStringWithAppName(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                                getResources().getString(R.string.permission_not_granted_ok_text));
                    }
                });
    }

    /**
     * A device with no camera app gets a toast instead of a result.
     */
    private void getPhotoFromCamera() {
        Intent takePhotoIntent = getTakePhotoIntent(currentMediaObject.exposeToGallery);
        try {
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e){
            Toaster.displayToast("Device can't take photos");
        }
    }

    /**
     * The picker result arrives through pickPhotoLauncher at handleChoosePhotoResult(Uri).
     */
    private void getPhotoFromGallery() {
        PickVisualMediaRequest photoRequest = new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build();

        pickPhotoLauncher.launch(photoRequest);
    }

    /**
     * GET_CONTENT path whose result reaches handleChoosePhotoResult(int, Intent) through
     * CHOOSE_PHOTO_REQUEST_CODE.
     */
    private void getPhotoFromGalleryWithFilePicker(){
        Intent choosePhotoIntent = new Intent();
        choosePhotoIntent.setType("image/*");
        choosePhotoIntent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            startActivityForResult(choosePhotoIntent, CHOOSE_PHOTO_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e){
            Toaster.displayToast("Device can't select photos from gallery");
        }
    }

    /**
     * Video counterpart of getPhotoFromUser, and it overwrites currentMediaObject in the same way.
     */
    public void getVideoFromUser(final String jsonCallArgs) {
        try {
            currentMediaObject = new MediaObject(jsonCallArgs);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logDebugException("takeVideo was called with invalid arguments: " + jsonCallArgs, e);
            Toaster.displayToast("An error has occurred. Couldn't take a video");
            return;
        }

        // determine source for video
        if (currentMediaObject.galleryEnabled) {
            openVideoSourcePicker();
        } else {
            requestCameraPermissions(true /*isVideo*/);
        }
    }

    /**
     * Same layout as openPhotoSourcePicker. Item 1 always uses the photo picker.
     */
    private void openVideoSourcePicker() {
        runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(MainActivity.this);
            alertDialogBuilder.setTitle(getLocalizeStringOrDefault(R.string.select_video_source_title));
            final String[] selections =
                    new String[]{getLocalizeStringOrDefault(R.string.take_video_source),
                            getLocalizeStringOrDefault(R.string.choose_existing_source),
                            getLocalizeStringOrDefault(R.string.cancel)};
            alertDialogBuilder.setItems(selections, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logDebug("VideoSourcePicker onClick: " + which);
                    switch (which) {
                        case 0: //take video
                            requestCameraPermissions(true /*isVideo*/);
                            break;
                        case 1: //select video
                            getVideoFromGallery(true /* use photo picker */);
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        });
    }

    private void getVideoFromCamera() {
        Intent takeVideoIntent = getTakeVideoIntent(currentMediaObject.exposeToGallery);
        try {
            startActivityForResult(takeVideoIntent, TAKE_VIDEO_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e){
            Toaster.displayToast("Device can't take videos");
        }
    }

    /**
     * true uses the photo picker, with the result arriving through pickVideoLauncher. false tries
     * ACTION_PICK and falls back to GET_CONTENT when no activity handles it; both return on
     * CHOOSE_VIDEO_REQUEST_CODE.
     */
    private void getVideoFromGallery(boolean allowPhotoPicker) {
        if (allowPhotoPicker) {
            PickVisualMediaRequest videoRequest = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                    .build();

            pickVideoLauncher.launch(videoRequest);
        }
        else {
            Intent chooseVideoIntent = getChooseVideoIntent();
            try {
                startActivityForResult(chooseVideoIntent, CHOOSE_VIDEO_REQUEST_CODE);
            }
            catch (ActivityNotFoundException e){
                getVideoFromGalleryWithFilePicker();
            }
        }
    }

    private void getVideoFromGalleryWithFilePicker() {
        Intent chooseVideoIntent = new Intent();
        chooseVideoIntent.setType("video/*");
        chooseVideoIntent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            startActivityForResult(chooseVideoIntent, CHOOSE_VIDEO_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e){
            Toaster.displayToast("Device can't select videos from gallery");
        }
    }

    /**
     * Any file type is accepted from openable sources. currentMediaObject is rebuilt around the
     * callback and zone, and the result reaches handleChooseFileResult through CHOOSE_FILE_CODE.
     */
    private void chooseFile(String callback, String drz) {

        currentMediaObject = new MediaObject(callback, true, drz);
        Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(chooseFileIntent, CHOOSE_FILE_CODE);
        }
        catch (ActivityNotFoundException e){
            Toaster.displayToast("Device is missing a file picker");
        }
    }

    /**
     * Activity method to signify beginning to perform speech-t-text
     * @param jsonCallArgs
     */
    private void startSpeechRecognition(String jsonCallArgs){
        // The args are parsed before the permission prompt, and the callbacks below read
        // currentSpeechRecognitionArgs as set here. The permission request runs on the UI thread
        // because this method is reached from the JavaScript bridge.
        MetricsLogger.getInstance().recordPurpleHazeStartSpeechRecognition();
        currentSpeechRecognitionArgs = new SpeechRecognitionArgs(jsonCallArgs);

        // check if mic permission is granted otherwise request access
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                explicitlyRequestPermission(
                        Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                        PERMISSION_REQUEST_SPEECH_RECOGNITION, new PermissionResultCallback() {
                            @Override
                            public void onPermissionResult(int[] rawResults,
                                                           Status result) {
                                if (result == Status.Success) {
                                    // The screen stays on while listening; stopSpeechRecognition
                                    // and onPause clear the flag.
                                    keepScreenOn(true);
                                    SpeechRecognitionManager.getInstance().startSpeechRecognition(currentSpeechRecognitionArgs, new SpeechRecognitionManager.SpeechRecognitionListener() {
                                        @Override
                                        public void onSpeechResult(String matches) {
                                            MetricsLogger.getInstance().recordPurpleHazeTranscriptLength(matches.length());
                                            MainActivity.this.executeJavascriptSpeechCallback(matches, false);
                                        }

                                        @Override
                                        public void onPartialResult(String match) {
                                            MainActivity.this.executeJavascriptSpeechCallback(match, true);
                                        }

                                        @Override
                                        public void onSpeechFailure(String userFacingError) {
                                            if(userFacingError != null)
                                                Toaster.displayToast(userFacingError);
                                            MainActivity.this.executeJavascriptSpeechCallback("", false);
                                        }

                                        @Override
                                        public void onSpeechRecognitionEnded() {
                                            // The end of recognition takes the same stop path as
                                            // an explicit stop, so the active check there resets
                                            // the sound and screen flag only once.
                                            MainActivity.this.stopSpeechRecognition();
                                        }

                                        @Override
                                        public void onVolumeChanged(float rmsdB) {
                                            MainActivity.this.executeJavascriptSpeechVolumeChangedCallback(rmsdB);
                                        }
                                    });
                                } else {
                                    Toaster.displayToast("Microphone permission is needed");
                                    MetricsLogger.getInstance().recordPurpleHazePermissionError();
                                    MainActivity.this.executeJavascriptSpeechCallback("", false);
                                }
                            }
                        });
            }
        });


    }

    /**
     * The active check makes a second stop a no-op. The metric, the sound and the screen reset
     * happen only for a session that is still listening.
     */
    private void stopSpeechRecognition(){
        // only stop if not already stopped
        if(SpeechRecognitionManager.isSpeechRecognitionActive()) {
            MetricsLogger.getInstance().recordPurpleHazeStopSpeechRecognition();
            runOnUiThread(() -> {
                keepScreenOn(false);
                playMicCloseSound();
                SpeechRecognitionManager.getInstance().stopSpeechRecognition();
            });
        }
    }

    /**
     * MediaPlayer.create returns null when the sound can't be prepared. Otherwise the player
     * releases itself when playback completes.
     */
    private void playMicCloseSound(){
        MediaPlayer mp = MediaPlayer.create(this, R.raw.mic_close);
        if(mp != null){
            mp.start();
            mp.setOnCompletionListener(mediaPlayer -> mp.release());
        }
    }

    private void keepScreenOn(boolean shouldKeepScreenOn){
        if(shouldKeepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hands the offline cache's progress to the page.
     */
    private void sendCachingProgress(CachingProgressInfo progressInfo) {
        // The guard means a page that doesn't define window.onCachingProgress ignores the call.
        // The progress JSON is inlined as an object literal.
        executeJavascript("window.onCachingProgress && window.onCachingProgress(" + progressInfo.toJSON() + ")");
    }

    /**
     * Reading clears the flag, so only the first caller after a url-extra load sees true.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean value = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return value;
    }

    /**
     * Synchronized function to prevent multiple simultaneous calls of "handleRequestToSubscribeToApps".
     *
     * @param currentAppGallery - the id of the current app/gallery to subscribe topics for
     * @param jsonAppGuidsToSubscribe - the list of app guids to perform editor subscriptions towards
     */
    private synchronized void handleRequestToSubscribeToApps(String currentAppGallery, String jsonAppGuidsToSubscribe) {
        // Runs on its own thread, started by subscribeToApps. Synchronizing on the activity keeps
        // two requests from interleaving their database updates and topic changes. Invalid JSON
        // aborts silently, and entries that aren't strings are skipped. Only the resulting delta
        // is applied: guids to add become topic subscriptions, guids to drop become
        // unsubscriptions, and the event count is the number of new subscriptions.
        JSONArray appGuidsJsonArray = null;
        try {
            appGuidsJsonArray = new JSONArray(jsonAppGuidsToSubscribe);
        } catch (JSONException e) {
            return;
        }

        List<String> appGuidsToRegisterList = new ArrayList<String>();
        for (int i = 0; i < appGuidsJsonArray.length(); i++) {
            try {
                appGuidsToRegisterList.add(appGuidsJsonArray.getString(i));
            } catch (JSONException e) {
                // skip entries that aren't strings
            }
        }

        List<String> appGuidsToRegister = Arrays.asList(Util.unique(appGuidsToRegisterList.toArray(new String[0])));

        Logger.logDebug("subscribing for notifications - gallery: " + currentAppGallery + " items: " + Util.stringifyCollection(appGuidsToRegister));
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta subscriptionDelta = subscriptionStore.updateSubscriptionsInDatabase(currentAppGallery, appGuidsToRegister);
        FirebaseTopicSubscriber.getInstance().subscribeToTopics(
                MainActivity.this,
                FirebaseTopicGenerator.convertAppGuidsToTopics(subscriptionDelta.getToSubscribeTo()));

        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(
                MainActivity.this,
                FirebaseTopicGenerator.convertAppGuidsToTopics(subscriptionDelta.getToUnsubscribeFrom()));

        // log metrics
        int numSubscribers = subscriptionDelta.getToSubscribeTo().size();
        if(numSubscribers > 0)
            EventLogManager.getInstance().logAppSubscriptionEvent(numSubscribers);
    }

    private void openDiagnosticsActivity() {
        Intent diagnosticsActIntent = new Intent(this, DiagnosticsActivity.class);
        startActivity(diagnosticsActIntent);
    }

    private void warnDebugIfUsingBuddyBuildClient() {
    }

    private class JeeneeAndroidJavascriptInterface {
        public static final String NAME = "JeeneeAndroid";

        /**
         * Shared by both startLocationUpdates paths and by the retry after a settings change. A
         * LOCATION_SETTINGS failure can be resolved by the user, so it opens the system settings
         * prompt. NO_PERMISSION and OTHER send an error JSON to the page.
         */
        private LocationManager.OnLocationUpdateListener locationUpdateListener =
                new LocationManager.OnLocationUpdateListener() {
                    @Override
                    public void onLocationUpdate(Location location) {
                        LocationModel model = new LocationModel(location);
                        executeJavascriptLocationCallback(model.toJSON());
                    }

                    @Override
                    public void onLocationFailure(LocationManager.LocationError error,
                                                  Exception cause) {
                        Logger.logDebug(
                                "Location failure: " + error.name() + "\t" + cause.getMessage());
                        switch (error) {
                            case LOCATION_SETTINGS:
                                ResolvableApiException exp = (ResolvableApiException) cause;
                                askForLocationSettingsChange(exp);
                                break;
                            case NO_PERMISSION:
                                executeJavascriptLocationFailureCallback(
                                        "Location permission denied");
                                Logger.logDebugException("", new Throwable(
                                        "Unexpected location Failure"));
                                break;
                            case OTHER:
                                executeJavascriptLocationFailureCallback("Unknown error");
                                break;
                        }
                    }
                };

        @JavascriptInterface
        public void setDataNotificationListener(final String callback) {
            Logger.logDebug("JeeneeAndroid - setDataNotificationListener");

            // Each notification's key/value map is serialized to a JSON object string and passed
            // to the callback as a string parameter.
            DataNotificationsManager.getInstance()
                    .setDataNotificationListener(new DataNotificationsManager.OnDataNotificationListener() {
                        @Override
                        public void onDataNotification(Map<String, String> notificationData) {
                            String serializedNotification = new JSONObject(notificationData).toString();

                            String jsCall =
                                    new JsCallbackBuilder(callback).insertStringParameter(serializedNotification)
                                            .toString();
                            executeJavascript(jsCall);
                        }
                    }); // end connection listener

        }

        @JavascriptInterface
        public void setOnNetworkConnectivityChangedListener(final String callback) {
            Logger.logDebug("JeeneeAndroid - setOnNetworkConnectivityChangedListener");
            networkStateChangeManager.setListener(new NetworkStateChangeManager.NetworkStateChangeListener() {
                @Override
                public void onChange(boolean isConnected) {
                    String jsCall = new JsCallbackBuilder(callback).insertBooleanParameter(isConnected)
                            .toString();
                    executeJavascript(jsCall);
                }
            });
        }

        @JavascriptInterface
        public void openDiagnosticsActivity() {
            Logger.logDebug("JeeneeAndroid - openDiagnosticsActivity");
            MainActivity.this.openDiagnosticsActivity();
        }


        @JavascriptInterface
        public void setOnTokenRefreshListener(final String callback) {
            Logger.logDebug("JeeneeAndroid - setOnTokenRefreshListener");
            // The callback receives three parameters: the new token, the string false, and null.
            FirebaseTokenContainer.getInstance(MainActivity.this)
                    .setOnTokenRefreshListener(new FirebaseTokenContainer.OnTokenRefreshListener() {
                        @Override
                        public void onTokenChange(String token) {
                            JsCallbackBuilder jsCallbackBuilder = new JsCallbackBuilder(callback);
                            jsCallbackBuilder.insertStringParameter(token)
                                    .insertStringParameter(String.valueOf(false))
                                    .insertStringParameter(null);
                            executeJavascript(jsCallbackBuilder.toString());
                        }
                    });
        }

        @JavascriptInterface
        public void GoogleSignIn(String loginUrl) {
            Logger.logDebug("JeeneeAndroid - GoogleSignIn");
            // The login opens in an external browser, and onLogin.js runs at once without waiting
            // for the load signal.
            Uri uri = Uri.parse(loginUrl);
            ExternalBrowserLoginHelper.initiateExternalBrowserLogin(MainActivity.this, uri);

            String onLoginJS = AssetHelper.getAsset(MainActivity.this, "onLogin.js");
            executeJavascript(onLoginJS, true);
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            Logger.logDebug("JeeneeAndroid - triggerChromeInstall");
            MainActivity.this.startActivity(new Intent(MainActivity.this, MissingBrowserActivity.class));
        }

        @JavascriptInterface
        public void openInNativeBrowser(String url) {
            Logger.logDebug("JeeneeAndroid - openInNativeBrowser");
            // Opens any app that handles ACTION_VIEW for the url; a toast reports when none does.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toaster.displayToast("No app can handle url: " + url);
            }
        }

        @JavascriptInterface
        public void navigateToApp(final String appGuid, final String customProperties) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            // Posted to the UI thread because WebView.loadUrl must be called there.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null DRZ means GLOBAL.
                    startApp(appGuid, customProperties, null);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String customProperties) {
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            // closeAfterSync=true is written into the start URL, and the zone is always GLOBAL.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, customProperties, true);
                }
            });
        }

        @JavascriptInterface
        public void subscribeToApps(final String currentAppGallery, final String jsonAppGuids) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");

            // Compliance builds skip notification subscriptions entirely.
            if (Util.isFedrampBuild())
                return;


            // Each call gets a fresh thread. handleRequestToSubscribeToApps is synchronized, so
            // concurrent calls run one after another.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleRequestToSubscribeToApps(currentAppGallery, jsonAppGuids);
                }
            }).start();
        }

        @JavascriptInterface
        public void createShortcut(String appGuid, String DRZ) {
            Logger.logDebug("JeeneeAndroid - createShortcut. DRZ: " + DRZ);
            // DRZ is a zone name parsed with DrzZone.fromString, unlike the host-based parsing
            // used for intents.
            GuidDrzPair guidDrzPair = new GuidDrzPair(appGuid, DrzZone.fromString(DRZ));
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this,
                                                                        guidDrzPair);
        }

        @JavascriptInterface
        public void scanBarcode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanBarcode");
            // The result comes back on SCAN_REQUEST_CODE to handleScanResult, which reads the
            // callback from the result intent.
            Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("callback", callback);
            MainActivity.this.startActivityForResult(intent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void scanCode(String callback, String customScanditKey) {
            Logger.logDebug("JeeneeAndroid - scanCode");


            // Compliance builds can't use this scanner, so the callback runs at once with an empty
            // result.
            if (Util.isFedrampBuild()) {
                Toaster.displayLongToast(
                        "Can't scan barcode. This app can't use Scandit due to compliance " + "reasons, please contact the app creator.");
                String jsCall = callback.replace("{0}", "");
                executeJavascript(jsCall);
            } else {
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                intent.putExtra("callback", callback);
                intent.putExtra("custom_api_key", customScanditKey);
                MainActivity.this.startActivityForResult(intent, SCAN_REQUEST_CODE);
            }
        }

        @JavascriptInterface
        public void goBack(boolean doBrowserBack) {
            Logger.logDebug("JeeneeAndroid - goBack");
            MainActivity.this.goBack(doBrowserBack);
        }

        @JavascriptInterface
        public void takePhoto(String jsCall) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            MainActivity.this.getPhotoFromUser(jsCall);
        }

        @JavascriptInterface
        public void takeVideo(String jsCall) {
            Logger.logDebug("JeeneeAndroid - takeVideo");
            MainActivity.this.getVideoFromUser(jsCall);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            makeWebViewDebuggable();
        }

        /**
         * Files chosen through chooseFile are found by token in FileStorage first and read as
         * base64. Any other token is treated as a photo-storage entry of the current app. Returns
         * "" when neither yields data or when the file can't be read. Any exception is logged and
         * rethrown to the caller.
         */
        @JavascriptInterface
        public String getBase64Photo(String photoURL) {
            Logger.logDebug("JeeneeAndroid - getBase64Photo. token: " + photoURL);
            try {
                String resultString = "";
                Uri storedUri = FileStorage.getInstance().getUriForToken(photoURL);

                //Handle a File/Image
                if (storedUri != null) {
                    resultString = Util.getFileAsBase64String(storedUri);
                    if (resultString == null) {
                        Toaster.displayToast("error occurred while uploading a file/image");
                        return "";
                    }

                    //Handle an Image
                } else {
                    Bitmap photo = photoStorage.getPhoto(MainActivity.this.currentApp.getGuid(),
                                                         photoURL);
                    if (photo != null) {
                        resultString = BitmapUtil.bitmapToBase64(photo);
                    }
                }
                return resultString;
            } catch (Exception e) {
                Logger.logDebugException("An exception was thrown from getBase64Photo", e);
                throw e;
            }
        }

        @JavascriptInterface
        public void getFileStorageUrl(final String photoURL, final String callback) {
            Logger.logDebug("JeeneeAndroid - getFileStorageUrl");
            // On success, {0} receives the download URL. On failure it receives
            // "missing_auth_token" for that status and an empty string for any other, and every
            // failure is logged to crash reporting.
            FireBaseStorageHelper.getInstance()
                    .getFileDownloadUrl(photoURL, new FireBaseStorageHelper.GetFileDownloadUrlListener() {
                        @Override
                        public void onSuccess(String url) {
                            Logger.logDebug("getFileStorageUrl success");
                            String js = callback.replace("{0}", url);
                            executeJavascript(js);
                        }
                        @Override
                        public void onFailure(String errorStatus) {
                            Logger.logDebug("getFileStorageUrl failure. Status: " + errorStatus + "\t Token: " + photoURL);
                            CrashlyticsHelper.logException(new Throwable("Failed to get storage url"));
                            String js;
                            // Handle missing auth token error
                            if ("missing_auth_token".equals(errorStatus)) {
                                js = callback.replace("{0}", errorStatus);

                            } else {
                                js = callback.replace("{0}", "");
                            }
                            executeJavascript(js);
                        }
                    });
        }

        @JavascriptInterface
        public void clearPhotoStorageForCurrentApp() {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForCurrentApp");
            // Uses the current time as the cutoff, so every file stored for the current app before
            // now is targeted.
            clearPhotoStorageForApp(currentApp.getGuid(), System.currentTimeMillis());
        }

        /**
         * Clears the photo storage associated with the given app
         * guid that was generated before {@param untilTimeStamp} timestamp.
         *
         * @param appGuid - guid of app to delete photos calleable by previous signature
         * @param untilTimeStamp - timestamp, in milliseconds since the Unix epoch
         */
        @JavascriptInterface
        public void clearPhotoStorageForApp(String appGuid , long untilTimeStamp) {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForApp");
            // A null or empty guid returns before anything is deleted.
            if (TextUtils.isEmpty(appGuid))
                return;

            // Files, upload sessions and persisted Uri permissions are cleared in that order. A
            // failure in any step is logged and skips the steps after it.
            try {
                StorageUtils.deleteOldFilesFromInternalStorage(appGuid, untilTimeStamp);
                StorageUploadSessionDataBase.clearOldSessions(appGuid, untilTimeStamp);
                Util.releaseAllPersistedUriPermissions();
            } catch (Exception e) {
                Logger.logDebugException("An exception was thrown from clearPhotoStorageForCurrentApp", e);
            }
        }

        @JavascriptInterface
        public void printFiles() {
            Logger.logDebug("JeeneeAndroid - printFiles");
        }


        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug("JeeneeAndroid - returnPhoto");
            // Hands the last media token to the page and clears currentMediaObject, which ends
            // that media request.
            String mediaToken = currentMediaObject.mediaToken;
            currentMediaObject = null;

            return mediaToken;
        }

        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            resolveAndStartExternalUrl(url);
        }

        @JavascriptInterface
        public void shareText(String subject, String bodyText) {
            Logger.logDebug("JeeneeAndroid - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, subject, bodyText, null);
        }

        @JavascriptInterface
        public void shareText(String subject, String bodyText, String fileName, String base64FileContent) {
            Logger.logDebug("JeeneeAndroid - shareText (with file)");
            ShareManager.createFileAndShareWithAnyApp(MainActivity.this, subject, bodyText, fileName, base64FileContent);
        }

        @JavascriptInterface
        public void openMap(String location) {
            Logger.logDebug("JeeneeAndroid - openMap");
            // The explicit class name sends the location URL only to that maps package;
            // startActivity throws ActivityNotFoundException if the package isn't installed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            MainActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void clearCache() {
            Logger.logDebug("JeeneeAndroid - clearCache");
            offlineCache.clearCache();
        }

        /**
         * Caches the page's URL list on a new thread, sending the auth cookie with downloads, and
         * runs the callback on the UI thread when caching finishes. A null array is ignored and
         * its callback never runs.
         */
        @JavascriptInterface
        public void cacheFilesArray(final String[] urls, final String templatename, final String callback) {
            Logger.logDebug("JeeneeAndroid - cacheFilesArray");
            if(urls == null) {
                Logger.logDebug("got null urls. bailing");
                return;
            }

            new Thread(() -> {
                Logger.logDebug("urls array length: " + urls.length);
                offlineCache.setCachedFilesForAppTemplate(templatename, getCookie(".JEENEEATH"), urls, () -> {
                    Logger.logDebug("finished caching, running callback");
                    runOnUiThread(() -> executeJavascript(callback));
                });
            }).start();
        }

        @JavascriptInterface
        public void cacheFiles(final String encodedUrlCachingList, final String templateName, final String callback) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");
            // Recorded before the work starts; resolveAndStartExternalUrl passes this name to the
            // PDF viewer.
            MainActivity.this.currentCacheContextLongName = templateName;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("parsing encoded url caching list of character length: " +
                                            encodedUrlCachingList.length());
                    JSONArray urlsJSON = null;

                    try {
                        // Invalid JSON drops the whole request, and the callback never runs.
                        urlsJSON = new JSONArray(encodedUrlCachingList);
                    } catch (JSONException e) {
                        Logger.logDebugException(
                                "failed to parse json array passed into " +
                                        "javascriptcache files interface: " +
                                        encodedUrlCachingList, e);
                        return;
                    }
                    Logger.logDebug("parsed url caching list, it contained this many urls: " +
                                            urlsJSON.length());

                    List<String> splitUrls = new ArrayList<>(urlsJSON.length());
                    try {
                        for (int i = 0; i < urlsJSON.length(); ++i) {
                            // Each element is converted with toString, so an item that isn't a
                            // string is cached as its text. A failure partway keeps the URLs
                            // collected so far.
                            String currentItem = urlsJSON.get(i).toString();
                            splitUrls.add(currentItem);
                        }
                    } catch (Exception e) {
                        Logger.logDebugException("failed to interpret json array", e);
                    }

                    final String[] splitUrlsArray = splitUrls.toArray(new String[splitUrls.size()]);

                    Logger.logDebug("starting to cache files");
                    offlineCache.setCachedFilesForAppTemplate(templateName,
                                                              getCookie(".JEENEEATH"),
                                                              splitUrlsArray, new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug("finished caching, running callback");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            executeJavascript(callback);
                                        }
                                    });
                                }
                            });
                }
            }).start();
        }

        @JavascriptInterface
        public void setCurrentTemplate(String longName) {
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate:\t" + longName);
            // This long name keys the offline-cache lookups in markupExistingImage and is also
            // reported to crash logging.
            MainActivity.this.currentAppLongName = longName;
            CrashlyticsHelper.setAppName(MainActivity.this.currentAppLongName);
        }

        /**
         * Older callers that pass no zone are logged as an exception and treated as GLOBAL.
         */
        @JavascriptInterface
        public void setCurrentAppGuid(String guid, boolean isAutomaticUpdates) {
            Logger.logDebugException("",
                                     new Throwable("setCurrentAppGuid was called with no DRZ"));
            setCurrentAppGuid(guid, DrzZone.GLOBAL.name(), isAutomaticUpdates);
        }

        /**
         * Does nothing when the guid and zone are already current. Otherwise it replaces
         * currentApp, asks the page for rollouts and theme, subscribes to the app's notification
         * topics and adds a dynamic shortcut.
         */
        @JavascriptInterface
        public void setCurrentAppGuid(String guid, String drzString, boolean isAutomaticUpdates) {
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid: " + guid + "\t\tDrz: " + drzString);
            DrzZone drz = DrzZone.fromString(drzString);

            if (currentApp.getGuid().equals(guid) && currentApp.getDrz().equals(drz))
                return;

            // isAutomaticUpdates is stored here and reaches every upload through
            // currentApp.hasAutomaticUpdates().
            currentApp = new AppSettings(guid, drz, isAutomaticUpdates);

            CrashlyticsHelper.setAppGuid(guid);
            // Both calls are asynchronous; their results arrive later in mRollOuts and appTheme.
            getRollOuts(); // Get A/B info from jeenee
            getAppTheme();

            // Subscribe the device to the topic for current app.
            subscriptionStore.subscribeForNotifications(guid);
            FirebaseTopicSubscriber.getInstance().subscribeToTopics(MainActivity.this,
                    FirebaseTopicGenerator.getTopicsForAppGuid(guid));

            // create and set dynamic shortcut for current app
            GuidDrzPair appInfo = new GuidDrzPair(guid, drz);
            DynanmicShortcutsManager.createDynamicShortcut(MainActivity.this, appInfo);
        }

        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean success) {
                }
            });
        }

        @JavascriptInterface
        public void setAuthCookie(final String authKey) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
        }

        @JavascriptInterface
        public void closeAppSheet(String url) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");
            // Ends the activity; the url argument is not used.
            MainActivity.this.finish();
        }

        @JavascriptInterface
        public void setStatusBarColor(final String colorHexCode) {
            Logger.logDebug("JeeneeAndroid - setStatusBarColor");
            final int color;
            // Parsing happens on the bridge thread, and only a valid color is posted to the UI
            // thread. Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; an invalid
            // string is logged and ignored.
            try {
                color = Color.parseColor(colorHexCode);
            } catch (Exception e) {
                Logger.logDebugException(
                        "failed to parse requested status bar color: \"" + colorHexCode + "\"", e);
                return;
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(color);
                }
            });
        }

        /**
         * The intervals and priority go to LocationManager.registerForLocation once permission is
         * granted.
         */
        @JavascriptInterface
        public void startLocationUpdates(String callbackName, long interval, long fastestInterval,
                                         int priority) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates with interval");
            startLocationUpdates(callbackName,
                                 new LocationConfigurationParams(interval, fastestInterval,
                                                                 priority));
        }

        /**
         * Without parameters, the params field is cleared and high-accuracy updates are used.
         */
        @JavascriptInterface
        public void startLocationUpdates(String callbackName) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates");
            startLocationUpdates(callbackName, null);
        }

        /**
         * The callback and params are stored before the request, because the permission result can
         * arrive later and startLocationUpdatesAfterPermission reads them from the fields. If
         * explicitlyRequestPermission throws IllegalStateException, it is logged and no updates
         * start for that call.
         */
        private void startLocationUpdates(String callbackName,
                                          LocationConfigurationParams params) {
            currentJavascriptLocationCallback = callbackName;
            currentLocationConfigurationParams = params;
            try {
                explicitlyRequestPermission(
                        Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_FOR_LOCATION, new PermissionResultCallback() {
                            @Override
                            public void onPermissionResult(int[] rawResults,
                                                           Status result) {
                                if (result == Status.Success) {
                                    startLocationUpdatesAfterPermission();
                                } else {
                                    executeJavascriptLocationFailureCallback(
                                            "Location permission denied");
                                }
                            }
                        }, Util.getStringWithAppName(R.string.permission_not_granted_location_dialog_subtitle));
            } catch (IllegalStateException e) {
                Logger.logDebug("Jeenee locationupdates: multiple permission requests");
                e.printStackTrace();
            }
        }


        /**
         * Clearing the callback also means an update still in flight stops LocationManager through
         * executeJavascriptLocationCallback.
         */
        @JavascriptInterface
        public void stopLocationUpdates() {
            Logger.logDebug("JeeneeAndroid - stopLocationUpdates");
            LocationManager.getInstance().stopLocationUpdates();
            currentJavascriptLocationCallback = null;
        }

        private void startLocationUpdatesAfterPermission() {
            //We will wait until we received user's permission before actually
            //registering for location updates.
            if (currentLocationConfigurationParams != null) {
                LocationManager.getInstance()
                        .registerForLocation(locationUpdateListener,
                                             currentLocationConfigurationParams);
            } else {
                LocationManager.getInstance()
                        .registerForHighAccuracyLocation(locationUpdateListener);
            }
        }

        /**
         * The result handler is registered before the resolution starts, so the settings result on
         * LOCATION_SETTINGS_CODE finds it. Accepting the change retries registration; declining
         * reports that location is off.
         */
        private void askForLocationSettingsChange(ResolvableApiException exp) {
            try {
                addOnActivityResultHandler(LOCATION_SETTINGS_CODE, new ActivityResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == RESULT_OK)
                            startLocationUpdatesAfterPermission();
                        else
                            executeJavascriptLocationFailureCallback("Device location is off");
                    }
                });

                exp.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_CODE);
            } catch (IntentSender.SendIntentException sendEx) {
                // The settings dialog can't be shown, so the page is told that location is off.
                sendEx.printStackTrace();
                executeJavascriptLocationFailureCallback("Device location is off");
            } catch (IllegalStateException isEx) {
                exp.printStackTrace();
                executeJavascriptLocationFailureCallback("Device location is off");
            }
        }

        /**
         * Missing or disabled NFC shows only a toast, and the callback never runs. Otherwise the
         * dialog is shown and the callback stored. The scan intent aims at this activity and
         * carries the callback marker, which lets handleNFCScanResult tell scan results apart from
         * tags that opened the app.
         */
        @JavascriptInterface
        public void startNFCScan(String callback) {
            Logger.logDebug("JeeneeAndroid - startNFCScan");
            // check if the device supports NFC
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
            if(nfcAdapter == null){
                Toaster.displayToast("Your device does not support NFC");
            }
            // check if nfc is enabled
            else if (!nfcAdapter.isEnabled()){
                Toaster.displayToast("NFC is disabled in your device's settings");
            }
            else {
                // display dialog based on current state
                showNFCDialog();

                Intent intent = new Intent(MainActivity.this, MainActivity.this.getClass());
                intent.putExtra(NFC_CALLBACK_EXTRA_KEY, callback);
                currentNfcScanCallback = callback;

                NFCManager.getInstance().startNdefScan(MainActivity.this, intent, NFC_SCAN_CODE);
            }
        }

        @JavascriptInterface
        public void onJavaScriptLoaded(){
            Logger.logDebug("JeeneeAndroid - onJavaScriptLoaded");
            // The flag is set first, so the user-id query below and any later calls run without
            // waiting.
            isJavaScriptLoaded = true;

            // get user ID and send to crashlytics
            executeJavascript("AppState.UserInformation.Id", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String userId) {
                    // send user ID to crashlytics
                    if (!TextUtils.isEmpty(userId)) {
                        CrashlyticsHelper.setUserId(userId);
                        Logger.logDebug("Got user ID: " + userId);
                    }
                }
            });

            // let EventLogManager wait for JavaScript to be ready before logging events
            EventLogManager.getInstance().setEventLogListener(new EventLogManager.EventLogReadyListener() {
                @Override
                public void onEventLogReady(String jsCall){
                    executeJavascript(jsCall);
                }
            });
        }

        @JavascriptInterface
        public void chooseFile(String callback) {
            Logger.logDebugException("JeeneeAndroid - chooseFile", new Throwable("chooseFile was called without drzZone param"));
            // Callers that do not pass a DRZ get GLOBAL.
            chooseFile(callback, DrzZone.GLOBAL.name());
        }

        @JavascriptInterface
        public void chooseFile(String callback, String drzZone) {
            Logger.logDebug("JeeneeAndroid - chooseFile");
            MainActivity.this.chooseFile(callback, drzZone);
        }

        @JavascriptInterface
        public void startSpeechRecognition(String speechRecognitionArg){
            Logger.logDebug("JeeneeAndroid - startSpeechRecognition");
            MainActivity.this.startSpeechRecognition(speechRecognitionArg);
        }

        @JavascriptInterface
        public void stopSpeechRecognition(){
            Logger.logDebug("JeeneeAndroid - stopSpeechRecognition");
            MainActivity.this.stopSpeechRecognition();
        }

        @JavascriptInterface
        public void printUrlStorage(){
            Logger.logDebug("JeeneeAndroid - printUrlStorage");
            StorageUploadSessionDataBase.printStorage();
        }

        @JavascriptInterface
        public void setStorageAuth(String token){
            Logger.logDebug("JeeneeAndroid - setStorageAuth");
            FireBaseStorageHelper.getInstance().setAuthToken(token);
        }

        @JavascriptInterface
        public void revokeStorageAuth(){
            Logger.logDebug("JeeneeAndroid - revokeStorageAuth");
            FireBaseStorageHelper.getInstance().revokeStorageAuth();
        }

        /**
         * Null, empty, the string "undefined" and invalid JSON all clear the map, so
         * getLocalizeStringOrDefault falls back to the resource text.
         */
        @JavascriptInterface
        public void setNativeLocalizationStrings(String serializedArgs){
            Logger.logDebug("JeeneeAndroid - setNativeLocalizationString");
            if (!Util.isNullOrEmpty(serializedArgs) && !"undefined".equals(serializedArgs)) {
                try {
                    localizationStrings = new JSONObject(serializedArgs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    localizationStrings = null;
                }
            } else
                localizationStrings = null;
        }

        /*jeenee error logging*/
        @JavascriptInterface
        public void logError(String userMsg, String errMsg) {
            Logger.logDebug("JeeneeAndroid - logError");
            Logger.logDebugException(errMsg, new Throwable(userMsg));
        }

        /**
         * The page's metrics call template goes to MetricsLogger, which hands back ready script to
         * run through executeJavascript.
         */
        @JavascriptInterface
        public void registerMetricsCallback(String metricsCall){
            Logger.logDebug("JeeneeAndroid - registerMetricsCallback");
            MetricsLogger.getInstance().initialize(metricsCall, new MetricsLogger.MetricEventReadyListener() {
                @Override
                public void onMetricEventReady(String jsCall) {
                    executeJavascript(jsCall);
                }
            });
        }

        /**
         * Javascript interface used by appmaker to request to be notified of oom situations.
         *
         * Jeenee will trigger the provided callback when onTrimMemory is called by the OS
         * The intent of this callback is to allow custom actions for outofmemory scenarios
         * such as to reset a number of values, or to call the WebView's loadurl('about:blank') call.
         *
         * Provided callback param will be injected with the OOM reason & level.
         * 
         * @param callback js callback to be triggered when onTrimMemory is invoked
         */
        @JavascriptInterface
        public void registerOutOfMemoryCallback(String callback) {
            Logger.logDebug("JeeneeAndroid - registerOutOfMemoryCallback");
            javascriptOomCallback = callback;
        }

        /**
         * Javascript interface used to invoke Image Markup feature for existing images.
         * @param params
         */
        @JavascriptInterface
        public void editImageMarkup(String params) {
            Logger.logDebug("JeeneeAndroid - editImageMarkup");
            markupExistingImage(params);
        }
    }
}
