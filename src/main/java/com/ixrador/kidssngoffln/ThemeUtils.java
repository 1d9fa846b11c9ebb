package com.ixrador.kidssngoffln;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource the theme's attribute names, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with the alpha of the theme's secondary text colour. */
    static int getSecondaryTextColor(Context context, int color) {
        return (resolveColor(context, android.R.attr.textColorSecondary) & 0xff000000) | (color & 0x00ffffff);
    }
}
