/*
 * Reads single attributes from a context's theme through a one-entry TypedArray, and wraps
 * contexts in another theme so the text-colour helpers read that theme.
 */
package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

public class ThemeUtils {
    /**
     * The colour a theme attribute of the context's theme holds.
     */
    public static int getColorAttr(Context context, int attr) {
        // Falls back to 0, a fully transparent colour, when the theme does not set the attribute.
        return getColor(context, attr, 0);
    }

    /**
     * The resource id a theme attribute holds, 0 when it holds none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            // Recycling in finally returns the array even when the read throws.
            a.recycle();
        }
    }

    /**
     * The context seen through the given theme.
     */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        // Reads whatever theme the context carries, e.g. one from wrapTheme; 0 when unset.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
