package com.jalrizo.bngjtdgjjdnme;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The rules for the track cache: whether the network is up, whether cached files are used, and
 * whether a queued download may run now. The rules read the default shared preferences and the
 * connectivity of the running app; the callers (background tasks and the cache service) pass no
 * context, so the running application is looked up.
 */
public final class NetworkUtils {

    /** Preference: use cached track files (default true). */
    public static final String KEY_CACHE_ENABLED = "cache_enabled";
    /** Preference: download queued tracks (default true). */
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";
    /** Preference: download only over Wi-Fi or Ethernet, never over mobile data (default false). */
    public static final String KEY_WIFI_ONLY = "wifi_only";

    private NetworkUtils() {
    }

    /** True while a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when cached track files are to be used; when false, finished downloads count as not
     * on disk.
     */
    public static boolean isCacheEnabled() {
        return prefs().getBoolean(KEY_CACHE_ENABLED, true);
    }

    /**
     * True when a queued download may run now: downloading is switched on, a network is
     * connected, and that network is not mobile data when Wi-Fi only is set.
     */
    public static boolean isDownloadAllowed() {
        SharedPreferences prefs = prefs();
        if (!prefs.getBoolean(KEY_AUTO_DOWNLOAD, true)) {
            return false;
        }
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (prefs.getBoolean(KEY_WIFI_ONLY, false)) {
            int type = info.getType();
            return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
        }
        return true;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(application());
    }

    /** The running application, from the process's ActivityThread. */
    private static Context application() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Application) app;
            }
        } catch (Exception e) {
            // falls through
        }
        throw new IllegalStateException("NetworkUtils used outside a running application");
    }
}
