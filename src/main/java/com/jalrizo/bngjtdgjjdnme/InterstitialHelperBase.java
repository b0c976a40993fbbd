package com.jalrizo.bngjtdgjjdnme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial helpers.
 */

public abstract class InterstitialHelperBase {
    boolean enabled = true;

    static boolean ready;
    static boolean awaitingItem;
    static AudioItem currentItem;
    static Context appContext;

    private Runnable pendingAction;

    /**
     * Receiver for playback state changes of the audio service.
     */
    private static AudioServiceReceiver audioReceiver = null;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null || !"com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            final String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");

            // valueOf throws if the state extra is missing or is not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    // Only the first pause after awaitingItem is set is recorded; clearing the
                    // flag keeps later pauses from overwriting it.
                    if (awaitingItem) {
                        // Remember the item that was playing when playback paused.
                        currentItem = intent.getParcelableExtra(
                                "com.jalrizo.bngjtdgjjdnme.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    static void registerAudioReceiver(final Context context) {
        // Registers at most once; further calls do nothing until unregisterAudioReceiver clears
        // the field.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(final Context context) {
        if (audioReceiver != null) {
            try {
                // Throws IllegalArgumentException if this receiver is not registered with this
                // context; the field is cleared either way so it can be registered again.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").
                        append(ex.getMessage());
                ex.printStackTrace();
            }

            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so each action runs at most once; if run() throws, it stays
            // pending.
            pendingAction = null;
        }
    }

    /**
     * An ON_DISMISS action runs on whichever of finish or dismissal comes first.
     */
    protected final void finishWithState() {
        // Run the pending action if it is meant to run at this point.
        if (getState() == AdState.ON_FINISH || getState() == AdState.ON_DISMISS) {
            runPendingAction();
        }

        AdHelper.release();
    }

    protected void onHidden() { }


    protected final void onDismissed() {
        // Run the pending action if it is meant to run on dismissal
        if (getState() == AdState.ON_DISMISS) {
            runPendingAction();
        }

        AdHelper.release();
    }

    /**
     * Request to show the ad.
     *
     * Always run the task if the show will fail.
     *
     * @param activity               Activity to show the ad in.
     * @param afterInterstitialTask  Task to run after ad interaction is complete.
     * @return                       True if can show.
     */
    public final boolean show(final Activity activity, final Runnable afterInterstitialTask) {
        // Replaces any earlier action that has not run yet.
        pendingAction = afterInterstitialTask;

        // The task is meant to run before the ad is shown.
        if (getState() == AdState.IMMEDIATE) {
            // Runs before showAd; pendingAction is then null, so the later branch cannot run it
            // again.
            runPendingAction();
            AdHelper.release();
        }

        boolean canShow = showAd(activity);

        // The ad failed to show, or the task is meant to run right after showing it.
        if (!canShow || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdHelper.release();
        }

        return canShow;
    }

    /**
     * Determines when the pending action runs.
     */
    protected abstract int getState();

    /**
     * Shows the ad.
     *
     * @return True if the ad is ready to show.
     */
    protected abstract boolean showAd(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void load();
}
