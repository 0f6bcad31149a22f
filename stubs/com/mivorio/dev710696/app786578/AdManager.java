package com.mivorio.dev710696.app786578;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad.
 */
public class AdManager {
    /**
     * Leaves the ad layout empty and hidden; a null layout is ignored.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
