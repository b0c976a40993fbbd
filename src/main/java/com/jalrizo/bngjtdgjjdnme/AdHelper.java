package com.jalrizo.bngjtdgjjdnme;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: this app does not rebuild the ad network. It shows no ad: the
 * content ad layout is hidden so it takes no room, and the refresh and release calls do nothing.
 * Actions that are to run around an ad are never held back by it: InterstitialHelperBase runs
 * its pending action itself and then calls {@link #release()}, which has nothing to free here.
 * So every screen runs as it would once an ad had been shown or had failed to load.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content (banner) ad into the screen's ad layout. The stand-in shows none and
     * hides the layout, which may be null when the screen's layout has no ad slot.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads when a screen with an expandable playlist is restarted. No ad here. */
    public static void refresh() {
    }

    /** Would free the interstitial after its pending action ran. No ad here. */
    public static void release() {
    }
}
