package app.ads;

import com.google.android.gms.ads.AdSize;

/**
 * Read by AdManager when it creates the banner, so set it before attachActivity.
 */
public final class BannerSize {

    /** Banner size to use; when null, an anchored adaptive size is computed from the screen width. */
    public static AdSize bannerSize = AdSize.BANNER;
}
