package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;

/**
 * The app's name, as the screens put it into the "listening to" share text when a track has no
 * title of its own. A screen asks once for the name's resource id and keeps it (-1 until then),
 * then turns it into the name each time it builds the text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's label, from the manifest's application element; 0 when
     * the label is a plain string rather than a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name for a resource id from {@link #getAppNameResId}. An id that is not a resource
     * (0, or -1 when the caller never resolved it) falls back to the label the package manager
     * reports.
     */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0 && appNameResId != -1) {
            return context.getString(appNameResId);
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
