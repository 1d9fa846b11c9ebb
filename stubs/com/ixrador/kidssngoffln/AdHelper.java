// Stand-in for the ad service, which is not rebuilt here: no ads are loaded, and the ad layout
// stays empty and out of the way.
package com.ixrador.kidssngoffln;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    static void loadAds(Activity activity, LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    static void onResume() {
    }
}
