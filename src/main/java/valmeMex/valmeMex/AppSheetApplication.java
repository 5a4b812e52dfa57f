package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;

import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/**
 * The app's Application; holds the application context for classes that have no context of their
 * own.
 */
public class AppSheetApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate, so anything run from the steps below can already reach
        // getContext().
        context = getApplicationContext();
        CrashlyticsHelper.enable();
        // The push token is asked for at start, as the messaging client's auto-init does.
        FirebaseTokenContainer.getInstance(this);
    }

    /**
     * @return the application context; set in onCreate, before any activity starts
     */
    public static Context getContext() {
        return context;
    }
}
