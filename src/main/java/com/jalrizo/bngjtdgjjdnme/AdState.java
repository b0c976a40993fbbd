package com.jalrizo.bngjtdgjjdnme;

/**
 * When an interstitial helper runs the action handed to show(): the values its getState()
 * returns.
 */
public final class AdState {
    /** Before the ad is shown. */
    public static final int IMMEDIATE = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad finishes. */
    public static final int ON_FINISH = 2;
    /** When the ad finishes or is dismissed, whichever comes first. */
    public static final int ON_DISMISS = 3;

    private AdState() {
    }
}
