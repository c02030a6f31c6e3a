/*
 * Base class for interstitial ad helpers. Subclasses display the ad and pick a timing mode.
 * showInterstitial uses that mode to run the caller's pending action before the ad, right after
 * display, or later from the close and fail callbacks, and reports to AdManager once the
 * interstitial is handled. A static broadcast receiver, shared by all instances and registered at
 * most once, listens for audio state broadcasts. When awaitingPausedItem is set, it captures the
 * current AudioItem at the next pause.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;

    private static AudioServiceReceiver stateReceiver;
    static boolean wasPlaying;
    /**
     * While true, the next Paused broadcast records the current item into pausedItem and clears
     * this flag, so only the first pause after arming is captured.
     */
    static boolean awaitingPausedItem;
    /**
     * Null when the pause broadcast had no extra, the extra could not be read, or it was not an
     * AudioItem.
     */
    static AudioItem pausedItem;
    boolean interstitialEnabled = true;

    /**
     * Runs at most once, because runPendingAction clears it after running; a new showInterstitial
     * call replaces any action not yet run.
     */
    private Runnable pendingAction;

    protected abstract boolean canShowAd(Activity activity);

    /**
     * Returns whether an ad was actually shown; false makes showInterstitial run the pending
     * action at once.
     */
    protected abstract boolean displayAd(Activity activity);

    /**
     * The result is compared against ActionTiming constants and is read again at each check, not
     * cached.
     */
    protected abstract int getPlaybackState();

    protected abstract boolean isAdReady();

    protected abstract void requestAd();

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // Broadcasts with any other action, and null intents, are ignored.
            if (receivedIntent != null && "com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED".equals(receivedIntent.getAction())) {
                String stateName = receivedIntent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.STATE");
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    // valueOf throws for names that match no PlaybackState, so an unknown state is
                    // dropped instead of crashing the receiver.
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException exc) {
                    return;
                }

                // Remember the item that was current when playback got paused
                switch (state) {
                    case Paused: {
                        if (awaitingPausedItem) {
                            Object item;
                            try {
                                // Any RuntimeException while reading the extra is treated the same
                                // as a missing item.
                                item = receivedIntent.getParcelableExtra("com.callevio.abdolhamidkichksdfgh.extra.CURRENT_ITEM");
                            } catch (RuntimeException exc) {
                                item = null;
                            }
                            InterstitialHelperBase.pausedItem = item instanceof AudioItem ? (AudioItem) item : null;
                            InterstitialHelperBase.awaitingPausedItem = false;
                        }
                        break;
                    }
                }
            }
        }
    }

    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // Under BEFORE_AD the action runs and AdManager is notified before displayAd is called.
        if (getPlaybackState() == ActionTiming.BEFORE_AD) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean adShown = displayAd(activity);
        // If no ad was shown, the action runs now whatever the mode, so the caller is never left
        // waiting. Under AFTER_DISPLAY it runs straight after a successful display.
        if (!adShown || getPlaybackState() == ActionTiming.AFTER_DISPLAY) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return adShown;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onAdDismissed() {}

    protected final void onAdClosedState() {
        // A closed ad runs the action under either close-based mode; AdManager is notified in
        // every mode.
        if (getPlaybackState() == ActionTiming.ON_AD_CLOSED || getPlaybackState() == ActionTiming.ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onAdFailedState() {
        // Only ON_CLOSED_OR_FAILED runs the action on failure; under ON_AD_CLOSED a failed ad
        // leaves the action pending until the next showInterstitial replaces it.
        if (getPlaybackState() == ActionTiming.ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    static void registerStateReceiver(Context context) {
        // Makes repeated calls no-ops until unregisterStateReceiver clears the field.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.abdolhamidkichksdfgh.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered with this context; the reference is cleared anyway so a later
                // register call works.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException exc) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(exc.getMessage());
                exc.printStackTrace();
            }
            stateReceiver = null;
        }
    }
}
