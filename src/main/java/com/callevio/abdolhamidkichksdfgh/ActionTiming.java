/*
 * Four fixed int codes, 0 through 3, compared against a timing value; they carry no other meaning
 * here.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getPlaybackState() says.
 */
final class ActionTiming {
    static final int BEFORE_AD = 0;
    static final int AFTER_DISPLAY = 1;
    static final int ON_AD_CLOSED = 2;
    static final int ON_CLOSED_OR_FAILED = 3;
}
