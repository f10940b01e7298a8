package net.mivorio.dev260045.app804495;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ads: ads are not rebuilt, so the ad area stays empty and hidden.
 */
public final class AdHelper {

    /** Would show an ad in the screen's ad area; hides the area. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Would reload the ads when a screen comes back. */
    public static void refresh() {
    }
}
