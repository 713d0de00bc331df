// Stand-in for the Appodeal ad SDK: no network, no ad content; it records and logs what was asked.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    private static final int ANY_BANNER = BANNER | 8 | 16 | BANNER_VIEW;

    /** Ad types passed to show(), in call order; tests may read and clear it. */
    public static final List<Integer> shown = new ArrayList<>();
    private static int initializedTypes;
    private static int bannerViewId;

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        initializedTypes = adTypes;
        Log.d("Appodeal", "initialize types=" + adTypes + " consent=" + consent);
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    /**
     * True once the type is initialized; the real SDK needs a fetched ad.
     */
    public static boolean isLoaded(int adType) {
        int type = (adType & ANY_BANNER) != 0 ? BANNER : adType;
        return (initializedTypes & type) == type;
    }

    public static boolean show(Activity activity, int adType) {
        shown.add(adType);
        Log.d("Appodeal", "show type=" + adType + (adType == BANNER_VIEW ? " in view " + bannerViewId : ""));
        return isLoaded(adType);
    }
}
