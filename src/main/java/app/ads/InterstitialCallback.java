/*
 * Default full-screen callback, created in attachActivity and shared by every show made without a
 * completion listener. A dismissal or a failed show clears the owner's loaded ad and calls
 * onInterstitialClosed with no listener. It passes failed as false or true, so only a dismissal
 * restamps the show time. The other events only log.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Default full-screen content callback for interstitials shown without a
 * completion listener.
 */
final class InterstitialCallback extends FullScreenContentCallback {

    final AdManager owner;

    InterstitialCallback(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("AdmobAds", "Ad dismissed fullscreen content.");
        owner.interstitialAd = null;
        AdManager.onInterstitialClosed(owner, null, false);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.e("AdmobAds", "Ad failed to show fullscreen content.");
        owner.interstitialAd = null;
        AdManager.onInterstitialClosed(owner, null, true);
    }

    @Override
    public void onAdImpression() {
        Log.d("AdmobAds", "Ad recorded an impression.");
    }

    @Override
    public void onAdClicked() {
        Log.d("AdmobAds", "Ad was clicked.");
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("AdmobAds", "Ad showed fullscreen content.");
    }
}
