/*
 * Starts an activity the way the home screen would, and fails fast if the activity is not a
 * launcher entry in the manifest. Tests then read its RecyclerView rows as AudioItems from the
 * PlaylistAdapter and its text views. They wait for loading through Broadcasts.waitFor, which
 * polls a condition with a label. Every action idles the main looper afterwards, so work posted by
 * a click or menu choice has run before the test asserts. chooseFromTrackMenu opens the menu
 * itself through trackMenu and then clicks in that same latest dialog.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: starts an audio screen from its launcher entry and works it as a user does. */
final class ScreenDriver {
    final ActivityController<? extends AndromoActivity> controller;

    ScreenDriver(Class<? extends AndromoActivity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // The query is limited to the app's own package. Using |= lets the loop finish while
        // remembering any match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(screen.getName());
        }
        assertTrue(screen + " is a launcher entry", listed);
        // The activity gets the launcher's action and category plus an explicit class, so it sees
        // the same intent a launch from home would give it.
        controller = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(app, screen.getName())).setup();
    }

    AndromoActivity activity() {
        return controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        // This assumes the list's adapter is a PlaylistAdapter.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The position of the first track of this type. */
    int first(TrackType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        // Throwing AssertionError makes the test fail with the missing type in the message.
        throw new AssertionError("no " + type);
    }

    void awaitTracks(int count) {
        // The adapter is null until the screen sets one, so it is checked before counting rows.
        Broadcasts.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == count, count + " tracks");
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    void awaitText(int id, String text) {
        Broadcasts.waitFor(() -> text.equals(text(id)), text);
    }

    View row(int position) {
        // Only rows that are laid out have a view holder, so the position must be on screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and returns its track menu's entries. */
    List<String> trackMenu(int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    void chooseFromTrackMenu(int position, String entry) {
        // indexOf gives -1 when the entry is absent, which fails the assertion with the entry's
        // name.
        int index = trackMenu(position).indexOf(entry);
        assertTrue(entry + " in the track menu", index >= 0);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The click needs no row view; the index is passed as both position and id.
        entries.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Menu options() {
        // Idling first lets pending main-looper work finish before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
    }

    void option(int id) {
        // performIdentifierAction with flags 0 runs the item as if it were selected.
        options().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
