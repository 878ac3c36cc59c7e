package adbase;

import android.app.Activity;

/**
 * The ads of one activity: a banner and interstitials, paced by the subclass.
 */
public abstract class AdController {

    /** Called once an interstitial closed, or at once when none could be shown. */
    public interface AdCompletionListener {
        void onComplete();
    }

    protected Activity activity;

    // AdMob's sample ad units, which serve test ads only.
    protected String bannerAdUnit = "ca-app-pub-3940256099942544/6300978111";
    protected String interstitialAdUnit = "ca-app-pub-3940256099942544/1033173712";

    /**
     * The base class never sets the activity field itself; subclasses receive the activity here.
     */
    public abstract void attachActivity(Activity activity);

    public abstract void loadBannerAd();

    public abstract void destroyAds();

    public abstract void pauseAds();

    public abstract void resumeAds();

    public abstract void reloadAds();

    public abstract void setBannerVisible(boolean visible);

    /**
     * Implementations must call the listener once: after the interstitial closes, or at once when
     * none can be shown.
     */
    public abstract void showInterstitialAfter(AdCompletionListener listener, long delay);
}
