/*
 * Gives the app's display name: from the label resource when one is set, otherwise the package
 * manager's label for the application.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;

/**
 * The app's name, for texts that speak of the app.
 */
final class AppIconHelper {
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelResId) {
        return labelResId > 0 ? context.getString(labelResId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
