// Stand-in for the app's ad network door (content ad banner and ad resume). The ad network is not
// rebuilt: this shows no ad, and the banner's layout stays empty.
package com.obmeren.badshahheartless;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load the content ad banner into the layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the app comes back; there are none. */
    public static void resumeAds() {
    }
}
