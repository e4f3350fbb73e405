package com.mivorio.dev662530.app842556;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call (not rebuilt here): it shows no ad, and the ad
 * layout stays hidden so the screen's content takes its room.
 */
public class AdManager {
    public static void loadAds(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
        loadBanner(activity, adLayout);
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The screen came back: a real service would fetch a new ad. */
    public static void refresh() {
    }
}
