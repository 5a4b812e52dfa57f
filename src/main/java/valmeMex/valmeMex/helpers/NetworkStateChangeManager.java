package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Follows the device's default network and tells the listener, on the main thread, when the device
 * goes online (true) or offline (false). Only changes are told: repeated reports of the same state
 * are dropped.
 */
public class NetworkStateChangeManager {

    public interface NetworkStateChangeListener {
        void onChange(boolean isConnected);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile NetworkStateChangeListener listener;
    // Last known state; touched on the main thread only
    private boolean isConnected;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkStateChangeManager(Context context) {
        // The application context, so no activity is kept alive by this object.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts listening to the default network; the current state is taken as the starting point.
     */
    public void start() {
        // A second start is a no-op.
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The starting state is taken from whether there is an active network. Later reports equal
        // to it are not passed on.
        isConnected = connectivityManager.getActiveNetwork() != null;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                onStateReported(true);
            }

            @Override
            public void onLost(@NonNull Network network) {
                onStateReported(false);
            }
        };
        // Callbacks are delivered on mainHandler, so onStateReported normally runs on the main
        // thread already.
        connectivityManager.registerDefaultNetworkCallback(networkCallback, mainHandler);
        Logger.logDebug("Network state listening started, connected: " + isConnected);
    }

    public void setListener(NetworkStateChangeListener listener) {
        this.listener = listener;
    }

    private void onStateReported(final boolean connected) {
        // Posting from any other thread keeps isConnected touched on the main thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateState(connected);
        } else {
            mainHandler.post(() -> updateState(connected));
        }
    }

    private void updateState(boolean connected) {
        // Drops repeats, for example onAvailable for a new default network while still connected.
        if (connected == isConnected) {
            return;
        }
        isConnected = connected;
        Logger.logDebug("Network state changed, connected: " + connected);
        // Read once, so the null check and the call use the same listener.
        NetworkStateChangeListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onChange(connected);
        }
    }
}
