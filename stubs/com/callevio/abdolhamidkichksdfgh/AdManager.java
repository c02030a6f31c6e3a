package com.callevio.abdolhamidkichksdfgh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and does nothing
 * else. The banner container is hidden so the screen keeps its space.
 */
public final class AdManager {
    public static void attachBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialHandled() {
    }
}
