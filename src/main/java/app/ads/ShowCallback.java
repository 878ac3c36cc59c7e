/*
 * Per-show full-screen callback that showInterstitial attaches when a completion listener is
 * given. A dismissal or a failed show clears the owner's ad and passes the held listener to
 * onInterstitialClosed. That method runs the listener only if the owner's activity is still alive.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import adbase.AdController;

/**
 * Full-screen content callback that fires a {@link AdController.AdCompletionListener}
 * once the interstitial is dismissed or fails to show.
 */
final class ShowCallback extends FullScreenContentCallback {

    final AdManager owner;
    /**
     * One-element holder built by showInterstitial. It is emptied after the first dismissal or
     * failure, so any later event passes null and the listener is not run twice.
     */
    final AdController.AdCompletionListener[] callbacks;

    ShowCallback(AdManager owner, AdController.AdCompletionListener[] callbacks) {
        this.owner = owner;
        this.callbacks = callbacks;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("AdmobAds", "Ad dismissed fullscreen content.");
        owner.interstitialAd = null;
        AdController.AdCompletionListener listener = callbacks[0];
        AdManager.onInterstitialClosed(owner, listener, false);
        // Nulling the slot after the call also drops this callback's reference to the listener.
        callbacks[0] = null;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.e("AdmobAds", "Ad failed to show fullscreen content.");
        owner.interstitialAd = null;
        AdController.AdCompletionListener listener = callbacks[0];
        AdManager.onInterstitialClosed(owner, listener, true);
        callbacks[0] = null;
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
