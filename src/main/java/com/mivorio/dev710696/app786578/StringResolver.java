/*
 * Gives the app-name resource id, which ignores the context, and looks strings up through a
 * context.
 */
package com.mivorio.dev710696.app786578;

import android.content.Context;

public class StringResolver {
    /**
     * The string resource id of the app's name.
     */
    public static int getAppNameRes(Context context) {
        return R.string.app_name;
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
