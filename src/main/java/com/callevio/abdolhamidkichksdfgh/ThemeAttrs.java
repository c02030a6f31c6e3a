/*
 * Each reader asks a context's theme for one attribute and converts the result. obtainTheme
 * supplies a context whose theme carries an overlay style, so the same readers can read the
 * toolbar's colours. Every typed array is recycled right after its single read.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme, and from the toolbar's theme overlay.
 */
final class ThemeAttrs {
    /**
     * Returns 0 when the theme gives the attribute no colour, because 0 is the default passed to
     * getColor.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource an attribute names, or 0 when the theme leaves it unset. */
    static int resolveResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true for resolveRefs follows attribute references through to the final resource
        // id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Pass the returned context to readColor or readColorOr to read colours from the overlay
     * rather than from the base theme.
     */
    static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the colour of active controls. */
    static int readColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, for inactive controls, or fallback. */
    static int readColorOr(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
