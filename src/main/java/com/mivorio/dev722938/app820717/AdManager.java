/*
 * Fills each given LinearLayout with a centred placeholder TextView and records the layout in a
 * weakly keyed set, so refresh() can rebuild every recorded layout that still exists.
 * loadContentAd clears the layout before adding, so repeated calls replace the view rather than
 * stacking another one.
 */
package com.mivorio.dev722938.app820717;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the ad service: it fills an ad layout with a plain placeholder view instead of an
 * ad, and refresh() fills the layouts it has filled once more.
 */
final class AdManager {

    /**
     * Keys are held weakly, so the set does not keep layouts or their activities alive, and a
     * layout added twice has one entry.
     */
    private static final Set<LinearLayout> adLayouts =
            Collections.newSetFromMap(new WeakHashMap<LinearLayout, Boolean>());

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        // Converts 50 density-independent units to pixels; at density 1.5, 50 × 1.5 = 75 px.
        placeholder.setMinHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
        placeholder.setBackgroundResource(R.color.ad_placeholder);
        adLayout.removeAllViews();
        adLayout.addView(placeholder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adLayouts.add(adLayout);
    }

    static void refresh() {
        // Iterates a copy because each loadContentAd call adds the layout back into adLayouts.
        for (LinearLayout adLayout : new ArrayList<>(adLayouts)) {
            // Layouts whose context is not an Activity are skipped and keep their current content.
            if (adLayout.getContext() instanceof Activity) {
                loadContentAd((Activity) adLayout.getContext(), adLayout);
            }
        }
    }
}
