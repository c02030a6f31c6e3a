/*
 * Every screen goes through one onCreate path. The subclass sets its layout, the toolbar becomes
 * the action bar when it is enabled and found, and the Up arrow shows when the subclass reports a
 * reachable parent. Up and ParentChecker both resolve the parent through parentClass.
 * onOptionsItemSelected handles both Up and the Preferences item that the menu helper adds.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets up the content view and the toolbar, offers Up navigation
 * to a parent screen and a Preferences item in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Up navigation is offered when the first parent class name loads and is not the screen's own.
     */
    public static class ParentChecker {
        /**
         * themeName plays no part in the result; only the parent class array decides it.
         */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            return parentClass(activity) != null;
        }
    }

    /**
     * Returns null for an empty array, for a name that fails to load, or for the screen's own
     * class, so Up never reopens the same screen; only the first entry is tried.
     */
    private static Class<?> parentClass(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        if (parents.length == 0) {
            return null;
        }
        try {
            Class<?> parent = Class.forName(parents[0]);
            return parent != activity.getClass() ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created; -1 means there is no swatch and the theme's colours apply.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so that findViewById can find the toolbar below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id leaves the theme's own action bar, if any, in place.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after creation has finished, and always passes -1 for both colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Finishes a screen's options menu with the Preferences item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The secondary category sorts the item after the screen's own items; the inflater and the
        // flag are not used.
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass(this);
            if (parent != null) {
                // CLEAR_TOP brings an existing parent instance forward and drops the screens above
                // it, instead of stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs even when no parent resolves, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
