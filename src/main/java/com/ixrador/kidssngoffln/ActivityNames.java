package com.ixrador.kidssngoffln;

import android.content.Context;

/**
 * The titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityNames {
    /** The string CLASS_activity_title of the screen at the index, or "" where there is none. */
    static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length)
            return "";
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
