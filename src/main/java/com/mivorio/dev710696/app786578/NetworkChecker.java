/*
 * Static checks for connectivity and external storage. The connectivity check goes through the
 * context held by MivorioApplication, so it needs the application created first.
 */
package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class NetworkChecker {
    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as unavailable.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * True while the storage of the cached files is mounted.
     */
    public static boolean isCachingEnabled() {
        // MEDIA_MOUNTED means mounted read-write; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
