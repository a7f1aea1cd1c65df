package com.obmeren.badshahheartless;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the download cache. AudioCacheService hands over the
 * application context when it is created; without it no network counts as connected.
 */
public final class CacheSettings {
    static Context context;

    private CacheSettings() {
    }

    /** A file counts as downloaded only on Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** Downloads over mobile data are allowed while the mobile network is available. */
    public static boolean isMobileDataEnabled() {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }

    /** Downloads are kept on external storage, so the cache is there only while it is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo getNetworkInfo(int type) {
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getNetworkInfo(type);
    }
}
