/*
 * Manages one banner view and one interstitial ad for the activity it is attached to, on top of
 * AdController's lifecycle hooks. attachActivity builds the banner and, while no interstitial is
 * loaded, the wait dialog, the default callback and the counters; loadBannerAd and reloadAds
 * request ads, marking requests non-personalized when ConsentHelper reports that status and
 * skipping them while consent is unknown. showInterstitialAfter shows the wait dialog and starts a
 * ShowDelayTimer whose finish calls showInterstitial. The ad's full-screen callback then calls
 * onInterstitialClosed, which dismisses the dialog, starts the next load and runs the listener.
 * lastLoadedAt and lastShownAt limit loads to one per 10 seconds and shows to one per two minutes.
 */
package app.ads;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.branora.mxmotocross.R;

import adbase.AdController;
import adbase.ConsentHelper;
import game.physics.ByteScrambler;

public final class AdManager extends AdController {

    /**
     * Created once in attachActivity when a banner unit exists, and set back to null by
     * destroyAds.
     */
    private AdView bannerView = null;

    /**
     * Indeterminate, non-cancelable wait dialog shown during the show delay; rebuilt whenever a
     * different activity is attached.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by pauseAds and destroyAds; canShowInterstitial refuses every show while it is true.
     */
    private boolean paused;
    /**
     * Delay the current countDownTimer was built with, so showInterstitialAfter can reuse the
     * timer when the delay matches.
     */
    private long delayMillis;
    private FullScreenContentCallback fullScreenCallback;
    private CountDownTimer countDownTimer;
    /**
     * Listener that ShowDelayTimer passes to showInterstitial on finish; each
     * showInterstitialAfter call replaces it.
     */
    AdCompletionListener pendingCallback;
    private long lastShownAt = 0L;
    private long lastLoadedAt = 0L;
    private int showCount = 0;
    /**
     * Non-null means an ad is ready; set by the load callback and cleared on dismiss, failed show,
     * failed load or destroyAds.
     */
    InterstitialAd interstitialAd;

    /**
     * Adds the AdMob "npa" extra set to "1" only for non-personalized consent; any other status
     * gets a plain request.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (ConsentHelper.getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Returns early, in order, when consent is unknown, no unit is set, a load began under 10000
     * ms ago, the show cap is reached, or an ad is already loaded. force skips only the time check
     * and the already-loaded check. Example: with the last load 4 s ago a plain call returns,
     * while a forced call replaces the current ad.
     */
    private void loadInterstitial(boolean force) {
        if (ConsentHelper.getConsentStatus() == ConsentStatus.UNKNOWN) return;
        if (interstitialAdUnit == null) return;
        if (!force && System.currentTimeMillis() - this.lastLoadedAt < 10000L) return;
        if (this.showCount >= 500000) return;
        if (!force && this.interstitialAd != null) return;

        // Stamped before the asynchronous load, so calls in the next 10 s are throttled even while
        // this request is still in flight.
        this.lastLoadedAt = System.currentTimeMillis();
        AdRequest request = buildAdRequest();
        InterstitialAdLoadCallback callback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitial) {
                AdManager.this.interstitialAd = interstitial;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d("AdmobAds", error.toString());
                AdManager.this.interstitialAd = null;
            }
        };
        // The stored unit id is passed through ByteScrambler.decode; the result arrives later in
        // onAdLoaded or onAdFailedToLoad.
        InterstitialAd.load(this.activity, ByteScrambler.decode(interstitialAdUnit), request, callback);
    }

    /**
     * True only when not paused, a unit is set, the cap is not reached, an ad is loaded and at
     * least 120000 ms have passed since lastShownAt. With no loaded ad it starts a throttled load
     * as a side effect and returns false, so a later call may succeed.
     */
    private boolean canShowInterstitial() {
        if (this.paused) return false;
        if (interstitialAdUnit == null) return false;
        if (this.showCount >= 500000) return false;

        if (this.interstitialAd != null) {
            return System.currentTimeMillis() - this.lastShownAt >= 120000L;
        }
        loadInterstitial(false);
        return false;
    }

    /**
     * Shared by both full-screen callbacks. A dismissal restamps lastShownAt, so the two-minute
     * gap counts from when the ad was closed. A failed show keeps the stamp set by
     * showInterstitial.
     */
    static void onInterstitialClosed(AdManager self, AdCompletionListener listener, boolean failed) {
        if (!failed) {
            self.lastShownAt = System.currentTimeMillis();
        }
        self.interstitialAd = null;

        boolean activityAlive = true;
        if (self.activity == null || self.activity.isDestroyed()) {
            activityAlive = false;
        }
        // With no live activity nothing more happens: the dialog stays, no reload starts and the
        // listener is not called.
        if (!activityAlive) return;

        // Dismiss errors are swallowed so that they cannot stop the reload and the listener call
        // that follow.
        try {
            Dialog progress = self.progressDialog;
            if (progress != null && progress.isShowing()) {
                self.progressDialog.dismiss();
            }
        } catch (Exception ignored) {}

        // Not forced, so the 10-second load throttle still applies here.
        self.loadInterstitial(false);

        if (listener != null) listener.onComplete();
    }

    /**
     * Called when ShowDelayTimer finishes. It checks canShowInterstitial again because a pause or
     * a cleared ad during the delay can change the answer. Both branches end with the listener
     * being run, either now or through the ad's callback.
     */
    static void showInterstitial(AdManager self, AdCompletionListener listener) {
        if (self.canShowInterstitial()) {
            self.showCount++;
            self.lastShownAt = System.currentTimeMillis();
            if (listener != null) {
                // The one-element holder lets ShowCallback empty the slot after its first use.
                AdCompletionListener[] holder = new AdCompletionListener[]{listener};
                FullScreenContentCallback cb = new ShowCallback(self, holder);
                self.interstitialAd.setFullScreenContentCallback(cb);
            } else {
                // Shows without a listener share the InterstitialCallback created in
                // attachActivity.
                self.interstitialAd.setFullScreenContentCallback(self.fullScreenCallback);
            }
            self.interstitialAd.show(self.activity);
        } else {
            // Relies on attachActivity having created progressDialog, which it does whenever an
            // interstitial unit is set.
            self.progressDialog.dismiss();
            if (listener != null) listener.onComplete();
        }
    }

    @Override
    public final void attachActivity(Activity activity) {
        Activity previous = this.activity;
        this.activity = activity;

        if (this.bannerView == null && bannerAdUnit != null) {
            this.bannerView = new AdView(activity);
            this.bannerView.setAdUnitId(ByteScrambler.decode(bannerAdUnit));

            // BannerSize.bannerSize defaults to AdSize.BANNER. Only when it is null is an anchored
            // adaptive size computed from the screen width, falling back to BANNER when the
            // adaptive height is not positive.
            AdSize size = BannerSize.bannerSize;
            if (size == null) {
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = this.activity.getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                // Pixels divided by density gives width in dp, the unit the adaptive size call
                // takes. Example: 1080 px at density 2.75 gives about 392 dp.
                float w = metrics.widthPixels / metrics.density;
                size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, (int) w);
                int height = size.getHeightInPixels(this.activity);
                if (height <= 0) {
                    size = AdSize.BANNER;
                }
            }
            this.bannerView.setAdSize(size);
        }

        if (this.interstitialAd == null && interstitialAdUnit != null) {
            // A wait dialog built for an earlier activity cannot show on this one.
            if (this.progressDialog == null || previous != activity) {
                ProgressDialog pd = new ProgressDialog(activity);
                pd.setMessage(activity.getString(R.string.pleasewait));
                pd.setIndeterminate(true);
                this.progressDialog = pd;
            }
            // Non-cancelable, so the user cannot close the wait before the timer finishes.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);

            loadInterstitial(true);

            // Resetting the stamp after the forced load means the next plain load is not throttled
            // by this one.
            this.lastLoadedAt = 0L;
            // Backdating by 120000 ms minus 5000 ms lets the first show happen 5 s after attach
            // instead of two minutes later.
            this.lastShownAt = System.currentTimeMillis() - 120000L + 5000L;
            this.showCount = 0;
            this.fullScreenCallback = new InterstitialCallback(this);
        }

        this.paused = false;
    }

    @Override
    public final void loadBannerAd() {
        if (ConsentHelper.getConsentStatus() != ConsentStatus.UNKNOWN) {
            AdView adView = this.bannerView;
            if (adView != null) {
                adView.loadAd(buildAdRequest());
            }
        }
        this.loadInterstitial(false);
    }

    @Override
    public final void destroyAds() {
        AdView adView = this.bannerView;
        if (adView != null) {
            adView.destroy();
            this.bannerView = null;
        }
        InterstitialAd ad = this.interstitialAd;
        if (ad != null) {
            this.interstitialAd = null;
        }
        CountDownTimer timer = this.countDownTimer;
        if (timer != null) {
            timer.cancel();
        }
        // A wait dialog left showing would leak the destroyed activity's window.
        Dialog progress = this.progressDialog;
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        this.paused = true;
    }

    @Override
    public final void pauseAds() {
        AdView adView = this.bannerView;
        if (adView != null) adView.pause();
        CountDownTimer timer = this.countDownTimer;
        if (timer != null) timer.cancel();
        this.paused = true;
    }

    @Override
    public final void resumeAds() {
        AdView adView = this.bannerView;
        if (adView != null) adView.resume();
        try {
            Dialog progress = this.progressDialog;
            if (progress != null && progress.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception ignored) {}
        this.paused = false;
    }

    @Override
    public final void reloadAds() {
        if (ConsentHelper.getConsentStatus() != ConsentStatus.UNKNOWN) {
            AdView adView = this.bannerView;
            if (adView != null) {
                adView.loadAd(buildAdRequest());
            }
        }
        this.loadInterstitial(true);
    }

    @Override
    public final void setBannerVisible(boolean visible) {
        AdView adView = this.bannerView;
        if (adView == null) return;
        // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
        adView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void showInterstitialAfter(AdCompletionListener listener, long delay) {
        if (!canShowInterstitial()) {
            listener.onComplete();
        } else {
            // A new timer is needed when none exists yet or the delay changed
            boolean recreate = true;
            CountDownTimer existing = this.countDownTimer;
            if (existing != null) {
                existing.cancel();
                // An existing timer is cancelled and then reused when the delay is unchanged;
                // start() restarts it from the full delay.
                recreate = this.delayMillis != delay;
            }
            this.delayMillis = delay;
            this.pendingCallback = listener;
            if (recreate) {
                // The tick interval is half the delay; onTick does nothing.
                this.countDownTimer = new ShowDelayTimer(this, delay, delay / 2L);
            }
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
            this.countDownTimer.start();
        }
    }

    // Returns the banner view, or null when none exists
    public final AdView getBannerView() {
        return this.bannerView;
    }
}
