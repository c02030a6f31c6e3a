/*
 * Collects broadcasts for a set of actions into a thread-safe list and lets tests wait until one
 * arrives. The constructor registers the receiver on the application, so creating one is enough to
 * start listening. Delivery happens on the main looper, which is why waitFor keeps idling that
 * looper while it polls; find and await scan the list in arrival order.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper: records the broadcasts of the given actions and waits on the main looper. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * CopyOnWriteArrayList lets tests iterate and clear this while the looper appends to it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT still match, since every category an intent
        // carries must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of this action, waiting for it while the main looper runs. */
    Intent await(String action) {
        waitFor(() -> find(action) != null, action);
        // find runs again instead of reusing the condition's result and returns the earliest
        // matching intent, even if several arrived.
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition, String what) {
        // Each pass moves the looper clock 10 ms and sleeps 10 ms of wall time, so both posted
        // delays and real background threads make progress; after 20 s of wall time it fails
        // naming what. The final idle() runs anything already due once the condition holds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
