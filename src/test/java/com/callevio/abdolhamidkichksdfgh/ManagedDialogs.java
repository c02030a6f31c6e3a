/*
 * Robolectric shadow for Activity that sends showDialog, dismissDialog and removeDialog to the
 * real Activity implementations. Each override calls the matching method of a reflector bound to
 * the real activity, and @Direct makes that call run the original code instead of re-entering this
 * shadow.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of managed dialogs. Robolectric prepares a managed dialog only when it creates
 * it and keeps it out of the saved state; Android prepares it each time it is shown and restores
 * the open ones with the activity. These calls run Android's own Activity code. Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form goes through the two-argument override with null args, so both
        // paths reach the real method.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }
}
