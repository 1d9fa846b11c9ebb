package com.ixrador.kidssngoffln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device whether a network is there, and whether a download may start now: only on a
 * network that isn't metered.
 */
final class NetworkPolicy {
    private static ConnectivityManager connectivityManager;

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    static boolean canDownload() {
        return isAvailable() && !connectivityManager.isActiveNetworkMetered();
    }
}
